package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.private_.contribution.AContributionTaskWithLock;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyTransaction;

import java.util.concurrent.locks.StampedLock;

/**
 * Base class for tasks producing contributions to hierarchies within a hierarchy transaction.
 */
public abstract class AHierarchyContributionTask extends AContributionTaskWithLock {

	/** The transaction of the hierarchy. */
	protected final IHierarchyTransaction transaction;

	/**
	 * The collector lock is passed to the base class, which holds its write lock around doPerform.
	 */
	protected AHierarchyContributionTask(StampedLock collectorLock, IHierarchyTransaction transaction) {
		super(collectorLock);
		this.transaction = transaction;
	}

}
