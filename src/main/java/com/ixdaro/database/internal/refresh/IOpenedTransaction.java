package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * A data transaction in progress on a database, started by an {@link IDataTransactionManager}. It
 * builds a new version from the head of its branch, which it publishes on {@link #commit()} or drops
 * on {@link #rollback()}; exactly one of the two ends it.
 *
 * @param <V> Version class
 */
public interface IOpenedTransaction<V extends IInternalDatabaseVersion> {

	/**
	 * @return the version this transaction builds, not yet published
	 */
	UnpublishedVersion<V> getNewVersion();

	/**
	 * Applies the changes of the given description to the new version.
	 *
	 * @param changeDescription the changes, table by table
	 */
	void pullNewVersion(ChangeDescriptionInternal changeDescription);

	/**
	 * Refreshes the whole content of the new version from its source.
	 */
	void pullNewVersionWithSnapshotRefresh();

	/**
	 * Publishes the new version and ends the transaction.
	 *
	 * @throws IllegalStateException if the transaction is already ended
	 */
	void commit();

	/**
	 * Drops the new version and ends the transaction.
	 *
	 * @throws IllegalStateException if the transaction is already ended
	 */
	void rollback();
}
