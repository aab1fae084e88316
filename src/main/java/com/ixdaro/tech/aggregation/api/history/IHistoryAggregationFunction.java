package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;

/**
 * Aggregation function contributing to a {@link IHistory} object in response to underlying data
 * fed from the database.
 *
 */
public interface IHistoryAggregationFunction
        extends IAggregationFunction, IHistoryGenericAggregationFunction {

    /**
     * Generates a new {@link IHistory} able to store data contributed by the underlying aggregation
     * function.
     *
     * @return a new {@link IHistory}
     */
    IHistory createHistory(int sourceType);

    /** {@inheritDoc} */
    @Override
    default IHistory createHistory(final int[] sourceTypes) {
        // Only the first type is used, so the array must hold at least one entry; any further
        // types are ignored.
        return createHistory(sourceTypes[0]);
    }
}
