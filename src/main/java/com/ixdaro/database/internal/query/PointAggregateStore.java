package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A store of points and of their aggregates: the row of a point in its dictionary is the row of its
 * aggregates in the aggregate store.
 */
@Getter
@RequiredArgsConstructor
@ToString
public class PointAggregateStore implements IPointAggregateStore {

	/** The points, each an array of coordinates. */
	private final IFixedLengthIntegerArrayDictionary points;

	/** The aggregates, one row per point. */
	private final IAggregateStore aggregates;

	/** Tracks the size of the result, to stop it when it is too large. */
	@ToString.Exclude
	private final IRetrievalResultTracker resultTracker;

	/**
	 * Makes room in the aggregates for the given number of points.
	 *
	 * @param capacity the number of rows the aggregates must hold
	 * @return the new capacity of the aggregates
	 */
	public int ensureCapacity(final int capacity) {
		// Only the aggregate store is grown here; the points dictionary is not touched by this
		// call, so its capacity is left as it was.
		return this.aggregates.ensureCapacity(capacity);
	}
}
