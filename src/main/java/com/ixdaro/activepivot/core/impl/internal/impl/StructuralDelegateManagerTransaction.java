/*
 * Runs a manager structural transaction on behalf of a delegating manager. The base transaction is
 * built on the manager the delegate wraps, cast to ActivePivotManager, and the delegate itself is
 * kept only to gate the last step. The structure changes are applied only while the delegate is
 * started; otherwise applyChanges does nothing.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.tech.core.api.agent.IAgent;

/**
 * {@link StructuralManagerTransaction} with support of
 * {@link DelegateActivePivotManager}.
 *
 */
public class StructuralDelegateManagerTransaction extends StructuralManagerTransaction {
	/** Delegate. */
	private final DelegateActivePivotManager delegate;

	/**
	 * Constructor.
	 *
	 * @param delegate delegate
	 */
	public StructuralDelegateManagerTransaction(final DelegateActivePivotManager delegate) {
		// The cast throws ClassCastException if the wrapped manager is not an ActivePivotManager,
		// and the database is looked up from that wrapped manager's schemas.
		super((ActivePivotManager) delegate.getDelegate());
		this.delegate = delegate;
	}

	/**
	 * Constructor with given database.
	 *
	 * @param delegate delegate
	 * @param database database to edit
	 */
	public StructuralDelegateManagerTransaction(final DelegateActivePivotManager delegate,
			final IAlterableDatabase database) {
		super((ActivePivotManager) delegate.getDelegate(), database);
		this.delegate = delegate;
	}

	@Override
	protected void applyChanges(
			final StructuralTransactionResult transactionResult,
			final IInternalWritableActivePivotManagerStructure structure) {
		// In any other delegate state, the rewrite of the manager and the listener notification
		// are both skipped.
		if (this.delegate.getStatus() == IAgent.State.STARTED) {
			super.applyChanges(transactionResult, structure);
		}
	}
}
