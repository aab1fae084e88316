package com.ixdaro.tech.partitioning.internal;

import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;

/**
 * Chooses the NUMA node, hence the pool, on which the data of a partition is held and processed.
 */
@FunctionalInterface
public interface INumaNodeSelector {

	/**
	 * @param partitionId a partition id
	 * @return the NUMA node of the partition, before it is bounded by the number of pools
	 */
	int getNumaNode(int partitionId);

	/** @return the selector that puts partition {@code i} on node {@code i}. */
	static INumaNodeSelector identity() {
		return partitionId -> partitionId;
	}

	/**
	 * @param selector the selector, or null for the {@link #identity() identity}
	 * @param partitionId a partition id
	 * @return the id of the pool of the partition, between 0 and the number of pools
	 */
	static int getPoolId(final INumaNodeSelector selector, final int partitionId) {
		// A null selector means the identity.
		final int node = null == selector ? partitionId : selector.getNumaNode(partitionId);
		// floorMod keeps the result between 0 and the pool count minus 1, even for negative nodes.
		// With 4 pools, node 6 gives 2 and node -1 gives 3.
		return Math.floorMod(node, AtotiPools.getPoolCount());
	}

}
