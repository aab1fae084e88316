package com.ixdaro.database.internal.query;

/**
 * Aggregator able to produce a {@code IPointAggregateStore}.
 */
public interface IPointAggregator {

	/**
	 * Aggregates the {@code rowPosition}th row of the underlying store
	 * onto a new or existing aggregated store row discriminated by
	 * the coordinates present in the {@code pointPosition}th position
	 * of the underlying points dictionary.
	 *
	 * @param pointPosition The position of the {@code rowPosition}th row in
	 *                      the points dictionary.
	 * @param rowPosition   The position of the row to aggregate in the underlying store.
	 */
	void aggregateRow(int pointPosition, int rowPosition);

	/**
	 * Retrieves a view on the underlying aggregates.
	 * @return an aggregated points store associating aggregated point
	 * with the corresponding aggregates.
	 */
	IPointAggregateStore complete();

}
