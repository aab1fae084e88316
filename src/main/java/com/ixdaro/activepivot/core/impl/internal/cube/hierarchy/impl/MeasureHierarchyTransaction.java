/*
 * Applies transactional changes to a measure hierarchy: prepareCommit merges the transaction's
 * added delta into the base hierarchy and records added and removed members, while commit itself
 * does nothing. Collectors start as copies of the base hierarchy's members, and remove-all is
 * refused by throwing.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasureHierarchy;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.AHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMeasureHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMeasureHierarchyTransaction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;

/**
 * Concrete implementation of {@link IMeasureHierarchyTransaction},
 * for Measure hierarchies
 *
 */
public class MeasureHierarchyTransaction
		extends AHierarchyTransaction<MeasureHierarchy, IMeasureHierarchyCollector>
		implements IMeasureHierarchyTransaction {

	public MeasureHierarchyTransaction(MeasureHierarchy base) {
		super(base);
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		try {
			// Fresh lists on each call keep members from an earlier prepareCommit from carrying
			// over; merge fills them.
			this.addedMembers = new ArrayList<>();
			this.removedMembers = new ArrayList<>();
			this.base.merge(this.addedDelta, this.addedMembers, this.removedMembers, false);
		} catch (MergeException ex) {
			// A failed merge surfaces as an IxdaRoRuntimeException carrying the MergeException as
			// its cause.
			throw new IxdaRoRuntimeException(ex);
		}
	}

	@Override
	public void commit(IEpoch epoch) {
		// nothing to do
	}

	/**
	 * The member list is copied into a new ArrayList, so adding to or removing from the
	 * collector's list leaves the base's list untouched.
	 */
	@Override
	public IMeasureHierarchyCollector createCollector(MeasureHierarchy base) {
		// create a new MeasureHierarchy
		MeasureHierarchy collector = new MeasureHierarchy(base.getHierarchyInfo(), new ArrayList<>(base.retrieveMembers()));
		return collector;
	}

	@Override
	public void removeAll() {
		// Both remove-all methods always throw, so callers must not use them on measure
		// hierarchies.
		throw new IxdaRoRuntimeException("Measure hierarchy does not support remove all operation");
	}

	@Override
	public boolean containsRemoveAll() {
		throw new IxdaRoRuntimeException("Measure hierarchy does not support remove all operation");
	}
}
