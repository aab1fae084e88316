/*
 * Transaction for an analysis hierarchy whose removeAll also clears the given static-members
 * hierarchy, after the base transaction has removed everything.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

public class AnalysisHierarchyTransaction extends AxisHierarchyTransaction {

	private final AxisHierarchy staticMembersHierarchy;

	public AnalysisHierarchyTransaction(IAxisHierarchyBase base, AxisHierarchy staticMembersHierarchy) {
		super(base);
		this.staticMembersHierarchy = staticMembersHierarchy;
	}

	@Override
	public void removeAll() {
		super.removeAll();

		this.staticMembersHierarchy.clear();
	}
}
