package com.ixdaro.activepivot.core.intf.internal.transaction;

import java.util.List;

/**
 * Aggregates per-pivot transaction info for a whole schema; the contribution and removal counts
 * use their sign to tell a contribution transaction from a removal one.
 */
public interface IActivePivotSchemaTransactionInfo extends ITransactionInfo {

	/**
	 * @return The number of contributions of this transaction. When negative, it is a removal
	 *     transaction.
	 */
	public int getContributionCount();

	/**
	 * @return The number of removals of this transaction. When negative, it is a contribution
	 *     transaction.
	 */
	public int getRemovalCount();

	/**
	 * @return all info for update of datastore
	 */
	public List<IActivePivotTransactionInfo> getActivePivotsTransactionInfo();
}
