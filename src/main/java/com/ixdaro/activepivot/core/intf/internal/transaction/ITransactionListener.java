package com.ixdaro.activepivot.core.intf.internal.transaction;

/**
 * Any listener to be notified upon transaction events (i.e. committed or rolled back) must
 * implement this interface.
 *
 * @param <InfoT> the type of the {@link ITransactionInfo} dedicated to a {@link ITransactionManager
 *     manager}
 */
public interface ITransactionListener<InfoT extends ITransactionInfo> {

	/**
	 * Called when a transaction is started. Only useful for transaction listeners that are managed
	 * by a transaction manager. Note that this method is called in a try loop to start a
	 * transaction, it may be called if a rollback occurs just after.
	 *
	 * @param transactionId The id of the given transaction
	 * @param epochId The epoch id of the given transaction
	 */
	void transactionStarted(String transactionId, long epochId);

	/**
	 * Called when a transaction is rolled back. This method is called before the cleaning of the
	 * {@link IMVCCCleaner cleaners} after the rollback. Only useful for transaction listeners that
	 * are managed by a transaction manager.
	 *
	 * @param transactionId The id of the given transaction
	 * @param epochId The epoch id of the given transaction
	 */
	void transactionRolledBack(String transactionId, long epochId);

	/**
	 * Called when a a transaction is committed.
	 *
	 * @param transactionId The id of the given transaction
	 * @param epochId The epoch id of the given transaction
	 * @param transactionInfo The committed transaction info
	 */
	void transactionCommitted(String transactionId, long epochId, InfoT transactionInfo);
}
