package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.mvcc.internal.ITransaction;

import java.util.Collection;
import java.util.Map;

/** The transaction of a cube, fed by the transaction of the database it is built on. */
public interface IActivePivotTransaction extends ITransaction {

	/** @return the pipelines feeding the cube, by database view */
	Map<StreamingViewId, Collection<IContributionPipeline>> getPipelines();

	/** @return the time of the transaction */
	ITimestamp getTimestamp();

	/** @return the {@link System#nanoTime()} at which the transaction started */
	long getStartTime();

	/**
	 * @param databaseVersion the version of the database the transaction starts from
	 */
	void setPreviousDatabaseVersion(IInternalDatabaseVersion databaseVersion);

	/** @return the information on the transaction */
	IActivePivotTransactionInfo getTransactionInfo();

	/**
	 * Empties the cube in the transaction.
	 *
	 * @param sendResetEvent whether the commit must notify a reset to the continuous queries
	 */
	void reset(boolean sendResetEvent);

}
