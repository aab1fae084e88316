package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedCellSet;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.NegativeCellSet;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.FullRefreshCellSet;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.NotificationTaskCreator;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextNodeStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.cellset.IFullRefreshCellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Task responsible for processing the notification events for one
 * {@link IRegisteredGetAggregatesContinuousQuery} and adding the resulting
 * {@link NotificationTaskCreator} to the results of the real-time transaction processing task.
 */
class QueryResultsProcessingTask<E> extends CancellableCountedCompleterWithChildren<Void> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER =
			Logger.getLogger(QueryResultsProcessingTask.class.getName());

	/** The real-time transaction processing task. */
	protected final SnapshotProcessingTask<E> processingTask;

	/** The {@link IRegisteredGetAggregatesContinuousQuery} to process. */
	protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;

	/**
	 * The {@link IBitmap} of {@link AggregatesEntry} ids containing the aggregates computed by this
	 * query that must be accumulated to process the push notification.
	 */
	protected IBitmap continuousQueryEntries;

	/** {@code true} if work has been completed. */
	protected volatile boolean hasCompletedWork;

	/**
	 * Constructor.
	 *
	 * @param completer the parent {@link CountedCompleter} which awaits this task completion
	 * @param processingTask the real-time transaction processing task
	 * @param registeredQuery the {@link IRegisteredGetAggregatesContinuousQuery} to process
	 * @param continuousQueryEntries the {@link IBitmap} of {@link AggregatesEntry} ids containing
	 *     the aggregates computed by this query that must be accumulated to process the push
	 *     notification
	 */
	public QueryResultsProcessingTask(
			final CountedCompleter<?> completer,
			final SnapshotProcessingTask<E> processingTask,
			final IRegisteredGetAggregatesContinuousQuery registeredQuery,
			final IBitmap continuousQueryEntries) {
		super(completer);
		this.hasCompletedWork = false;
		this.processingTask = processingTask;
		this.registeredQuery = registeredQuery;
		this.continuousQueryEntries = continuousQueryEntries;
	}

	@Override
	protected void computeSafely() {
		final Set<String> accumulatedSharedDeltaMeasures = new HashSet<>();
		final Set<String> accumulatedQueryDeltaMeasures = new HashSet<>();
		final Set<ILocation> accumulatedSharedDeltaLocations = new HashSet<>();
		final Set<ILocation> accumulatedQueryDeltaLocations = new HashSet<>();
		final Map<String, Set<ILocation>> accumulatedDeltaRemovedCandidates = new HashMap<>();

		final Set<String> accumulatedSharedFullRefreshMeasures = new HashSet<>();
		final Set<String> accumulatedQueryFullRefreshMeasures = new HashSet<>();
		final Set<ILocation> accumulatedSharedFullRefreshLocations = new HashSet<>();
		final Set<ILocation> accumulatedQueryFullRefreshLocations = new HashSet<>();

		final boolean contributedResult =
				accumulateResults(
						accumulatedSharedDeltaMeasures,
						accumulatedQueryDeltaMeasures,
						accumulatedSharedDeltaLocations,
						accumulatedQueryDeltaLocations,
						accumulatedDeltaRemovedCandidates,
						accumulatedSharedFullRefreshMeasures,
						accumulatedQueryFullRefreshMeasures,
						accumulatedSharedFullRefreshLocations,
						accumulatedQueryFullRefreshLocations);

		// The cube filter from the snapshot context is used by the statistics and both cell set
		// builds, so everything is retrieved under the same filter.
		final ICubeFilter filter = CubeFilter.getFromContext(this.processingTask.snapshot.getContext());

		if (contributedResult) {
			final ContextNodeStatistics contextNodeStat = this.processingTask.snapshot.getStatistics();
			if (contextNodeStat.isEnabled()) {
				// A failure while computing statistics is logged and otherwise ignored, so the
				// notification is still built and added to the results.
				try {
					computeStatistics(
							accumulatedSharedDeltaMeasures,
							accumulatedQueryDeltaMeasures,
							accumulatedSharedDeltaLocations,
							accumulatedQueryDeltaLocations,
							accumulatedSharedFullRefreshMeasures,
							accumulatedQueryFullRefreshMeasures,
							accumulatedSharedFullRefreshLocations,
							accumulatedQueryFullRefreshLocations,
							filter);
				} catch (final Exception e) {
					LOGGER.log(
							Level.WARNING,
							"An issue happened when computing the real-time update statistics for event "
									+ this.processingTask.event,
							e);
				}
			}

			// The notification is built only when the query has push enabled; the assertion checks
			// this when assertions are on.
			assert this.registeredQuery.getContinuousQuery().isPushEnabled();
			// build the delta cell set
			final ICellSet added =
					buildAddedDeltaCellSet(
							accumulatedSharedDeltaMeasures,
							accumulatedQueryDeltaMeasures,
							accumulatedSharedDeltaLocations,
							accumulatedQueryDeltaLocations,
							filter);

			// Removed cells are derived from the per-measure removal candidates together with the
			// added cell set, so the added set must be built before this line.
			final ICellSet removed = new NegativeCellSet(accumulatedDeltaRemovedCandidates, added);

			final IFullRefreshCellSet refreshed =
					buildFullRefreshCellSet(
							accumulatedSharedFullRefreshMeasures,
							accumulatedQueryFullRefreshMeasures,
							accumulatedSharedFullRefreshLocations,
							accumulatedQueryFullRefreshLocations,
							filter);

			// add the notification request to the list
			this.processingTask.results.add(
					new NotificationTaskCreator<>(
							this.processingTask.pivotVersion,
							this.processingTask.databaseVersion,
							this.registeredQuery,
							this.processingTask.snapshot.getContinuousQueryMonitor(
									this.registeredQuery.getContinuousQuery().getName()),
							this.processingTask.snapshot.getContext(),
							added,
							removed,
							refreshed,
							this.processingTask.event,
							this.processingTask.eventId));
		}

		// This is set only after the notification has been added to the results, so it never
		// reports completion while a result is still missing.
		this.hasCompletedWork = true;
	}

	/**
	 * Builds the {@link ICellSet} containing all the added delta results corresponding to the push
	 * notification of this task's {@link #registeredQuery}.
	 *
	 * @param accumulatedSharedDeltaMeasures the measures to retrieve results for the delta shared by
	 *     all queries
	 * @param accumulatedQueryDeltaMeasures the measures to retrieve results for the delta specific to
	 *     this task's {@link #registeredQuery}
	 * @param accumulatedSharedDeltaLocations the locations to retrieve results for the delta shared
	 *     by all queries
	 * @param accumulatedQueryDeltaLocations the locations to retrieve results for the delta specific
	 *     to this task's {@link #registeredQuery}
	 * @param filter the {@link ICubeFilter} of this push notification
	 * @return the {@link ICellSet} containing all the added delta results corresponding to the push
	 *     notification
	 */
	protected ICellSet buildAddedDeltaCellSet(
			final Set<String> accumulatedSharedDeltaMeasures,
			final Set<String> accumulatedQueryDeltaMeasures,
			final Set<ILocation> accumulatedSharedDeltaLocations,
			final Set<ILocation> accumulatedQueryDeltaLocations,
			final ICubeFilter filter) {
		final IScopedCellSet addedResultCellSet =
				retrieveResultsAndConvertToCellSet(
						accumulatedSharedDeltaMeasures,
						accumulatedQueryDeltaMeasures,
						accumulatedSharedDeltaLocations,
						accumulatedQueryDeltaLocations,
						false,
						filter);

		// Retrieve measures and locations
		final Set<String> allDeltaMeasures = new HashSet<>(accumulatedSharedDeltaMeasures);
		allDeltaMeasures.addAll(accumulatedQueryDeltaMeasures);
		final Set<ILocation> allDeltaLocations = new HashSet<>(accumulatedSharedDeltaLocations);
		allDeltaLocations.addAll(accumulatedQueryDeltaLocations);

		// We keep only the cleansed scope of the delta cellset.
		final Set<ILocation> allDeltaCleansedScopeLocations =
				allDeltaLocations.stream()
						.map(location -> InternalLocationUtil.getCleansedLocation(
								location,
								this.processingTask.pivotVersion.getHierarchicalMapping()))
						.collect(Collectors.toSet());

		// Retrieve a partial cell set with exactly the wanted locations and measures.
		return addedResultCellSet.getPartialCellSet(allDeltaCleansedScopeLocations, allDeltaMeasures);
	}

	/**
	 * Builds the {@link IFullRefreshCellSet} containing all the full refresh results corresponding
	 * to the push notification of this task's {@link #registeredQuery}.
	 *
	 * @param accumulatedSharedFullRefreshMeasures the measures to retrieve full refresh results for
	 *     the impact shared by all queries
	 * @param accumulatedQueryFullRefreshMeasures the measures to retrieve full refresh results for
	 *     the impact specific to this task's {@link #registeredQuery}
	 * @param accumulatedSharedFullRefreshLocations the locations to retrieve full refresh results
	 *     for the impact shared by all queries
	 * @param accumulatedQueryFullRefreshLocations the locations to retrieve full refresh results for
	 *     the impact specific to this task's {@link #registeredQuery}
	 * @param filter the {@link ICubeFilter} of this push notification
	 * @return the {@link IFullRefreshCellSet} full refresh results corresponding to the push
	 *     notification
	 */
	protected IFullRefreshCellSet buildFullRefreshCellSet(
			final Set<String> accumulatedSharedFullRefreshMeasures,
			final Set<String> accumulatedQueryFullRefreshMeasures,
			final Set<ILocation> accumulatedSharedFullRefreshLocations,
			final Set<ILocation> accumulatedQueryFullRefreshLocations,
			final ICubeFilter filter) {
		// The cast holds because passing true to retrieveResultsAndConvertToCellSet makes it
		// construct a FullRefreshCellSet; changing that flag or that branch breaks this cast at
		// runtime.
		final FullRefreshCellSet refreshedResultCellSet =
				(FullRefreshCellSet)
						retrieveResultsAndConvertToCellSet(
								accumulatedSharedFullRefreshMeasures,
								accumulatedQueryFullRefreshMeasures,
								accumulatedSharedFullRefreshLocations,
								accumulatedQueryFullRefreshLocations,
								true,
								filter);

		// Collect measures and locations
		final Set<String> allFullRefreshMeasures = new HashSet<>(accumulatedSharedFullRefreshMeasures);
		allFullRefreshMeasures.addAll(accumulatedQueryFullRefreshMeasures);
		// We keep only the cleansed scope of the full-refresh cellset.
		final Set<ILocation> allFullRefreshCleansedScopeLocations =
				refreshedResultCellSet.getOriginalScopeLocations().stream()
						.map(location -> InternalLocationUtil.getCleansedLocation(
								location,
								this.processingTask.pivotVersion.getHierarchicalMapping()))
						.collect(Collectors.toSet());

		// Retrieve a partial cell set with exactly the wanted locations and measures.
		return refreshedResultCellSet.getPartialCellSet(
				allFullRefreshCleansedScopeLocations, allFullRefreshMeasures);
	}

	/**
	 * Retrieves the results from the shared and query-specific retrievers and converts them to an
	 * {@link ICellSet}.
	 *
	 * @param accumulatedSharedMeasures The measures shared by the queries.
	 * @param accumulatedQueryMeasures The measures belonging to the query.
	 * @param sharedLocations The locations shared by the queries.
	 * @param queryLocations The locations belonging to the query.
	 * @param isFullRefresh whether this should build a {@link IFullRefreshCellSet}
	 * @param filter the cube filter of the context of the query
	 * @return The converted {@link ICellSet}
	 */
	protected IScopedCellSet retrieveResultsAndConvertToCellSet(
			final Set<String> accumulatedSharedMeasures,
			final Set<String> accumulatedQueryMeasures,
			final Set<ILocation> sharedLocations,
			final Set<ILocation> queryLocations,
			final boolean isFullRefresh,
			final ICubeFilter filter) {

		// results for the measures and locations shared by the queries.
		IInternalScopedAggregatesRetrievalResult sharedRetrievalResult = null;
		// results for the measures and locations associated with the query.
		IInternalScopedAggregatesRetrievalResult queryRetrievalResult = null;

		// Retrieve internal results from shared retriever
		if (!accumulatedSharedMeasures.isEmpty() && !sharedLocations.isEmpty()) {
			sharedRetrievalResult =
					this.processingTask.sharedMeasuresRetriever.getResults(
							sharedLocations, filter, accumulatedSharedMeasures);
		}

		// Retrieve internal results from corresponding query retriever
		if (!accumulatedQueryMeasures.isEmpty() && !queryLocations.isEmpty()) {
			// This assumes the processing task has a retriever registered for this query whenever
			// query-specific measures and locations exist.
			queryRetrievalResult =
					this.processingTask.querySpecificRetrievers
							.get(this.registeredQuery)
							.getResults(queryLocations, filter, accumulatedQueryMeasures);
		}

		final IScopedCellSet resultCellSet;
		if (isFullRefresh) {
			final Set<String> allMeasures = new HashSet<>(accumulatedSharedMeasures);
			allMeasures.addAll(accumulatedQueryMeasures);
			final Set<ILocation> allLocations = new HashSet<>(sharedLocations);
			allLocations.addAll(queryLocations);
			// A full refresh cell set records the union of all requested locations and measures as
			// its original scope, and buildFullRefreshCellSet later reads that scope back.
			resultCellSet = new FullRefreshCellSet(allLocations, allMeasures);
		} else {
			resultCellSet = new ScopedCellSet();
		}

		// Both retrievers' internal results are copied into the same cell set, shared results
		// first and then query-specific ones.
		final IInternalScopedAggregatesRetrievalResult.IForEachInternalResultProcedure copyInCellSetProcedure =
				result -> result.copyInCellSet(resultCellSet);

		// Copy in the cell set all returned locations by internal results
		if (sharedRetrievalResult != null) {
			sharedRetrievalResult.forEachInternalResult(copyInCellSetProcedure);
		}
		if (queryRetrievalResult != null) {
			queryRetrievalResult.forEachInternalResult(copyInCellSetProcedure);
		}
		return resultCellSet;
	}

	/**
	 * Computes the duration of the result retrieval and records it in the continuous query
	 * monitor.
	 *
	 * @param accumulatedSharedDeltaMeasures The shared delta measure names to retrieve.
	 * @param accumulatedQueryDeltaMeasures The query-specific delta measure names to retrieve.
	 * @param accumulatedSharedDeltaLocations The shared locations to retrieve.
	 * @param accumulatedQueryDeltaLocations The query-specific locations to retrieve.
	 * @param accumulatedSharedFullRefreshMeasures The shared full refresh measure names to
	 *     retrieve.
	 * @param accumulatedQueryFullRefreshMeasures The query-specific full refresh measure names to
	 *     retrieve.
	 * @param accumulatedSharedFullRefreshLocations The shared full refresh locations to retrieve.
	 * @param accumulatedQueryFullRefreshLocations The query-specific full refresh locations to
	 *     retrieve.
	 * @param filter the cube filter of the context of the query
	 */
	protected void computeStatistics(
			final Set<String> accumulatedSharedDeltaMeasures,
			final Set<String> accumulatedQueryDeltaMeasures,
			final Set<ILocation> accumulatedSharedDeltaLocations,
			final Set<ILocation> accumulatedQueryDeltaLocations,
			final Set<String> accumulatedSharedFullRefreshMeasures,
			final Set<String> accumulatedQueryFullRefreshMeasures,
			final Set<ILocation> accumulatedSharedFullRefreshLocations,
			final Set<ILocation> accumulatedQueryFullRefreshLocations,
			final ICubeFilter filter) {

		// All four groups add into this one set, so a retrieval shared by the delta and full
		// refresh groups is counted only once when timing.
		final Set<IAggregatesRetrieval> retrievals = new HashSet<>();

		// Collect retrievals from shared retriever
		if (!accumulatedSharedDeltaMeasures.isEmpty() && !accumulatedSharedDeltaLocations.isEmpty()) {
			this.processingTask.sharedMeasuresRetriever.getRetrievals(
					accumulatedSharedDeltaLocations, filter, accumulatedSharedDeltaMeasures, retrievals);
		}

		// Collect retrievals from corresponding query retriever
		if (!accumulatedQueryDeltaMeasures.isEmpty() && !accumulatedQueryDeltaLocations.isEmpty()) {
			this.processingTask.querySpecificRetrievers
					.get(this.registeredQuery)
					.getRetrievals(
							accumulatedQueryDeltaLocations, filter, accumulatedQueryDeltaMeasures, retrievals);
		}

		// Collect full refresh retrievals from shared retriever
		if (!accumulatedSharedFullRefreshMeasures.isEmpty()
				&& !accumulatedSharedFullRefreshLocations.isEmpty()) {
			this.processingTask.sharedMeasuresRetriever.getRetrievals(
					accumulatedSharedFullRefreshLocations,
					filter,
					accumulatedSharedFullRefreshMeasures,
					retrievals);
		}

		// Collect full refresh retrievals from corresponding query retriever
		if (!accumulatedQueryFullRefreshMeasures.isEmpty()
				&& !accumulatedQueryFullRefreshLocations.isEmpty()) {
			this.processingTask.querySpecificRetrievers
					.get(this.registeredQuery)
					.getRetrievals(
							accumulatedQueryFullRefreshLocations,
							filter,
							accumulatedQueryFullRefreshMeasures,
							retrievals);
		}

		final ContinuousQueryNodeMonitor continuousQueryMonitor =
				this.processingTask.snapshot.getContinuousQueryMonitor(
						this.registeredQuery.getContinuousQuery().getName());

		final Set<IAggregatesRetrieval> contributingRetrievals = new HashSet<>();

		// Each retrieval is added together with its contributing children, so the duration covers
		// the whole retrieval tree; the set collapses a retrieval reached through several parents
		// into one entry.
		for (final IAggregatesRetrieval retr : retrievals) {
			contributingRetrievals.add(retr);
			contributingRetrievals.addAll(retr.getContributingChildren());
		}

		// done with the results accumulated in the first stage
		retrievals.clear();

		// these 2 serve the purpose of accumulating the earliest begin point
		// and the latest end point of every single retrieval as the results
		// from the various children are considered
		long aggregationBeginTime = Long.MAX_VALUE;
		long aggregationEndTime = Long.MIN_VALUE;

		for (final IAggregatesRetrieval retr : contributingRetrievals) {
			final long beginTime = retr.getStartTime();
			final long endTime = beginTime + retr.getElapsedTime();

			// update the real-time processing begin and end points
			aggregationBeginTime = Math.min(aggregationBeginTime, beginTime);
			aggregationEndTime = Math.max(aggregationEndTime, endTime);
		}

		// With no contributing retrievals the begin time stays at Long.MAX_VALUE and the end time
		// at Long.MIN_VALUE, so the subtraction would overflow; the guard records 0 instead. For
		// example, retrievals running from 100 to 150 and from 120 to 200 give a duration of 200 -
		// 100 = 100.
		final long duration = (aggregationBeginTime < aggregationEndTime)
				? (aggregationEndTime - aggregationBeginTime)
				: 0L;

		if (continuousQueryMonitor != null) {
			continuousQueryMonitor.recordQueryEvaluationDuration(
					this.processingTask.event, duration);
		}

		contributingRetrievals.clear();
	}

	/**
	 * Accumulate the results in the 9 passed {@link Set Sets} & {@link Map}, according to
	 * {@link #continuousQueryEntries}.
	 *
	 * @param accumulatedSharedDeltaMeasures the measures that will retrieve results for the delta
	 *     shared by all queries
	 * @param accumulatedQueryDeltaMeasures the measures that will retrieve results for the delta
	 *     specific to the query of this task.
	 * @param accumulatedSharedDeltaLocations the locations that will retrieve results for the delta
	 *     shared by all queries
	 * @param accumulatedQueryDeltaLocations the locations that will retrieve results for the delta
	 *     specific to the query of this task.
	 * @param accumulatedDeltaRemovedCandidates the candidates to removal, per measure name
	 * @param accumulatedSharedFullRefreshMeasures the measures that will retrieve full refresh
	 *     results for the impact shared by all queries
	 * @param accumulatedQueryFullRefreshMeasures the measures that will retrieve results for the full
	 *     refresh specific to the query of this task.
	 * @param accumulatedSharedFullRefreshLocations the locations that will retrieve full refresh
	 *     results for the impact shared by all queries
	 * @param accumulatedQueryFullRefreshLocations the locations that will retrieve full refresh
	 *     results for the impact specific to the query of this task.
	 *
	 * @return {@code true} if the accumulated results contain some refresh to be done (either full
	 *     refresh or normal).
	 */
	protected boolean accumulateResults(
			final Set<String> accumulatedSharedDeltaMeasures,
			final Set<String> accumulatedQueryDeltaMeasures,
			final Set<ILocation> accumulatedSharedDeltaLocations,
			final Set<ILocation> accumulatedQueryDeltaLocations,
			final Map<String, Set<ILocation>> accumulatedDeltaRemovedCandidates,
			final Set<String> accumulatedSharedFullRefreshMeasures,
			final Set<String> accumulatedQueryFullRefreshMeasures,
			final Set<ILocation> accumulatedSharedFullRefreshLocations,
			final Set<ILocation> accumulatedQueryFullRefreshLocations) {

		this.continuousQueryEntries.forEachBit(
				row -> {
					// get the impact & its entry
					final AggregatesEntry entry = this.processingTask.snapshot.getEntry(row);
					final IImpact impact = this.processingTask.entry2Impact.get(row);

					// don't push useless results
					if (impact != null && impact != Impact.EMPTY_IMPACT) {
						// Add measures and locations to the list of measures and
						// locations to retrieve. If it is associated with the query, the
						// measures/locations will be associated to this query. Otherwise,
						// they must be shared amongst all queries.
						final IRegisteredGetAggregatesContinuousQuery entryRegisteredQuery =
								entry.getRegisteredContinuousQuery();
						final String measure = entry.getMeasure();

						if (impact.isFullRefresh()) {
							// accumulate full refresh
							if (entryRegisteredQuery == null) {
								accumulatedSharedFullRefreshMeasures.add(measure);
								accumulatedSharedFullRefreshLocations.add(impact.getOriginalLocation());
							} else {
								accumulatedQueryFullRefreshMeasures.add(measure);
								accumulatedQueryFullRefreshLocations.add(impact.getOriginalLocation());
							}
						} else {
							// accumulate deltas
							if (entryRegisteredQuery == null) {
								accumulatedSharedDeltaMeasures.add(measure);
							} else {
								accumulatedQueryDeltaMeasures.add(measure);
							}

							// A delta impact may carry no location set; its measure is still
							// recorded above, so the result can contain measures without
							// locations.
							final Set<ILocation> impacts = impact.getImpact();
							if (impacts != null) {
								if (entryRegisteredQuery == null) {
									accumulatedSharedDeltaLocations.addAll(impacts);
								} else {
									accumulatedQueryDeltaLocations.addAll(impacts);
								}
							}
							if (impact.getRemovedPointCandidates() != null) {
								final Set<ILocation> candidates =
										accumulatedDeltaRemovedCandidates.computeIfAbsent(
												measure, __ -> new HashSet<>());
								candidates.addAll(impact.getRemovedPointCandidates());
							}
						}
					}
					// Returning true keeps the bitmap iteration going over every entry id.
					return true;
				});
		// The result is true when any measure or location set is non-empty. Removal candidates
		// alone do not make it true, so an event that only removes points produces no
		// notification.
		return !accumulatedSharedDeltaMeasures.isEmpty()
				|| !accumulatedSharedDeltaLocations.isEmpty()
				|| !accumulatedQueryDeltaMeasures.isEmpty()
				|| !accumulatedQueryDeltaLocations.isEmpty()
				|| !accumulatedSharedFullRefreshMeasures.isEmpty()
				|| !accumulatedSharedFullRefreshLocations.isEmpty()
				|| !accumulatedQueryFullRefreshMeasures.isEmpty()
				|| !accumulatedQueryFullRefreshLocations.isEmpty();
	}

	@Override
	public boolean hasCompletedWork() {
		// Work also counts as complete once the task is done, which also covers the case where it
		// finished without setting the flag.
		return isDone() || this.hasCompletedWork;
	}
}
