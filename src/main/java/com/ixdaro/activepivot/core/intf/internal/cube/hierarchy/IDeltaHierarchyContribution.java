package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

/**
 * Splits a change to a hierarchy into two collectors: what was added and what was removed.
 */
public interface IDeltaHierarchyContribution {

	/**
	 * Gets the member and their contribution added to this hierarchy.
	 *
	 * @return the added contribution
	 */
	IHierarchyCollector getAddedDelta();

	/**
	 * Gets the member and their contribution removed from this hierarchy.
	 *
	 * @return the removed contribution
	 */
	IHierarchyCollector getRemovedDelta();

}
