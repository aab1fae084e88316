/*
 * Estimates the on-heap size of a distributed hierarchy level from its member count by taking the
 * standard hierarchy member estimate and adding a fixed cost per member.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AHierarchyMemberMemoryQuantifier;

/**
 * {@link IMemoryQuantifier Memory quantifier} for Hierarchy members in a Distributed
 * environment.
 *
 */
public class DistributedHierarchyMemberMemoryQuantifier extends AHierarchyMemberMemoryQuantifier {

	/**
	 * Fixed byte count added for each member on top of the standard estimate.
	 */
	protected static final int RANGE_SIZE = 48;

	public static final String PLUGIN_KEY = "DISTRIBUTED_HIERARCHY_MEMBER";

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public String description() {
		return "Plugin evaluating the on-heap size of a distributed hierarchy level based on its number "
				+ "of members.";
	}

	@Override
	protected long estimate(int memberCount) {
		// For example, 1000 members gives the standard estimate for 1000 plus 48000.
		return HierarchyMemberMemoryQuantifier.estimateSize(memberCount)
				+ memberCount * RANGE_SIZE;
	}

}
