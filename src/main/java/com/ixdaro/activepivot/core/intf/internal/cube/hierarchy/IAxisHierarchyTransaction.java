package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

/**
 * Hierarchy transaction whose deltas are axis collectors, so added and removed members keep their
 * parent-child structure.
 */
public interface IAxisHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * @return A {@link IAxisHierarchyCollector} containing the members added by the transaction.
	 */
	@Override
	IAxisHierarchyCollector getAddedDelta();

	/**
	 * @return A {@link IAxisHierarchyCollector} containing the members removed by the transaction.
	 */
	@Override
	IAxisHierarchyCollector getRemovedDelta();
}
