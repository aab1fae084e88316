/*
 * Records the branch and shadow flag of a transaction plus its creation time; Lombok generates
 * getters, equals and hashCode, leaving creation time out of equality.
 */
package com.ixdaro.database.internal.transaction;

import com.ixdaro.database.api.schema.ITransactionInformation;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Pojo of {@link ITransactionInformation}.
 */
@Data
public class TransactionInformation implements ITransactionInformation {

	/** {see {@link ITransactionInformation#getBranch()}.} */
	protected final String branch;
	/** {see {@link ITransactionInformation#isShadow()}.} */
	protected final boolean shadow;
	/** {see {@link ITransactionInformation#getCreationTime()}.} */
	@EqualsAndHashCode.Exclude
	protected final long creationTime;

	public TransactionInformation(final String branch, final boolean shadow) {
		this.branch = branch;
		this.shadow = shadow;
		// Wall-clock milliseconds taken at construction; since equality ignores it, two instances
		// with the same branch and shadow compare equal even when created at different times.
		creationTime = System.currentTimeMillis();
	}

	@Override
	public long getId() {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public String toString() {
		return "DatastoreTransactionInformation{"
				+ "branch='"
				+ branch
				+ '\''
				+ ", shadow="
				+ shadow
				+ ", creationTime="
				+ creationTime
				+ '}';
	}
}
