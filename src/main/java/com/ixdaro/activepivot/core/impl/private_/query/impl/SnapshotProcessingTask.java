package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.NotificationTaskCreator;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextGroupMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextNodeStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.HandlerNodeMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.HandlerNodeStatistics;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.FastLogicalQfsBitmap;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;

import gnu.trove.TIntCollection;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Generated;

/**
 * {@link CountedCompleter} responsible for processing the retrieval commands for a given
 * {@link ContextNode}, and using the returned aggregates to send a notification with the updates
 * cellsets for all relevant continuous queries.
 *
 * <p>The version of ActivePivot is tracked within the task. This ensures that the task uses the
 * correct {@link IMeasuresProvider} for its notifications.
 *
 * @param <EventT> The type of events from the streams.
 */
public class SnapshotProcessingTask<EventT> extends ContextualCancellableCountedCompleter<Void> {

	/** The Serial version UID. */
	private static final long serialVersionUID = 60002L;

	/** The Constant logger. */
	private static final Logger LOGGER = Logger.getLogger(SnapshotProcessingTask.class.getName());

	/** The corresponding instance of {@link com.ixdaro.activepivot.core.intf.api.cube.IActivePivot}. */
	protected final transient IActivePivotVersion pivotVersion;

	/** The snapshot of the observed attributes. */
	protected final ContextNode<EventT>.Snapshot snapshot;

	/** The event sent by the parent stream. */
	protected final EventT event;

	/** The eventId sent by the parent stream. */
	protected final long eventId;

	/** The database version to use for the retrievals. */
	protected final IDatabaseVersion databaseVersion;

	/** Id to the parent query. */
	protected final long parentQueryId;

	/** The queries time limit in seconds. Default value is 30. */
	protected int queriesTimeLimit;

	/** The retriever to use for aggregates of all positions. */
	protected AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever sharedMeasuresRetriever;

	/** The retriever to use for aggregates covered by post-processors. */
	protected final Map<IRegisteredGetAggregatesContinuousQuery, AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever> querySpecificRetrievers = new HashMap<>();

	/** The start time of the event processing. */
	protected long startTime;

	/** Correspondence between aggregateEntry ID (in the context topology) and its associated impact. */
	protected final TIntObjectHashMap<IImpact> entry2Impact = new TIntObjectHashMap<>();

	/** The queue of notification task creators receiving the results. */
	protected final ConcurrentLinkedQueue<NotificationTaskCreator<EventT>> results;

	/** Flag to be set to {@code true} when the snapshotProcessingTask has completed all the work. */
	protected volatile boolean hasCompletedWork = false;

	/** The impact computation tasks and the aggregates entries that they relate to. */
	protected Map<ImpactComputationTask<?>, TIntCollection> impactTasks;

	/** The context snapshot for the processing of the event. */
	protected IContextSnapshot taskContext;

	/**
	 * Constructor.
	 *
	 * @param parent           the parent
	 * @param results          the results
	 * @param pivotVersion     the corresponding instance of
	 *                         {@link com.ixdaro.activepivot.core.intf.api.cube.IActivePivot}
	 * @param snapshot         the snapshot of the observed attributes
	 * @param event            the event sent by the parent stream
	 * @param eventId          the eventId send by the parent stream
	 * @param databaseVersion  the databaseVersion to consider
	 * @param parentQueryId    the id of the parent query
	 */
	protected SnapshotProcessingTask(
			final CountedCompleter<?> parent,
			final ConcurrentLinkedQueue<NotificationTaskCreator<EventT>> results,
			final IActivePivotVersion pivotVersion,
			final ContextNode<EventT>.Snapshot snapshot,
			final EventT event,
			final long eventId,
			final IDatabaseVersion databaseVersion,
			final long parentQueryId) {
		super(parent, pivotVersion.getContext(), snapshot.getContext());
		this.results = results;
		this.pivotVersion = pivotVersion;
		this.snapshot = snapshot;
		this.event = event;
		this.eventId = eventId;
		this.databaseVersion = databaseVersion;
		this.parentQueryId = parentQueryId;
	}

	/**
	 * Sets the {@link #queriesTimeLimit} field and {@link IQueryCache}.
	 */
	@Override
	protected void setContext() {
		super.setContext();
		final IQueriesTimeLimit qtl = contextToSet.getShared(IQueriesTimeLimit.class);
		this.queriesTimeLimit = qtl == null ? 30 : qtl.getTimeLimitInSeconds();

		// The context forwarded by this task is restricted to local access only.
		contextToSet.restrictToLocalAccess();
		// we also add a clean query cache to the current contextValue, inherited
		// by all sub-tasks if they do not overwrite it
		contextToSet.set(IQueryCache.class, new QueryCache(pivotVersion.getEpochId(), databaseVersion, parentQueryId));
	}

	@Override
	protected void computeSafely() throws Throwable {
		// begin timing
		this.startTime = System.nanoTime();
		this.sharedMeasuresRetriever = new AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever(this.pivotVersion.getMeasuresProvider(), this.pivotVersion, this.snapshot.getContext(), this.event);

		// We compute the impacts corresponding to this event, under the user context of the pivot
		final IContext ctx = this.pivotVersion.getContext();
		this.taskContext = ctx != null ? ctx.getAllUser() : null;
		final IContextSnapshot previousContext = ctx != null ? ctx.apply(this.taskContext) : null;
		final Map<ImpactComputationTask<?>, TIntCollection> tasks;
		try {
			tasks = computeImpactTasks();
		} finally {
			if (ctx != null) {
				ctx.restore(previousContext);
			}
		}
		this.impactTasks = tasks;
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		// Task has completed all the work, the results can be processed
		this.hasCompletedWork = true;

		try {
			computeImpactStatistics();
		} catch (final Exception e) {
			LOGGER.log(Level.WARNING, "An issue happened when computing the impact statistics for event " + this.event, e);
		}

		final IContext contextToConfigure = this.pivotVersion.getContext();
		final IContextSnapshot targetContext = this.taskContext;
		// two maps: queries that are only notified, and push-enabled queries whose results are recomputed
		final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queriesToNotify = new HashMap<>();

		final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queriesToRecompute = new HashMap<>();
		this.snapshot.getQueriesIndexation().forEach((query, index) -> {
			if (query.getContinuousQuery().isPushEnabled()) {
				queriesToRecompute.put(query, index);
			} else {
				queriesToNotify.put(query, index);
			}
		});

		final Collection<CountedCompleter<?>> tasks = new ArrayList<>();

		if (!queriesToNotify.isEmpty()) {
			// query based notification tasks
			final Collection<CountedCompleter<?>> notifTasks = createQueryNotificationTasks(getCompleter(), queriesToNotify, this.impactTasks);
			tasks.addAll(notifTasks);
		}

		if (!queriesToRecompute.isEmpty()) {
			// computation of the aggregatesEntry that need to be recomputed
			final IBitmap selectedImpacts = computeGlobalImpactSelection(queriesToRecompute.values());

			final CancellableCountedCompleterWithChildren<?> chain = CompleterChain.from(getCompleter())
					.execute(c -> {
						final IContextSnapshot previousContext = contextToConfigure != null ? contextToConfigure.apply(targetContext) : null;
						try {
							planRetrievals(c, selectedImpacts);
						} finally {
							if (contextToConfigure != null) {
								contextToConfigure.restore(previousContext);
							}
						}
						return Collections.emptyList();
					})
					.andThen()
					.execute(c -> createCellSetNotifications(c, queriesToRecompute))
					.buildChain();
			tasks.add(chain);
		}

		tasks.forEach(t -> CancellableCountedCompleterWithChildren.addChild(getCompleter(), t));
		ConcurrencyUtils.smartForkAll(tasks);

	}

	/**
	 * Compute the impacts associated to all handlers.
	 *
	 * @return a map from the futures of computation of the associated impacts
	 * to the aggregateEntry IDs they apply to
	 */
	public Map<ImpactComputationTask<?>, TIntCollection> computeImpactTasks() {
		final Map<ImpactComputationTask<?>, TIntCollection> newImpactTasks = new HashMap<>();
		// For each registered handler, compute impacts asynchronously
		for (Map.Entry<IAggregatesContinuousHandlerInfo, TIntCollection> handlerEntry : this.snapshot.getHandlersIndexation().entrySet()) {
			final IAggregatesContinuousHandlerInfo handlerInfo = handlerEntry.getKey();
			// Retrieve the handler corresponding to the handler info
			@SuppressWarnings("unchecked")
			final IAggregatesContinuousHandler<EventT> handler = getHandler(handlerInfo, (IInternalActivePivotVersion) this.pivotVersion);

			// Collect the locations of this handler
			final TIntCollection handlerAggregateEntries = handlerEntry.getValue();
			final Set<ILocation> locations = new HashSet<>();
			handlerAggregateEntries.forEach(row -> {
				final AggregatesEntry entry = this.snapshot.getEntry(row);
				ILocation location = entry.getLocation();
				locations.add(location);
				return true;
			});

			final ImpactComputationTask<?> computeImpactAsync =
					ImpactComputationTask.computeImpactsAsync(this, this.queriesTimeLimit, this.snapshot, this.pivotVersion, locations, handler, event);
			newImpactTasks.put(computeImpactAsync, handlerAggregateEntries);
		}

		return newImpactTasks;
	}

	/**
	 * Returns the active handler corresponding to a given {@link IAggregatesContinuousHandlerInfo}.
	 *
	 * @param <E>      the type of events from the streams
	 * @param info     the info identifying the handler to retrieve
	 * @param pivot the pivot from which we extract the handler from
	 * @return the handler
	 */
	@SuppressWarnings("unchecked")
	protected static <E> IAggregatesContinuousHandler<E> getHandler(IAggregatesContinuousHandlerInfo info, IInternalActivePivotVersion pivot) {
		final IAggregatesContinuousHandler<E> handler = (IAggregatesContinuousHandler<E>) pivot.getHandlerRegistry().getHandler(info);
		return handler;
	}

	/**
	 * Plans the retrievals of all the entries to compute and divide them per query.
	 * (Executes all the planned retrievals)
	 *
	 * @param parent          the parent completer of the retrievals
	 * @param selectedImpacts the indexes of the selected entries
	 */
	protected void planRetrievals(CancellableCountedCompleter<?> parent, final IBitmap selectedImpacts) {
		final ContextNodeStatistics contextStatistics = this.snapshot.getStatistics();

		// stats
		int numOfImpactComputations = 0;
		// counts the time spent planning retrievals for entries
		long contextNodePlanRetrievalTime = 0L;

		// for each handler, we grab the associated entries from the selectedImpacts
		for (Map.Entry<? extends ImpactComputationTask<?>, ? extends TIntCollection> impactEntry : this.impactTasks.entrySet()) {
			final ImpactComputationTask<?> impactComputationTask = impactEntry.getKey();
			// Get the completed result of the task
			final Map<ILocation, IImpact> impacts = impactComputationTask.getResult();
			final IAggregatesContinuousHandlerInfo handlerInfo = impactComputationTask.getHandlerInfo();

			// TIMING: start measuring retrieval planning
			final long retrievalPlanningStartTime = System.nanoTime();

			numOfImpactComputations += impacts.size();
			impactEntry.getValue().forEach(entryIdx -> {
				if (selectedImpacts.get(entryIdx)) {
					AggregatesEntry aggrEntry = this.snapshot.getEntry(entryIdx);
					final ILocation location = aggrEntry.getLocation();
					final IRegisteredGetAggregatesContinuousQuery registeredQuery = aggrEntry.getRegisteredContinuousQuery();

					AAggregatesContinuousQueryEngine.ContinuousAggregatesRetriever retriever;
					if (registeredQuery == null) {
						retriever = SnapshotProcessingTask.this.sharedMeasuresRetriever;
					} else {
						// There is a query specific measures provider.
						retriever = querySpecificRetrievers.get(registeredQuery);
						if (retriever == null) {
							// create the retriever on demand
							final IMeasuresProvider measuresProvider = SnapshotProcessingTask.this.snapshot.getMeasuresProvider(registeredQuery);
							if (measuresProvider == null) {
								// The query registered on this entry is no longer known by the snapshot
								if (snapshot.getQueriesIndexation().containsKey(registeredQuery)) {
									LOGGER.severe("Did not correctly register the measures provider for the given query " + registeredQuery.getContinuousQuery());
								}
								// Let's just ignore this entry
								return true;
							}
							retriever = new AAggregatesContinuousQueryEngine.QuerySpecificContinuousAggregatesRetriever(SnapshotProcessingTask.this.sharedMeasuresRetriever, measuresProvider);
							this.querySpecificRetrievers.put(registeredQuery, retriever);
						}
					}

					final IImpact impact = impacts.get(location);
					if (impact != Impact.EMPTY_IMPACT) {
						retriever.prefetch(aggrEntry, impact);
					}

					// Note the impact of the corresponding entry
					this.entry2Impact.put(entryIdx, impact);
				}
				return true; // never stop
			});

			if (contextStatistics.isEnabled()) {
				// TIMING: end measuring retrieval planning
				final long duration = System.nanoTime() - retrievalPlanningStartTime;
				contextNodePlanRetrievalTime += duration;

				// record the retrieval planning duration for each handler
				final int contextGroupId = this.snapshot.getContextGroupMonitor().getContextGroupId();
				final HandlerNodeMonitor handlerNodeMonitor = this.snapshot.getHandlerMonitor(handlerInfo);
				final HandlerNodeStatistics handlerStatistics = handlerNodeMonitor.getStatistics();
				final CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor = handlerNodeMonitor.getCrossedContextMonitor();
				handlerStatistics.endPlanRetrievalsTimingWithDuration(duration);
				crossedContextHandlerMonitor.onPlanRetrievalsFinished(contextGroupId);
			}
		}

		if (contextStatistics.isEnabled()) {
			contextStatistics.recordPlanRetrievalDuration(contextNodePlanRetrievalTime);
		}

		executeAllPlanned(parent);

		if (contextStatistics.isEnabled()) {
			contextStatistics.setNbOfImpactComputations(numOfImpactComputations);
			// also record how many entries have been processed.
			contextStatistics.setNbOfEntriesProcessed(this.entry2Impact.size());
		}
	}

	/**
	 * Execute all planned retrievals related to this task.
	 */
	protected void executeAllPlanned(CancellableCountedCompleter<?> parent) {
		this.sharedMeasuresRetriever.getUnderlying().executeAllPlanned(parent);
	}

	/**
	 * Computes the union of the given selections.
	 *
	 * @return the indexes of the entries in the snapshot that must be recomputed
	 */
	protected IBitmap computeGlobalImpactSelection(final Collection<? extends IBitmap> selections) {
		if (selections.size() == 1) {
			return selections.iterator().next();
		} else if (selections.size() == 2) {
			// shortcut for two selections
			final Iterator<? extends IBitmap> it = selections.iterator();
			return it.next().or(it.next());
		} else {
			List<IBitmap> list = new ArrayList<>(selections);
			return FastLogicalQfsBitmap.interruptibleNaiveOr(list);
		}
	}

	/**
	 * Computes the impact statistics of the handlers and distributes them on the continuous queries.
	 */
	protected void computeImpactStatistics() {
		// Finalize statistics if statistics enabled for this contextNode
		final ContextNodeStatistics contextStatistics = this.snapshot.getStatistics();
		if (contextStatistics.isEnabled()) {
			final int contextGroupId = this.snapshot.getContextGroupMonitor().getContextGroupId();

			try {
				// prepare and record compute impacts statistics from EACH HANDLER
				for (ImpactComputationTask<?> impactComputationTask : this.impactTasks.keySet()) {
					final IAggregatesContinuousHandlerInfo handlerInfo = impactComputationTask.getHandlerInfo();

					final HandlerNodeMonitor handlerNodeMonitor = this.snapshot.getHandlerMonitor(handlerInfo);
					final HandlerNodeStatistics handlerStatistics = handlerNodeMonitor.getStatistics();

					contextStatistics.recordComputeImpactsStats(this.event, handlerInfo, handlerStatistics);

					final CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor = handlerNodeMonitor.getCrossedContextMonitor();
					crossedContextHandlerMonitor.onComputeImpactsFinished(contextGroupId);
				}

				final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queriesIndexation = this.snapshot.getQueriesIndexation();

				// Computing aggregates without any query is not expected
				if (queriesIndexation.isEmpty()) {
					throw new IllegalStateException("Computing aggregates without any associated queries");
				}

				// Distribute above statistics on the continuous queries analyzed
				for (final Map.Entry<IRegisteredGetAggregatesContinuousQuery, IBitmap> cQueryEntry : queriesIndexation.entrySet()) {
					final IRegisteredGetAggregatesContinuousQuery registeredQuery = cQueryEntry.getKey();
					final IBitmap cQueryEntries = cQueryEntry.getValue();

					if (cQueryEntries != null) {
						final String cQueryName = registeredQuery.getContinuousQuery().getName();

						final ContinuousQueryNodeMonitor continuousQueryMonitor = this.snapshot.getContinuousQueryMonitor(cQueryName);

						contextStatistics.distributeComputeImpactsStatisticsOnContinuousQuery(this.event, cQueryEntries, this.snapshot, continuousQueryMonitor);
					}
				}
			} finally {
				// Discard current statistics for this event
				contextStatistics.clearEntryStats(this.event);
			}
		}
	}

	/**
	 * Ends the event timing in case of exception.
	 */
	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		// We need to end the timing of query duration in the ContextNode associated to this query.
		final ContextNodeStatistics contextNodeStatistics = this.snapshot.getStatistics();
		if (contextNodeStatistics.isEnabled()) {
			contextNodeStatistics.endEventTimingWithStartTime(this.startTime);
		}

		return super.onExceptionalCompletion(ex, caller);
	}

	/**
	 * Create the notification tasks for individual continuous query cell set notifications,
	 * computing the query results.
	 *
	 * @param parent  the parent task for these individual notifications
	 * @param queries a map of registered query to the index of their entries in the context snapshot
	 * @return a collection of query result processing tasks
	 */
	protected Collection<CountedCompleter<?>> createCellSetNotifications(
			CountedCompleter<?> parent,
			final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queries) {
		return createNotificationTasks(this, queries, (registeredQuery, continuousQueryEntries) ->
				new QueryResultsProcessingTask<>(parent, this, registeredQuery, continuousQueryEntries));
	}

	/**
	 * Create the notification tasks for individual continuous query notifications.
	 *
	 * @param parent      the parent task for these individual notifications
	 * @param queries     a map of registered query to the index of their entries in the context snapshot
	 * @param impactTasks the impact computation tasks and their entries
	 * @return a collection of query notification tasks
	 */
	protected Collection<CountedCompleter<?>> createQueryNotificationTasks(
			CountedCompleter<?> parent,
			final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queries,
			final Map<ImpactComputationTask<?>, TIntCollection> impactTasks) {
		return createNotificationTasks(this, queries, (registeredQuery, continuousQueryEntries) ->
				new QueryNotificationProcessingTask<>(parent, this, registeredQuery, continuousQueryEntries, impactTasks));
	}

	/**
	 * Creates a collection of notification tasks based on a query->entries map.
	 *
	 * @param snapshotTask the snapshot processing for which notifications should be created
	 * @param queries      the queries to process and their associated entries
	 * @param taskCreator  the function controlling the creation of continuous query tasks
	 * @param <EventT>     the event type that triggers these tasks
	 * @return the tasks that were created
	 */
	protected <EventT> Collection<CountedCompleter<?>> createNotificationTasks(
			SnapshotProcessingTask<EventT> snapshotTask,
			final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> queries,
			NotifcationTaskCreator taskCreator) {
		Collection<CountedCompleter<?>> tasks = new ArrayList<>();
		try {
			queries.forEach((registeredQuery, continuousQueryEntries) -> {
				if (continuousQueryEntries != null) {
					final CancellableCountedCompleterWithChildren<?> task = taskCreator.apply(registeredQuery, continuousQueryEntries);
					tasks.add(task);
				}
			});
			return tasks;
		} finally {
			// statistics are filled with data concerning the planned retrievals,
			// even if an error occurs
			final ContextNodeStatistics contextNodeStat = snapshotTask.snapshot.getStatistics();
			if (contextNodeStat.isEnabled()) {
				// obtain the number of planned retrievals
				final int nbRetrievals = snapshotTask.sharedMeasuresRetriever.getUnderlying().getNumPlannedRetrievals();
				contextNodeStat.endEventTimingWithStartTime(snapshotTask.startTime);
				contextNodeStat.setNbOfPlannedRetrievals(nbRetrievals);
				//gather statistics
				final ContextGroupMonitor contextGroupMonitor = snapshotTask.snapshot.getContextGroupMonitor();
				contextGroupMonitor.onEventProcessed(snapshotTask.snapshot.getStreamType());
			}
		}
	}

	@Override
	public boolean hasCompletedWork() {
		return this.isDone() || this.hasCompletedWork;
	}

	@Override
	public void describe(StringBuilder sb, int indent) {
		indent(sb, indent).append("Adding full query plan to the list of pending completers").append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
		this.sharedMeasuresRetriever.getUnderlying().appendCurrentPlan(sb, indent, true);
		indent(sb, indent).append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName() + " [");
		sb.append("snapshot=").append(this.snapshot);
		sb.append(", event=").append(this.event);
		sb.append(", databaseVersion=").append(this.databaseVersion);
		sb.append(", startTime=").append(this.startTime);
		sb.append("]");

		return sb.toString();
	}

	@Generated
	public IDatabaseVersion getDatabaseVersion() {
		return this.databaseVersion;
	}

	@FunctionalInterface
	protected interface NotifcationTaskCreator extends BiFunction<IRegisteredGetAggregatesContinuousQuery, IBitmap, CancellableCountedCompleterWithChildren<?>> {
	}
}
