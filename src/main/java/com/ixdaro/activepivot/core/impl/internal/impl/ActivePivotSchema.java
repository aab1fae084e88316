package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.internal.structure.update.IDataCubeUpdater;
import com.ixdaro.activepivot.core.impl.private_.impl.ActivePivotSchemaStatistics;
import com.ixdaro.activepivot.core.impl.private_.transaction.impl.ActivePivotSchemaTransactionManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionManager;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.agent.AAtomicAgent;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import io.opentelemetry.api.trace.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

/**
 * Default implementation of an ActivePivot schema, referencing ActivePivot instances.
 */
@SuppressWarnings({"deprecation"})
public class ActivePivotSchema extends AAtomicAgent
  implements IInternalActivePivotSchema, IMonitoredComponent, IDataContributor.IDataContributorAware {

	/** Logger */
	protected static final Logger LOGGER = MessagesCore.getLogger(ActivePivotSchema.class);

	/** The ID of the schema */
	protected final String id;

	/** The cubes */
	protected final Map<String, ActivePivotContainer> activePivots;

	/** Transaction manager */
	protected final ActivePivotSchemaTransactionManager transactionManager;

	/** The statistics of this schema */
	protected final ActivePivotSchemaStatistics statistics = new ActivePivotSchemaStatistics(this);

	/**
	 * The feeding policy used to create the data contributors of the schema.
	 */
	@Getter
	private final IActivePivotFeedingPolicy feedingPolicy;
	
	/** Holds the mapping between the selection and the schema. */
	protected ISchemaSelectionSessionHolder selectionHolder;

	/** The data contributor (depending on the plugin in use). */
	@Getter @Setter(onMethod_ = @Override)
  protected IDataContributor dataContributor = null;
	/**
	 * Completion stage used to track the readiness of the database initialization
	 * process.
	 */
	private CompletableExecutionStage<Void> attachProcessFinished;
	private final CreationContext creationContext;

	/**
	 * Constructor.
	 *
	 * @param id the ID of the schema.
	 * @param activePivots Instanciated ActivePivot for this schema
	 * @param selectionHolder the selection holder to link to the schema, can be {@code null} if all pivots are distributed
	 * @param feedingPolicy The feeding policy to use for the schema.
	 * @param creationContext The creation context used to create new epochs.
	 */
	public ActivePivotSchema(
			final String id,
			final Map<String, ActivePivotContainer> activePivots,
			final ISchemaSelectionSessionHolder selectionHolder,
			final IActivePivotFeedingPolicy feedingPolicy,
			final CreationContext creationContext) {
		// The transaction manager is created here and receives this schema, so an override of
		// createTransactionManager runs before creationContext is assigned below.
		super();
		this.id = id;
		this.activePivots = activePivots;
		this.selectionHolder = selectionHolder;
		this.feedingPolicy = feedingPolicy;
		this.transactionManager = createTransactionManager();
		// Not complete yet: it completes, or fails, with the contribution that startDataContribution
		// starts.
		this.attachProcessFinished = CompletableExecutionStage.justComplete();
		this.creationContext = creationContext;
	}

	/**
	 * @return "ActivePivotSchema"
	 */
	@Override
	public String getType() {
		return "ActivePivotSchema";
	}

	@Override
	public String getId() {
		return this.id;
	}

	@SuppressWarnings("deprecation")
	@Override
	public ISchemaSelectionSession getSchemaSelectionSession() {
		// The holder is null when every pivot is distributed; callers get null instead of an
		// exception.
		return selectionHolder == null ? null : selectionHolder.getSchemaSelectionSession();
	}

	@Override
	public Set<String> getPivotIds() {
		// Returns a copy, so callers can change the set without touching the pivot map.
		return new HashSet<>(activePivots.keySet());
	}

	/**
	 * @return all {@link ActivePivotContainer}, indexed by their IDs
	 */
	public Map<String, ActivePivotContainer> getActivePivotContainers() {
		// Returns the live map, not a copy; updatePivot replaces its entries in place.
		return this.activePivots;
	}

	/**
	 * Creates a new transaction manager for the schema.
	 *
	 * @return the created transaction manager
	 */
	protected ActivePivotSchemaTransactionManager createTransactionManager() {
		return new ActivePivotSchemaTransactionManager(this, id);
	}

	/**
	 * @return the multi-version ActivePivot instance with ID id for this schema or null if there is none
	 */
	@Override
	public IInternalMultiVersionActivePivot retrieveActivePivot(String id) {
		ActivePivotContainer container = this.activePivots.get(id);
		return container == null ? null : container.getInstance();
	}

	/**
	 * Gets the {@link ActivePivotContainer} for the pivot with ID id, or null if there is none.
	 *
	 * @param id the id of the pivot
	 *
	 * @return the {@link ActivePivotContainer}
	 */
	public ActivePivotContainer retrieveActivePivotContainer(final String id) {
		return this.activePivots.get(id);
	}
	
	/**
	 * Returns the schema's {@link IActivePivotSchemaTransactionManager}.
	 *
	 * @return the transaction manager
	 */
	@Override
	public IActivePivotSchemaTransactionManager getTransactionManager() {
		return transactionManager;
	}

	@Override
	protected void doInit(Properties props) throws AgentException {
		this.properties = props;

		// Initialize the children
		for (ActivePivotContainer pivotContainer : activePivots.values()) {
			// Children are initialized in map iteration order with the same properties as the
			// schema.
			pivotContainer.getInstance().init(props);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "[{0}]: Initialized", getId());
		}
	}

	@Override
	protected void doStart(IAgent.State previousState) throws AgentException {

		try {
			// start of the children
			for (ActivePivotContainer pivotContainer : activePivots.values()) {

				// Start only if not already started
				if( pivotContainer.getInstance().getStatus() != IAgent.State.STARTED) {
					pivotContainer.getInstance().start();
				}
			}

		} catch (final AgentException e) {
			throw e;
		} catch (final Exception e) {
			// The loop stops at the first failure, which is why the reported count is always 1.
			throw new AgentException(e,
					"A total of {1} exception(s) were thrown while starting ActivePivot Schema {0}.",
					getId(),
					1);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "[{0}]: Started", getId());
		}
	}

	@Override
	protected void afterStart() {
		// Feeding starts only after every child is started, and it sends the initial view of the
		// data.
		startDataContribution(dataContributor, attachProcessFinished, true);
	}

	@Override
	protected void doPause(final IAgent.State previousState) throws AgentException {
		// Pausing is always refused; the schema supports only the start and stop transitions.
		throw new AgentException("ActivePivot Schema cannot be paused/resumed");
	}

	@Override
	protected void doResume(final IAgent.State previousState) throws AgentException {
		throw new AgentException("ActivePivot Schema cannot be paused/resumed");
	}

	@Override
	protected void doStop(final IAgent.State previousState) throws AgentException {
		try {
			// Stop database feeding before stopping the children
			stopDataContribution();

			// stop of the children
			for (final ActivePivotContainer pivotContainer : activePivots.values()) {
				if( pivotContainer.getInstance().getStatus() != IAgent.State.STOPPED) {
					pivotContainer.getInstance().stop();
				}
			}

			// Close the selection holder once the children are stopped
			if (selectionHolder != null) {
				selectionHolder.close();
			}

		} catch (final AgentException e) {
			throw e;
		} catch (final Exception e) {
			throw new AgentException(e);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "[{0}]: Stopped", getId());
		}
	}

	/**
	 * Asynchronously starts a data contribution, taking care of tracing.
	 *
	 * <p>
	 * The {@code attachProcessFinished} is tried to complete once the contribution
	 * succeeds, and completed exceptionally if the contribution fails.
	 *
	 * @param dataContributor The contributor starting a data contribution.
	 * @param attachProcessFinished A counted completer chaining the begin of the contribution,
	 *        which should only be completed once the attach database finishes.
	 * @param sendInitialView whether the contributor sends the initial view of the data.
	 * @return the completion stage of the contribution
	 */
	public static CompletionStage<Void> startDataContribution(
			final IDataContributor dataContributor,
			final CountedCompleter<Void> attachProcessFinished,
			final boolean sendInitialView) {
		// The span covers the call to start, and the callback ends it again once the contribution
		// finishes.
		final var dataContributionSpan = Observability.getSpanBuilder("Data contribution").startSpan();
		try (final var scope = dataContributionSpan.makeCurrent()) {
			return dataContributor
					.start(sendInitialView)
					.whenComplete((result, error) -> {
						if (error == null) {
							dataContributionSpan.end();
							// On success the completer is only tried, so it finishes when its
							// pending count reaches zero; on failure it is completed exceptionally
							// at once.
							attachProcessFinished.tryComplete();
						} else {
							dataContributionSpan.recordException(error).setStatus(StatusCode.ERROR).end();
							attachProcessFinished.completeExceptionally(error);
						}
					});
		} finally {
			// The span is also ended here when start returns, so it ends both here and in the
			// callback.
			dataContributionSpan.end();
		}
	}

	/**
	 * Stops the data contributor, cancels the current
	 * {@code attachProcessFinished} and replaces it with a completed one.
	 */
	private void stopDataContribution() {
		dataContributor.stop();
		// The old completer is cancelled so that waiters on the previous attach process stop
		// waiting; the field is then reset to a completed stage so readiness does not hang.
		attachProcessFinished.cancel(true);
		attachProcessFinished = CompletableExecutionStage.justComplete();
	}

	@Override
	public CompletionStage<Void> restart() {
		stopDataContribution();
		// Pivots are reset between stop and start, so the new contribution sends its initial view
		// into empty pivots.
		resetPivots();
		return startDataContribution(dataContributor, attachProcessFinished, true);
	}

	private void resetPivots() {
		// Inside a maintenance operation, every running pivot drops its pending transaction and
		// commits an empty state on one new master-branch epoch, so all pivots share that epoch.
		transactionManager.performMaintenanceOperation(() -> {
			final var newEpoch = creationContext
					.getEpochCreator()
					.createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false);
			for (final ActivePivotContainer pivotContainer : activePivots.values()) {
				final var mvPivot = pivotContainer.getInstance();
				// Stopped pivots are skipped because they cannot commit.
				if (mvPivot.getStatus() != IAgent.State.STOPPED) {
					mvPivot.getOrCreateTransaction().reset(false);
					mvPivot.commit(newEpoch);
				}
			}
		});
	}

	@JmxOperation(desc = "Rebuild and compress the underlying structures", params = {})
	public void rebuild() {
		// An empty array means every pivot of the schema.
		rebuild(new String[0]);
	}

	@Override
	@SuppressWarnings("resource")
	public void rebuild(final String... pivotIds) {
		this.transactionManager.performMaintenanceOperation(() -> {
			// All rebuilds register on one sync, and invoke waits for all of them inside the
			// maintenance operation.
			final var sync = new CompletionSync();
			// No ID means all the pivots of the schema
			for (final var container : pivotIds.length == 0
					? activePivots.values()
					: Arrays.stream(pivotIds)
							.map(this::retrieveActivePivotContainer)
							.toList()) {
				container.getInstance().rebuild(sync);
			}
			sync.invoke();
		});

	}

	/**
	 * Updates the schema selection the schema provides.
	 *
	 * @param newSchemaSelectionSession the new selection to provide
	 * @param considerBranches Is set consistently with the active pivots epoch dimension.
	 */
	public void updateSelectionAndDataContributor(
			final ISchemaSelectionSessionHolder newSchemaSelectionSession,
			final boolean considerBranches) {
		// deactivate the data contributor
		// to avoid concurrent processing of feeding and schema selection update
		this.dataContributor.stop();

		// close current selection
		this.selectionHolder.close();

		// set new schema selection and schema for the update
		this.selectionHolder = newSchemaSelectionSession;

		// activate the ActivePivot feeding mechanism for the new Selection
		this.dataContributor = this.feedingPolicy.createDataContributor(this.selectionHolder, considerBranches);
		// The contributor is bound to this schema before it starts, because contributions target
		// the schema it is bound to.
		this.dataContributor.setSchema(this);
		// The attach completer is replaced, and the initial view is not sent again for the new
		// selection.
		this.attachProcessFinished = CompletableExecutionStage.justComplete();
		startDataContribution(dataContributor, attachProcessFinished, false);
	}

	/**
	 * Generates a new multi version pivot replacing an older one by re-using its data.
	 *
	 * @param pivotId Pivot which the updated one has to replace.
	 * @param pivotMultiVersionRewriteContext Rewrite context to apply on the old pivot.
	 */
	public void updatePivot(final String pivotId, PivotMultiVersionRewriteContext pivotMultiVersionRewriteContext) {
		final ActivePivotContainer container = this.getActivePivotContainers().get(pivotId);

        // The cast assumes the pivot is a MultiVersionActivePivot; an unknown pivotId makes
        // container null.
        final MultiVersionActivePivot pivot = (MultiVersionActivePivot) container.getInstance();

        // The old pivot is rewritten first, and only then is the container replaced with one
        // spawned from the new description.
        pivot.rewriteMultiVersion(pivotMultiVersionRewriteContext);

		final ActivePivotContainer newContainer = container.spawn(pivotMultiVersionRewriteContext.getNewDescription());
		this.activePivots.put(pivotId, newContainer);
	}

	/**
	 * Creates a new {@link IDataCubeUpdater} and updates with it each given pivot
	 * whose description uses distribution.
	 *
	 * @param pivotIds the pivot for which to restart data cube updater
	 */
	public void restartDistribution(final Set<String> pivotIds) {
		for (String pivotId : pivotIds) {
			final ActivePivotContainer container = this.getActivePivotContainers().get(pivotId);
			// Pivots without distribution are left untouched; each distributed pivot gets its own
			// new updater.
			if (ActivePivotContainer.useDistribution(container.description)) {
				final IDataCubeUpdater updater = Registry.create(IDataCubeUpdater.class);
				updater.update(container.getInstance());
			}
		}
	}

	/**
	 * @return the highest epoch Id of the most recent versions of the pivots of this schema, or 0 if there is none.
	 */
	protected long getHighestPivotsEpochId(){
		// With no pivots this returns 0, so any database epoch with a positive id is reused.
		return activePivots
				.values()
				.stream()
				.map(c -> c.getInstance().getMostRecentVersion())
				.mapToLong(IVersion::getEpochId)
				.max()
				.orElse(0);
	}

	/**
	 * Returns the epoch to use for the next commit.
	 *
	 * @param databaseEpoch The latest schema epoch.
	 * @return the given database epoch if its id is greater than the highest "pivot" epoch, else a new epoch
	 *         on the same branch.
	 */
	public IEpoch reuseOrCreateEpochForCommit(final IEpoch databaseEpoch) {
		// Epoch ids must rise across pivot commits. For example, with pivots at epoch 7, database
		// epoch 8 is reused and epoch 7 gets a new epoch on the same branch and shadow flag.
		if (databaseEpoch.getId() > getHighestPivotsEpochId()) {
			return databaseEpoch;
		}
		//else we have to create a new epoch after the most recent pivot version
		return creationContext.getEpochCreator().createNewEpoch(databaseEpoch.getBranch(), databaseEpoch.isShadow());
	}

	@Override
	public IActivePivotSchemaDescription getDescription() {
		final ActivePivotSchemaDescription desc = new ActivePivotSchemaDescription();
		if (this.selectionHolder != null) {
			desc.setDatabaseSelection(this.selectionHolder.getDescription());
		}
		final List<IActivePivotInstanceDescription> pivots = new ArrayList<>();
		for (final ActivePivotContainer pivot : this.activePivots.values()) {
			pivots.add(pivot.getDescription());
		}
		desc.setActivePivotInstanceDescriptions(pivots);
		return desc;
	}

	@Override
	public String toString() {
		return "ActivePivotSchema [id=" + this.id + "]";
	}

	protected static final List<IOperationInfo> availableOperations = List.of(
		new SimpleCallOperationInfo("rebuild","Rebuild and compress the underlying structures")
	);

	@Override
	public List<IProperty> getAvailableAttributes() {
		// This component exposes no attributes, so it returns null rather than an empty list.
		return null;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public ActivePivotSchemaStatistics getStatistics() {
		return this.statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
		for (final Map.Entry<String, ActivePivotContainer> entry : this.activePivots.entrySet()) {
			final IMultiVersionActivePivot pivot = entry.getValue().getInstance();
			// Only pivots that are monitored components are listed; the LinkedHashMap keeps the
			// schema's pivot order.
			if (pivot instanceof IMonitoredComponent monitoredComponent) {
				children.put(entry.getKey(), monitoredComponent);
			}
		}
		return children;
	}

	@Override
	public CompletionStage<Void> getAttachDatabaseCompletion() {
		// The stage is read from the current field, so it follows replacements made by restart and
		// selection updates.
		return attachProcessFinished.toCompletableStage();
	}
}
