package com.ixdaro.activepivot.core.intf.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.api.query.impl.AListQuery;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Map drillthrough query.
 *
 */
@ToString
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class MapDrillthroughQuery extends AListQuery<IDrillthroughRow> implements IMapDrillthroughQuery {

	/**
	 * Shared serial version with the other query classes in this package; keep it stable for
	 * serialized queries.
	 */
	private static final long serialVersionUID = 60_109L;

	/**
	 * Pivot id.
	 */
	@Getter(onMethod_ = @JmxAttribute(desc = "Requested pivot"))
	String pivotId;
	/**
	 * Coordinates.
	 */
	@Getter(onMethod_ = @JmxAttribute(desc = "Coordinates"))
	Collection<Map<String, String>> coordinates;

	/**
	 * Null when built through the short constructor, so callers of getContextValues must handle
	 * null.
	 */
	@Getter(onMethod_ = @JmxAttribute(desc = "ContextValues"))
	List<? extends IContextValue> contextValues;

	/**
	 * Null when built through the short constructor; no fallback measure is chosen in this class.
	 */
	@Getter
	String measure;

	/**
	 * Indicates if the values returned must be formatted.
	 */
	boolean isFormatted;


	/**
	 * Constructor.
	 *
	 * @param pivotId         the identifier of the pivot
	 * @param coordinates     the list of coordinates
	 */
	public MapDrillthroughQuery(final String pivotId,
								final Collection<Map<String, String>> coordinates) {
		// Defaults: no context values, no measure, formatted output, first result 0, maxResults
		// -1, the same values as the builder defaults.
		this(pivotId, coordinates, null, null, true, 0, -1);
	}

	/**
	 * Constructor.
	 *
	 * @param pivotId         the identifier of the pivot
	 * @param coordinates     the list of coordinates
	 * @param contextValues   the list of context values
	 * @param measure         the requested measure
	 * @param isFormatted     whether the values must be formatted
	 * @param firstResult     the first result
	 * @param maxResults      the maximum results
	 */
	public MapDrillthroughQuery(final String pivotId,
							 final Collection<Map<String, String>> coordinates,
							 final List<? extends IContextValue> contextValues,
							 final String measure,
							 final boolean isFormatted,
							 final int firstResult,
							 final int maxResults) {
		// Paging values are stored by AListQuery and are not validated here.
		super(firstResult, maxResults);
		this.pivotId = pivotId;
		this.coordinates = coordinates;
		this.contextValues = contextValues;
		this.measure = measure;
		this.isFormatted = isFormatted;
	}

	/**
	 * Written by hand because Lombok's getter for a boolean named isFormatted would be
	 * isFormatted(), not the getIsFormatted() the interface declares.
	 */
	@Override
	public boolean getIsFormatted() {
		return isFormatted;
	}

	@Override
	public String getType() {
		// Must stay equal to IMapDrillthroughQuery.PLUGIN_KEY; the literal is repeated rather than
		// referenced.
		return "MAP_DRILLTHROUGH";
	}

	/**
	 * The third property names contextValuesString, which no field or getter in this class
	 * declares; only pivotId and coordinates map to fields shown here.
	 */
	@JmxAttribute
	public List<IProperty> getAvailableAttributes() {
		return List.of(
				new Property("Requested pivot", "pivotId"),
				new Property("coordinates", "coordinates"),
				new Property("ContextValues", "contextValuesString")
		);
	}
}
