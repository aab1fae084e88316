package com.ixdaro.activepivot.core.impl.api.query;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.query.IMapGetAggregatesQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Query of the aggregated values of some measures, where each queried location is given as a map
 * from level to member (both as strings) rather than as an {@link
 * com.ixdaro.activepivot.core.intf.api.location.ILocation}.
 */
@Getter
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class MapGetAggregatesQuery implements IMapGetAggregatesQuery {

	private static final long serialVersionUID = 60100L;

	/** The queried cube. */
	String pivotId;

	/** The queried locations, each as the members of some levels by level name. */
	Collection<Map<String, String>> coordinates;

	/** Names of the queried measures. */
	Collection<String> measureSelections;

	/** Context values applied while the query runs. */
	List<? extends IContextValue> contextValues;

	public MapGetAggregatesQuery(
			final String pivotId,
			final Collection<Map<String, String>> coordinates,
			final Collection<String> measureSelections) {
		// The null context value list becomes an empty list in the full constructor.
		this(pivotId, coordinates, measureSelections, null);
	}

	public MapGetAggregatesQuery(
			final String pivotId,
			final Collection<Map<String, String>> coordinates,
			final Collection<String> measureSelections,
			final List<? extends IContextValue> contextValues) {
		// FieldDefaults makes every field private and final, so the query is set only here.
		this.pivotId = pivotId;
		this.coordinates = coordinates;
		this.measureSelections = measureSelections;
		// Only the context values get a default; a null pivot id, coordinate collection or
		// selection is kept as null, and collections are stored as given.
		this.contextValues = contextValues == null ? List.of() : contextValues;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
