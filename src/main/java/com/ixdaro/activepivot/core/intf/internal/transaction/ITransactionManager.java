package com.ixdaro.activepivot.core.intf.internal.transaction;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.List;
import java.util.Properties;

/**
 * Provides service for {@link ITransactionManager transaction} management.
 *
 * @param <InfoT> The type of the {@link ITransactionInfo} given to this transaction manager
 */
public interface ITransactionManager<InfoT extends ITransactionInfo> {

	/**
	 * @return the id of this {@link ITransactionManager}
	 */
	String getId();

	/**
	 * Start a new transaction on this object. If a transaction is already started, it is silently
	 * rolled back. Transaction listeners of this {@link ITransactionManager} are notified by a call
	 * to {@link ITransactionListener ITransactionListener(s).transactionStarted(String)} after the
	 * transaction is started.
	 *
	 * @return The epoch id of the new transaction
	 * @throws ActivePivotTransactionException In case of error in the transaction management
	 */
	long startTransaction() throws ActivePivotTransactionException;

	/**
	 * Start a new transaction on this object. If a transaction is already started, it is silently
	 * rolled back. Transaction listeners of this {@link ITransactionManager} are notified by a call
	 * to {@link ITransactionListener ITransactionListener(s).transactionStarted(String)} after the
	 * transaction is started.
	 *
	 * @param transactionProperties The properties of the transaction to start
	 * @return The epoch id of the new transaction
	 * @throws ActivePivotTransactionException In case of error in the transaction management
	 */
	long startTransaction(Properties transactionProperties) throws ActivePivotTransactionException;

	/**
	 * Commit the currently started transaction on this object. The concerned {@link ActivePivot
	 * ActivePivots} are guaranteed to have been updated with the transaction when this returns. The
	 * {@link ITransactionListener ITransactionListener(s)} have received a
	 * {@link ITransactionListener ITransactionListener(s)} .transactionCommitted(String,
	 * ITransactionInfo) call.
	 *
	 * @param epoch pre-acquired epoch, before pre-action activeUpdate
	 * @return The committed transaction info
	 * @throws ActivePivotTransactionException In case the commit could not be done
	 */
	InfoT commit(IEpoch epoch) throws ActivePivotTransactionException;

	/**
	 * Rolls back the currently open transaction for this data store (does nothing if no
	 * transaction). Calls to this method made before the transaction is actually committed (via
	 * {@link #commit(IEpoch)} are ignored. The concerned {@link ActivePivot ActivePivots} are
	 * guaranteed to have been cleaned of the transaction effects when this returns. The
	 * {@link ITransactionListener ITransactionListener(s)} have received a {@link
	 * ITransactionListener ITransactionListener(s).transactionRolledBack(String long)} call.
	 *
	 * @throws ActivePivotTransactionException In case the rollback could not be done
	 */
	void rollback() throws ActivePivotTransactionException;

	/**
	 * Get the list of the listeners of this {@link ITransactionManager}. This list is a copy of the
	 * actual list of listeners, it is immutable and modifying it will have no effect on the
	 * {@link ITransactionManager}.
	 *
	 * @return the immutable list of {@link ITransactionListener listeners} of this
	 *     {@link ITransactionManager}
	 */
	List<ITransactionListener<? super InfoT>> getListeners();

}
