package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.schema.AStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.List;
import java.util.function.Consumer;

/**
 * A structural transaction of the database: the changes of its schema, applied on commit, with the
 * changes of the dictionaries of its fields.
 */
final class StructuralSchemaTransaction extends AStructuralSchemaTransaction<DatabaseSchemaUpdater> {

	/** The database. */
	private final IxdaRoDatabase database;

	/** The schema before the transaction. */
	private final DatabaseSchema previousSchema;

	/** The changes of the schema. */
	private final DatabaseSchemaUpdater updater;

	/** The transaction of the dictionaries of the fields. */
	private final DomainDictionaryTransaction dictionaryTransaction;

	/**
	 * @param database the database
	 */
	StructuralSchemaTransaction(final IxdaRoDatabase database) {
		// Runnable::run runs the given tasks on the calling thread.
		super(Runnable::run);
		this.database = database;
		// The schema is captured when the transaction starts; later changes to the database are
		// not seen here.
		this.previousSchema = database.getCurrentSchema();
		this.dictionaryTransaction = new DomainDictionaryTransaction(
				database.context.getDictionaryProvider().getOrCreateTransaction(),
				database.dictionaryDomain().getDomainKey());
		this.updater = new DatabaseSchemaUpdater(this.previousSchema, this.dictionaryTransaction);
	}

	@Override
	public DatabaseSchema getPreviousSchema() {
		return this.previousSchema;
	}

	@Override
	public DatabaseSchema getNextSchema() {
		return this.updater.getCurrentSchema();
	}

	@Override
	public void updateSchema(final Consumer<? super DatabaseSchemaUpdater> topologyChange) {
		topologyChange.accept(this.updater);
	}

	@Override
	protected StructuralTransactionResult doCommit() {
		// The dictionaries are committed before the new schema is applied. If applySchema throws,
		// no success metric is sent.
		final DatabaseSchema newSchema = this.updater.freeze();
		this.dictionaryTransaction.commit();
		// One epoch per branch head. Each head except the initial one gets a new epoch on its own
		// branch.
		final List<IEpoch> heads = this.database.getVersionAccessor()
				.snapshotHeads()
				.values()
				.stream()
				.map(v -> v.getEpoch())
				.toList();
		// The initial, empty, version keeps its epoch: its schema is redefined.
		final StructuralTransactionResult result = this.database.applySchema(
				newSchema,
				createEpochMapper(
						heads,
						epoch -> epoch == Epoch.INITIAL_EPOCH
								? epoch
								: this.database.context.getEpochCreator().createNewEpoch(epoch.getBranch(), false)));
		sendTransactionMetrics(this.database.getId(), true);
		return result;
	}

	@Override
	protected void doRollBack() {
		// Only the dictionaries need undoing, since the schema changes were held in the updater
		// and are dropped with it.
		this.dictionaryTransaction.rollback();
		sendTransactionMetrics(this.database.getId(), false);
	}
}
