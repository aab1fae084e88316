package com.ixdaro.activepivot.core.intf.internal.transaction;

import java.util.concurrent.TimeoutException;

/**
 * Manages the transaction in the DataStores of each ActivePivot of the schema and notify the
 * concerned ActivePivots transaction listeners.
 *
 */
public interface IActivePivotSchemaTransactionManager
		extends ITransactionManager<IActivePivotSchemaTransactionInfo> {

	/**
	 * Clears the {@link IStore} of all {@link ActivePivot} of the schema specifying a max epoch.
	 * This operation does not generate a transaction nor calls its listeners, so if it is used, it
	 * should be used carefully and advisedly.
	 *
	 * @param maxEpochIdToKeep maximum epoch id to keep (greater or equal to 0)
	 * @throws ActivePivotTransactionException if clearing stores in a MVCC fashion could not be
	 *     performed
	 */
	void clear(int maxEpochIdToKeep) throws ActivePivotTransactionException;

	/**
	 * Waits for the notifications of all transactions' listeners to be completed.
	 *
	 * @param timeoutMillis Unit is milliseconds
	 * @throws TimeoutException Thrown when a timeout has expired
	 */
	void awaitNotifications(long timeoutMillis) throws TimeoutException;
}
