package com.ixdaro.activepivot.core.intf.internal.transaction;

/**
 * Information about {@link IActivePivotTransactionInfo transactions} for {@link ActivePivot}
 *
 */
public interface ICompositeActivePivotTransactionInfo extends IActivePivotTransactionInfo {

	/**
	 * Add an MVCC transaction info to this active pivot info.
	 *
	 * @param info information about the transaction
	 */
	void addInfo(IActivePivotTransactionInfo info);

	/**
	 * Flattens the info about transaction. The info about transaction are now about the transaction
	 * with the lowest epoch and the transaction with the highest epoch.
	 *
	 * @return the {@link IActivePivotTransactionInfo flatten transactionInfo}
	 */
	IActivePivotTransactionInfo complete();

	/**
	 * @return {@code true}, if the relevant information are empty (when all the inner info are empty
	 *     or {@code null}), otherwise {@code false}
	 */
	boolean isEmpty();

	/**
	 * Count the number of active pivot info, including this one.
	 *
	 * @return the number of info grouped in this one (also nested ones)
	 */
	int getSize();

	/**
	 * @return {@code -1L} when this info is empty, otherwise the add time of the first nested info.
	 */
	long getFirstInfoAddTime();

	/**
	 * @return {@code -1L} when this info is empty, otherwise the {@code epochId} of the appended
	 *     transaction with the highest {@code epochId}.
	 */
	long getLatestEpochId();

	/**
	 * @return the IDs of all underlying {@link IActivePivotTransactionInfo} it is complex so they
	 *     can be flatten
	 */
	long[] getAllEpochIds();
}
