package com.ixdaro.database.api.schema;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Interface for transaction information that matches a given {@link IEpoch}.
 */
public interface IDatabaseTransactionInformation extends ITransactionInformation {

	/**
	 * @return The epoch of the transaction.
	 * @hidden
	 */
	IEpoch getEpoch();
}
