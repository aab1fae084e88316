package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.dictionaries.internal.IPointList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Contribution holder on aggregated values built by an {@link AggregatedContributionBuilder}: the
 * contributed points, and the aggregates of each point at the position of the point.
 */
@AllArgsConstructor
@ToString
public class SimpleAggregatedContributionHolder implements IAggregatedContributionHolder {

	/** Id of the partition this contribution belongs to. */
	@Getter
	private final int partitionId;

	/** Contributed points. */
	private final IPointList points;

	/** Aggregated values of the points, at the position of each point. */
	private final IAggregateStore aggregates;

	/** Contribution timestamp. */
	private final ITimestamp contributionTimestamp;

	@Override
	public IPointList getPoints() {
		// Returns the held list itself, not a copy, so callers share it with this holder.
		return this.points;
	}

	@Override
	public IAggregateStore getValues() {
		return this.aggregates;
	}

	@Override
	public int size() {
		// The size counts the points only; the aggregate store is read by point position, so both
		// are expected to line up one to one.
		return this.points.size();
	}

	@Override
	public ITimestamp getTimestamp() {
		return this.contributionTimestamp;
	}
}
