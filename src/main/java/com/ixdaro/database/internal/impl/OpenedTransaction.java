package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.internal.refresh.AOpenedTransaction;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;

import lombok.ToString;

/**
 * A data transaction: it builds a new version from the head of its branch, pulling the content of
 * tables from the source of the database, and publishes it on commit.
 */
@ToString(callSuper = true)
final class OpenedTransaction extends AOpenedTransaction<DatabaseVersion> {

	/** The database. */
	@ToString.Exclude
	private final IxdaRoDatabase database;

	/** The version the transaction started from. */
	private final DatabaseVersion base;

	/** The version the transaction builds. */
	@ToString.Exclude
	private final UnpublishedVersion<DatabaseVersion> newVersion;

	/**
	 * Starts a transaction on a branch, from its head; a new branch starts from the head of the
	 * master branch.
	 *
	 * @param manager the manager of the transaction
	 * @param database the database
	 * @param branch the branch
	 */
	OpenedTransaction(final DataTransactionManager manager, final IxdaRoDatabase database, final String branch) {
		super(manager);
		this.database = database;
		DatabaseVersion head;
		try {
			// A branch with no head yet starts from the master head.
			head = (DatabaseVersion) database.getVersionAccessor().getHead(branch);
		} catch (final UnknownBranchException e) {
			head = (DatabaseVersion) database.getVersionAccessor().getMasterHead();
		}
		this.base = head;
		// The new epoch is on the requested branch even when the transaction started from the
		// master head.
		final IEpoch epoch = database.context.getEpochCreator().createNewEpoch(branch, false);
		this.newVersion = new UnpublishedVersion<>(
				new DatabaseVersion(database, epoch, head.getQueryManager(), head.tables()));
	}

	@Override
	public UnpublishedVersion<DatabaseVersion> getNewVersion() {
		return this.newVersion;
	}

	@Override
	public void pullNewVersion(final ChangeDescriptionInternal changeDescription) {
		ensureTransactionOpen();
		// The description is validated before any table is pulled.
		validate(changeDescription);
		for (final TableUpdateDetailInternal update : changeDescription.getUpdates()) {
			pull(update.getTableName());
		}
	}

	@Override
	public void pullNewVersionWithSnapshotRefresh() {
		ensureTransactionOpen();
		for (final IDataTable table : this.newVersion.getDatabaseSchema().getTables()) {
			pull(table.getName());
		}
	}

	private void pull(final String tableName) {
		final DatabaseVersion version = this.newVersion.getUnderlying();
		// Each pull starts from the content the new version already holds. A table pulled twice is
		// compared with its first pull, not with the base.
		version.replace(this.database.pull(
				version.tables().get(tableName),
				version.getDatabaseSchema().getTable(tableName)));
	}

	@Override
	public void commit() {
		ensureTransactionOpen();
		// The base is passed as the previous version, so listeners get the changes from the
		// version the transaction started from.
		this.database.publish(this.base, this.newVersion.getUnderlying());
		toCompleteState();
		((DataTransactionManager) this.transactionManager).ended(this);
	}

	@Override
	public void rollback() {
		// Rows that pulls already appended to the stores are not removed.
		toCompleteState();
		((DataTransactionManager) this.transactionManager).ended(this);
	}
}
