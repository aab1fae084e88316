package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;

/**
 * Aggregation function contributing to a {@link IHistory} object in response to underlying data
 * fed from the database.
 *
 */
public interface IHistoryMultiSourceAggregationFunction extends IMultiSourceAggregationFunction,
        IHistoryGenericAggregationFunction {
}
