package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

/**
 * Aggregate store able to gather results and track their overall
 * size. The storage is decomposed as follow:
 *
 * <ul>
 * <li>The points store keeps a trace of the aggregated points.</li>
 * <li>The aggregates store contains an actual materialization of
 * aggregation results in the classical column store format: A column
 * represent a single aggregated values (such as an {@code int} or
 * a {@code double})
 * </ul>
 */
public interface IPointAggregateStore {

	/**
	 * Retrieves the materialization of the field used as group by keys.
	 */
	IFixedLengthIntegerArrayDictionary getPoints();

	/**
	 * Retrieves the materialization of aggregates, in a classical column store format.
	 */
	IAggregateStore getAggregates();

	/**
	 * Retrieves the tracker for this aggregation result.
	 */
	IRetrievalResultTracker getResultTracker();

}
