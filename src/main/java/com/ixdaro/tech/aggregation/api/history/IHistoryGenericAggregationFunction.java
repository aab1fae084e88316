package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

/**
 * Generic aggregation function contributing to a {@link IHistory} object in response to underlying
 * data fed from the database or history aggregates.
 *
 */
public interface IHistoryGenericAggregationFunction extends IGenericAggregationFunction {

    /**
     * Generates a new {@link IHistory} able to store data contributed by the underlying aggregation
     * function.
     *
     * @return a new {@link IHistory}
     */
    IHistory createHistory(int[] dataTypes);
}
