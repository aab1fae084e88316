package com.ixdaro.activepivot.dist.impl.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;

import java.util.Collection;

/**
 * Interface used to mark post-processors as distributable.
 *
 */
public interface IDistributedPostProcessor extends IPartitionedPostProcessor {
	/**
	 * Returns true if this post-processor can be distributed for the given location and levels.
	 *
	 * @param location location where calculation is queried
	 * @param levels levels to check
	 * @return true if this post-processor can be distributed
	 */
	boolean canBeDistributed(ILocation location, Collection<ILevelInfo> levels);
}
