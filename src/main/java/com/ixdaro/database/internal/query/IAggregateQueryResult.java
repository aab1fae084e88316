package com.ixdaro.database.internal.query;

import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.List;

/**
 * Result of an {@link AggregateQuery}.
 * <p>
 * It is made of:
 * <ul>
 * <li>A point store in the form of a {@link IFixedLengthIntegerArrayDictionary}.
 * This kind of dictionary assigns an integer identifier to each distinct fixed length array of integers,
 * so each point is identified by a row number.
 * Coupled with the {@link ICoordinatesFormat format}, it enables to decode the coordinates of the group by.</li>
 * <li>An aggregated measures store.
 * Each row in the point store corresponds to a row of aggregated measures values in the store.</li>
 * </ul>
 */
public interface IAggregateQueryResult {
	/**
	 * @return The aggregates, materialized in a two fold view:
	 * <ul>
	 * <li>The point store.</li>
	 * <li>The aggregated measures.</li>
	 * </ul>
	 */
	IPointAggregateStore getPointAggregateStore();

	/**
	 * Retrieve the number of points in the aggregate result.
	 */
	default int getSize() {
		// The point count is the size of the points dictionary, which has one row per distinct
		// group-by tuple.
		return getPointAggregateStore().getPoints().getSize();
	}

	/**
	 * @param fieldName The name of one of the group by field.
	 * @return The dictionary used to encode the field values that can be retrieved in the {@link #getPointAggregateStore() points view}.
	 */
	IDictionary<Object> getDictionary(String fieldName);

	/**
	 * @return The format of the point store as returned by {@link #getPointAggregateStore()}.
	 */
	ICoordinatesFormat getCoordinatesFormat();

	/**
	 * Merges this result with zero or more results and returns the result of the merge.
	 */
	IAggregateQueryResult merge(List<? extends IAggregateQueryResult> results);

	/**
	 * Merges a list of results and returns the merge result. {@code null}
	 * is returned if the list is empty, and the single result is returned if the list has a single element. Otherwise, {@link #merge(List)} is
	 * called on the first element to merge the others into first.
	 */
	static IAggregateQueryResult mergeResults(List<? extends IAggregateQueryResult> results) {
		// Returning null on an empty list means callers must handle a null result.
		if (results.isEmpty()) {
			return null;
		} else if (results.size() == 1) {
			// A single result is returned as is, so no merge runs and no new object is created.
			return results.get(0);
		} else {
			// Merging into the first result means the first element decides the merge behaviour.
			return results.get(0).merge(results.subList(1, results.size()));
		}
	}

	/**
	 * Returns a {@link IAggregateCursor result cursor}.
	 *
	 * @return A cursor which enables to iterate through the query result.
	 */
	IAggregateCursor createCursor();

}
