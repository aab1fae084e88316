package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.impl.FilteredPointList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** Indexed contribution holder on aggregated values. */
@AllArgsConstructor
@ToString
public class AggregatedContributionHolder implements IAggregatedContributionHolder {

	/** Id of the partition this contribution belongs to. */
	@Getter
	private final int partitionId;

	/** Contributed points and their aggregated values. */
	private final IPointAggregateStore aggregates;

	/**
	 * Mapping of the coordinates applied to the contributed points. {@code null} if the points are
	 * used as is.
	 */
	private final int[] coordinateMapping;

	/** Contribution timestamp. */
	private final ITimestamp contributionTimestamp;

	@Override
	public IPointList getPoints() {
		// When a coordinate mapping is set, the points are wrapped in a FilteredPointList;
		// otherwise the stored points are returned as they are.
		return this.coordinateMapping == null
				? this.aggregates.getPoints()
				: new FilteredPointList(this.aggregates.getPoints(), this.coordinateMapping);
	}

	@Override
	public IAggregateStore getValues() {
		return this.aggregates.getAggregates();
	}

	@Override
	public int size() {
		// The size is the number of stored points, whether or not a coordinate mapping is set.
		return this.aggregates.getPoints().size();
	}

	@Override
	public ITimestamp getTimestamp() {
		return this.contributionTimestamp;
	}

}
