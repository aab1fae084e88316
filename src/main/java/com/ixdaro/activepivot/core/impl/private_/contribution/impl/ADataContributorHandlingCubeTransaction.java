/*
 * Bridges a database session's streaming views to the schema's transaction manager and
 * contribution pipelines. start registers this object as the listener of the holder's session and
 * keeps the registration in an atomic reference, which stop clears and unregisters. Transaction
 * callbacks start, commit or roll back the manager's transaction. Data callbacks first reject
 * views for which sendOnlyDataChangeEvent holds, then run one pipeline call per pipeline mapped to
 * the view in the current transaction. setSchema must be called before any transaction or data
 * callback, because they all read the schema field.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchema;
import com.ixdaro.activepivot.core.impl.private_.transaction.impl.ActivePivotSchemaTransaction;
import com.ixdaro.activepivot.core.impl.private_.transaction.impl.ActivePivotSchemaTransactionManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.transaction.ActivePivotTransactionException;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.view.IAsyncCompositeListViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Special {@link IDataContributor} listening to a {@link StreamingViewId} and propagating all the
 * transactions to the transaction manager of the ActivePivot schema.
 */
public abstract class ADataContributorHandlingCubeTransaction
		implements
			IDataContributor,
			IAsyncCompositeListViewListener,
			IAsyncCompositeViewListener.IAsyncAggregateViewListener {

	/** Class' logger. */
	protected static final Logger LOGGER = Logger
			.getLogger(ADataContributorHandlingCubeTransaction.class.getName());

	/** Holder of the session in which the listener is registered. */
	protected final ISchemaSelectionSessionHolder sessionHolder;

	/** Whether the listener also listens to branches. */
	private final boolean listenBranches;

	/** The schema which handles the transactions. */
	@Getter
	private IInternalActivePivotSchema schema;

	/** The registration used for the Stream observation. */
	private final AtomicReference<IStreamListenerRegistration> registration = new AtomicReference<>(
			null);

	/**
	 * Constructor.
	 *
	 * @param sessionHolder the session holder to attach the created data contributor to
	 * @param listenBranches whether to listen all the streams in this session taking shadow
	 *        branches, or only the "master" branch
	 */
	protected ADataContributorHandlingCubeTransaction(
			ISchemaSelectionSessionHolder sessionHolder,
			boolean listenBranches) {
		// The holder is kept rather than a session, so start and supportsConditionalRemoveWhere
		// read whichever session the holder returns at the time of the call.
		this.sessionHolder = sessionHolder;
		this.listenBranches = listenBranches;
	}

	@Override
	public CompletionStage<Void> start(boolean sendInitialView) {
		// The supplier registers this object itself, as listener, on the holder's session, passing
		// sendInitialView and listenBranches. The same reference is the one stop later empties.
		final IStreamListenerRegistration createdRegistration =
				DatabaseRegistrationUtil.createRegistration(
						this.registration,
						() -> DatabaseRegistrationUtil.registerDatabaseSession(
								this.sessionHolder.getSchemaSelectionSession(),
								this,
								sendInitialView,
								this.listenBranches));
		// Callers wait on this stage for the registration's attachment to finish.
		return createdRegistration.getAttachmentProcess();
	}

	@Override
	public void stop() {
		// getAndSet(null) lets only one caller obtain the registration, so a repeated or
		// concurrent stop finds null and does nothing.
		final IStreamListenerRegistration existingRegistration = this.registration.getAndSet(null);
		if (existingRegistration != null) {
			existingRegistration.unregister();
		}
	}

	@Override
	public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(
			StreamingViewId streamId) {
		// The same object handles aggregate events for every stream id.
		return this;
	}

	/* transaction management */

	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation info) {
		// The manager is read through the schema, so this fails if setSchema has not been called.
		final ActivePivotSchemaTransactionManager transactionManager = this.getTransactionManager();

		// The initial epoch has no earlier database version, so null is used; any other epoch's
		// version is fetched by id from the schema's session database.
		final IInternalDatabaseVersion version =
				epoch == Epoch.INITIAL_EPOCH
						? null
						: this.schema
								.getSchemaSelectionSession()
								.getInternalDatabase()
								.getVersionAccessor()
								.getVersion(epoch.getId());
		try {
			// The transaction is started before the previous version is set on it; a checked
			// failure is rethrown unchecked with the transaction information in the message.
			transactionManager.startTransaction(ActivePivotSchemaTransactionManager.toProperties(info));
			transactionManager.setPreviousDatabaseVersion(version);
		} catch (final ActivePivotTransactionException e) {
			throw new IxdaRoRuntimeException("Cannot start transaction from " + info + ".", e);
		}
	}

	@Override
	public void transactionCommitted(IEpoch epoch) {
		// The cast requires the schema to be the concrete schema class; the returned epoch, not
		// the incoming one, is the one committed.
		final IEpoch newEpoch = ((ActivePivotSchema) this.schema).reuseOrCreateEpochForCommit(epoch);

		try {
			this.getTransactionManager().commit(newEpoch);
		} catch (final ActivePivotTransactionException e) {
			// The message names the incoming epoch, not the reused or created one.
			throw new IllegalStateException(
					"Cannot commit transaction from version "
							+ epoch
							+ ".",
					e);
		}
	}

	@Override
	public void transactionRolledBack() {
		final ActivePivotSchemaTransactionManager transactionManager = this.getTransactionManager();

		try {
			// The previous version is cleared before the rollback so it does not outlive the
			// failed transaction.
			transactionManager.setPreviousDatabaseVersion(null);
			transactionManager.rollback();
		} catch (final ActivePivotTransactionException ex) {
			ex.printStackTrace();
			// A rollback failure is logged and rethrown unchecked, so the recovery message below
			// is logged only after a successful rollback.
			LOGGER.warning(
					"Failed to rollback transaction to recover from a transaction failure in ActivePivot schema "
							+ this.schema.getId());

			throw new IxdaRoRuntimeException(ex);
		}

		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info(
					"ActivePivot schema "
							+ this.schema.getId()
							+ " recovered from transaction failure. Resuming read-write mode.");
		}
	}

	@Override
	public int getPriority() {
		// A fixed constant, the same for every instance.
		return 1000000;
	}

	@Override
	public boolean isShadowAware() {
		// Follows the listenBranches flag given to the constructor.
		return listenBranches;
	}

	@Override
	public void setSchema(IActivePivotSchema schema) {
		// The cast requires an internal schema implementation; any other type throws
		// ClassCastException here.
		this.schema = (IInternalActivePivotSchema) schema;

	}

	@Override
	public Exception onSelfFailure(Throwable error) {
		// The exception is returned for the caller to handle, not thrown; its message states that
		// a rollback is required.
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("An error occurred in ActivePivot schema " + this.schema.getId() + ".");
		}
		return new IxdaRoRuntimeException(
				"Cannot deal with exception from ActivePivot schema "
						+ this.schema.getId()
						+ ". Rollback is mandatory.",
				error);
	}

	@Override
	public boolean supportsConditionalRemoveWhere(StreamingViewId streamViewId) {
		// True exactly when the selection mapping lists no hierarchies for the view, for example
		// an empty hierarchy list gives true and any hierarchy gives false.
		return this.sessionHolder
				.getSchemaSelectionSession()
				.getSelectionMapping()
				.getHierarchies(streamViewId)
				.isEmpty();
	}

	@Override
	public void reset() {
		// Delegates to the manager's current transaction; getCurrentTransaction turns an access
		// failure into IllegalStateException.
		this.getCurrentTransaction().reset();
	}

	/**
	 * @return The current activepivot transaction
	 */
	private ActivePivotSchemaTransaction getCurrentTransaction() {
		// Converts the manager's checked exception so callers such as reset and the data callbacks
		// need no throws clause.
		try {
			return this.getTransactionManager().getCurrentTransaction();
		} catch (final ActivePivotTransactionException e) {
			throw new IllegalStateException("Cannot access transaction.", e);
		}
	}

	/**
	 * @return The transaction manager of the schema state
	 */
	private ActivePivotSchemaTransactionManager getTransactionManager() {
		// Assumes the schema's manager is the concrete manager class that offers startTransaction,
		// commit and rollback as used here.
		return (ActivePivotSchemaTransactionManager) this.schema.getTransactionManager();
	}

	/*
	 * Data Management
	 */

	@Override
	public void recordsAddedAsync(
			StreamingViewId viewId,
			int partitionId,
			IRecordBlock<? extends IRecordReader> records,
			CountedCompleter<?> parent) {
		// An addition passes the records as new values, an empty block as old values and no drop
		// conditions.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performContributions(
						partitionId,
						records,
						Records.EMPTY_RECORD_BLOCK,
						List.of(),
						transaction.getTimestamp(),
						parent));
	}

	@Override
	public void recordsUpdatedAsync(
			StreamingViewId viewId,
			int partitionId,
			IRecordBlock<? extends IRecordReader> oldValues,
			IRecordBlock<? extends IRecordReader> newValues,
			CountedCompleter<?> parent) {
		// performContributions takes new values before old ones, hence newValues then oldValues
		// here.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performContributions(
						partitionId,
						newValues,
						oldValues,
						List.of(),
						transaction.getTimestamp(),
						parent));
	}

	@Override
	public void recordsDeletedAsync(
			StreamingViewId viewId,
			int partitionId,
			IRecordBlock<? extends IRecordReader> records,
			CountedCompleter<?> parent) {
		// A deletion is the reverse of an addition: an empty block as new values and the deleted
		// records as old values.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performContributions(
						partitionId,
						Records.EMPTY_RECORD_BLOCK,
						records,
						List.of(),
						transaction.getTimestamp(),
						parent));
	}

	@Override
	public void partitionDroppedAsync(
			StreamingViewId viewId,
			int partitionId,
			List<int[]> dropConditionsFields,
			IRecordBlock<? extends IRecordReader> records,
			CountedCompleter<?> parent) {

		// Same shape as a deletion, but the drop condition fields are passed instead of an empty
		// list.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performContributions(
						partitionId,
						Records.EMPTY_RECORD_BLOCK,
						records,
						dropConditionsFields,
						transaction.getTimestamp(),
						parent));
	}

	@Override
	public void aggregatesAddedAsync(
			StreamingViewId viewId,
			int partitionId,
			IAggregateQueryResult result,
			CountedCompleter<?> parent) {

		// Aggregates go through the pre-aggregated path, with the transaction's timestamp.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performPreAggregatedContributions(
						partitionId,
						result,
						transaction.getTimestamp(),
						parent));
	}

	@Override
	public void removeWhereAsync(
			StreamingViewId viewId,
			int partitionId,
			ICondition condition,
			CountedCompleter<?> parent) {
		// Unlike the record callbacks, no timestamp is passed to the remove-where call.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performRemoveWhere(partitionId, condition, parent));
	}

	@Override
	public void truncateAsync(StreamingViewId viewId, CountedCompleter<?> parent) {
		// Truncation carries no partition or data, only the parent completer.
		this.checkEvent(viewId);
		this.operateOnPipelines(
				viewId,
				(pipeline, transaction) -> pipeline.performTruncate(parent));
	}

	/**
	 * Called first by each data callback, so a rejected view never reaches the pipelines.
	 */
	protected void checkEvent(StreamingViewId viewId) {
		if (this.sendOnlyDataChangeEvent(viewId)) {
			throw new IllegalArgumentException(viewId + " only supports data change event.");
		}
	}

	protected void operateOnPipelines(
			StreamingViewId streamId,
			BiConsumer<? super IContributionPipeline, ? super ActivePivotSchemaTransaction> action) {
		// Pipelines are looked up in the current transaction's map by stream id; a view with no
		// entry throws instead of being ignored.
		final ActivePivotSchemaTransaction transaction = this.getCurrentTransaction();
		final Collection<IContributionPipeline> pipelines =
				transaction.getPipelines().get(streamId);

		if (null == pipelines) {
			throw new IllegalArgumentException(
					"No pipelines found for "
							+ streamId
							+ ".");
		}

		// Every pipeline of the view receives the same transaction, and the whole loop runs inside
		// withinTransaction.
		transaction.withinTransaction(
				() -> pipelines.forEach(pipeline -> action.accept(pipeline, transaction)));
	}
}
