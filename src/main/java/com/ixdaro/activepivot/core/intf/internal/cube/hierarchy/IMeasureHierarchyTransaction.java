/*
 * Narrows both transaction deltas to measure hierarchy collectors.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

public interface IMeasureHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * Covariant return type only.
	 */
	@Override
	IMeasureHierarchyCollector getAddedDelta();

	@Override
	IMeasureHierarchyCollector getRemovedDelta();

}
