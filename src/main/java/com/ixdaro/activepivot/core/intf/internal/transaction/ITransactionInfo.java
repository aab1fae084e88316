package com.ixdaro.activepivot.core.intf.internal.transaction;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Properties;

/**
 * Common view over one transaction; the id matches the underlying MVCC transaction, so two infos
 * with the same id describe the same commit.
 */
public interface ITransactionInfo {

	/**
	 * Get the unique id of the transaction this object describes. It actually corresponds to the id
	 * of the underlying {@link IMVCCTransaction}.
	 *
	 * @return the transaction id
	 */
	long getId();

	/**
	 * Return the epoch reference associated with this transaction object.
	 *
	 * @return the {@link IEpoch} of this transaction
	 */
	IEpoch getEpoch();

	/**
	 * Get the {@link Properties} object of the {@link IMVCCTransaction} this object describes.
	 *
	 * @return the transaction {@link Properties}
	 */
	Properties getProperties();
}
