package com.ixdaro.tech.aggregation.api;

/**
 * Aggregation operating over data from multiple streams of values.
 */
public interface IMultiSourceAggregation extends IGenericAggregation {

	@Override
	public IMultiSourceAggregationFunction getAggregationFunction();
}
