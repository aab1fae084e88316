package com.ixdaro.activepivot.core.impl.api.query;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Query of the aggregated values of some measures at some locations of a cube.
 * <p>
 * A location may hold wildcards (null coordinates) and ranges, expanded against the members of
 * the cube. The measures are named by {@link #getMeasureSelections()}; the
 * {@link #getAdditionalMeasures() additional measures} are measures (usually post-processors)
 * defined for this query only and selectable by name in it. Built by {@link #builder()}.
 */
@Getter
@EqualsAndHashCode
public final class GetAggregatesQuery implements IGetAggregatesQuery {

	private static final long serialVersionUID = 60100L;

	/** The queried cube; set from the cube the query runs on when null. */
	private String pivotId;

	/** The queried locations. */
	private Collection<ILocation> locations;

	/** Names of the queried measures. */
	private final Collection<String> measureSelections;

	/** Measures defined for this query only. */
	private final Collection<IMeasureMemberDescription> additionalMeasures;

	/** Context values applied while the query runs, over those of the cube and of the user. */
	private final List<? extends IContextValue> contextValues;

	@Builder(toBuilder = true)
	private GetAggregatesQuery(
			final String pivotId,
			@NonNull final Collection<ILocation> locations,
			final Collection<String> measureSelections,
			final Collection<IMeasureMemberDescription> additionalMeasures,
			final List<? extends IContextValue> contextValues) {
		this.pivotId = pivotId;
		this.locations = locations;
		// A null selection, additional measure list or context value list becomes an immutable
		// empty list, so these getters never return null; given collections are kept as given.
		this.measureSelections = Objects.requireNonNullElse(measureSelections, List.of());
		this.additionalMeasures = Objects.requireNonNullElse(additionalMeasures, List.of());
		this.contextValues = Objects.requireNonNullElse(contextValues, List.of());
	}

	/**
	 * Sets the cube the query runs on.
	 *
	 * @param pivotId id of the cube
	 */
	public void setPivotId(final String pivotId) {
		// pivotId and locations take part in the generated equals and hashCode, so changing them
		// through these setters changes both.
		this.pivotId = pivotId;
	}

	/**
	 * Replaces the queried locations.
	 *
	 * @param locations the locations
	 */
	public void setLocations(final Collection<ILocation> locations) {
		this.locations = locations;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		// Without a cube id the locations are printed one by one; with it, the id is passed along
		// to format them.
		final Object locationString = this.pivotId == null
				? this.locations.stream().map(InternalLocationUtil::locationToString).toList()
				: InternalLocationUtil.locationsToStrings(this.locations, this.pivotId);
		return new ToStringBuilder(this)
				.append("pivotId", this.pivotId)
				.append("locations", locationString)
				.append("measureSelections", this.measureSelections)
				.append("additionalMeasures", this.additionalMeasures)
				.append("contextValues", this.contextValues)
				.toString();
	}

	@Override
	public void collectAdditionalSpanAttributes(final BiConsumer<String, String> consumer) {
		consumer.accept("query.type", "GET_AGGREGATES_QUERY");
		// Only the named selections are listed, joined by commas, for example "pnl.SUM,qty.SUM";
		// additional measures are left out, and no selection gives an empty string.
		consumer.accept("measures", String.join(",", this.measureSelections));
	}
}
