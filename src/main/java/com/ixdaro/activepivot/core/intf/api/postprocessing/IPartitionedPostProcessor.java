package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.List;

/**
 * A post-processor that can be computed partition by partition: its partial results are then
 * reduced into the result of the location.
 */
public interface IPartitionedPostProcessor extends IPostProcessor {

	/**
	 * Reduces the results computed on each partition into the result of the location.
	 *
	 * @param location the location
	 * @param partialResults the result of each partition
	 * @param writer receives the values of the location
	 */
	void reduce(ILocation location, List<IAggregatesRetrievalResult> partialResults, IPostProcessedRetrievalResultWriter writer);

}
