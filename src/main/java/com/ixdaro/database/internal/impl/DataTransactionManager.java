package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.refresh.ADataTransactionManager;
import com.ixdaro.database.internal.refresh.IOpenedTransaction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Starts the data transactions of the database, one at a time.
 */
final class DataTransactionManager extends ADataTransactionManager<DatabaseVersion> {

	/** The database. */
	private final IxdaRoDatabase database;

	/**
	 * @param database the database
	 */
	DataTransactionManager(final IxdaRoDatabase database) {
		this.database = database;
	}

	@Override
	public IOpenedTransaction<DatabaseVersion> startTransactionOnBranch(final String branchName) {
		final OpenedTransaction transaction = new OpenedTransaction(this, this.database, branchName);
		// The new transaction becomes the one that commit and rollback act on.
		setCurrentTransaction(transaction);
		return transaction;
	}

	@Override
	public void commitTransaction() {
		current().commit();
	}

	@Override
	public void rollbackTransaction() {
		current().rollback();
	}

	private IOpenedTransaction<DatabaseVersion> current() {
		final IOpenedTransaction<DatabaseVersion> transaction = getCurrentTransaction();
		if (transaction == null) {
			// A commit or rollback with no open transaction fails here.
			throw new IxdaRoRuntimeException(MISSING_OPENED_TRANSACTION);
		}
		return transaction;
	}

	/**
	 * Forgets a transaction that is ended.
	 *
	 * @param transaction the transaction
	 */
	void ended(final OpenedTransaction transaction) {
		// This clears the current transaction only if it is still this one, so a transaction
		// ending late never forgets a newer one.
		this.currentTransaction.compareAndSet(transaction, null);
	}
}
