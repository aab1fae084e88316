package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;

/**
 * A post-processor whose value on a coarse location is the aggregation, by one function, of its
 * values on the finer locations: the engine can then compute it once and reduce it.
 */
public interface ILinearPostProcessor extends IPostProcessor {

	/** @return the function aggregating the values of the post-processor */
	IAggregationFunction getAggregationFunction();

}
