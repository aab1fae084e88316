package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.IDatabaseTransactionInformation;
import com.ixdaro.database.internal.transaction.TransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The information given to the listeners of a transaction of the database: its branch and its
 * epoch, whose id identifies the transaction.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
final class DatabaseTransactionInformation extends TransactionInformation implements IDatabaseTransactionInformation {

	/** The epoch of the version the transaction publishes. */
	private final IEpoch epoch;

	/**
	 * @param epoch the epoch of the version the transaction publishes
	 */
	DatabaseTransactionInformation(final IEpoch epoch) {
		// The branch and shadow flag come from the epoch, so the state of the superclass always
		// agrees with the epoch kept here.
		super(epoch.getBranch(), epoch.isShadow());
		this.epoch = epoch;
	}

	@Override
	public long getId() {
		// The transaction id is the epoch id, so listeners can match it with the version recorded
		// at that epoch.
		return this.epoch.getId();
	}

	@Override
	public String toString() {
		return "DatabaseTransactionInformation{epoch=" + this.epoch.getId() + ", branch=" + getBranch() + "}";
	}
}
