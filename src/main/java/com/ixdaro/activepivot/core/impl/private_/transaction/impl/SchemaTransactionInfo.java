package com.ixdaro.activepivot.core.impl.private_.transaction.impl;

import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.List;
import java.util.Properties;

/**
 * Information about the committed transaction.
 *
 */
public class SchemaTransactionInfo implements IActivePivotSchemaTransactionInfo {

	/** Id of the transaction. */
	protected final long id;

	/** Epoch of the transaction. */
	protected final IEpoch epoch;

	/** Properties of the transaction. */
	protected final Properties properties;

	/** Number of contributions in the transaction. */
	protected final int contributionCount;

	/** Number of removals in the transaction. */
	protected final int removalCount;

	/** Informations about the active pivot transactions. */
	protected final List<IActivePivotTransactionInfo> activePivotsTransactionInfo;

	/** Time, in milliseconds, at which this information was created. */
	protected final long commitTime;

	/**
	 * Constructor.
	 *
	 * @param id the ID of the transaction
	 * @param epoch the epoch of the transaction
	 * @param properties properties of the transaction
	 * @param contributionCount the number of contributions in the transaction
	 * @param removalCount the number of removals in the transaction
	 * @param activePivotsTransactionInfo the transaction information of the children
	 */
	public SchemaTransactionInfo(
			final long id,
			final IEpoch epoch,
			final Properties properties,
			final int contributionCount,
			final int removalCount, final List<IActivePivotTransactionInfo> activePivotsTransactionInfo) {
		// The list and properties are kept as given, not copied, so later changes to them by the
		// caller show through the getters.
		this.id = id;
		this.epoch = epoch;
		this.properties = properties;
		this.contributionCount = contributionCount;
		this.removalCount = removalCount;
		this.activePivotsTransactionInfo = activePivotsTransactionInfo;
		// Wall-clock milliseconds taken at construction, so it marks when the commit produced this
		// information, not when the transaction started.
		this.commitTime = System.currentTimeMillis();
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}
	
	@Override
	public List<IActivePivotTransactionInfo> getActivePivotsTransactionInfo() {
		return activePivotsTransactionInfo;
	}

	/**
	 * Not part of the interface; callers need this concrete type to read the commit time.
	 */
	public long getCommitTime() {
		return this.commitTime;
	}

	@Override
	public int getContributionCount() {
		return this.contributionCount;
	}

	@Override
	public int getRemovalCount() {
		return this.removalCount;
	}
}
