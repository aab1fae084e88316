package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.private_.impl.ContextualCancellableCompleterBoundedAction;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.HandlerNodeMonitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class computing the impacts inflicted by an event on the corresponding queries registered to a stream.
 *
 * <p>The computation of all impacts inflicted by an event is done through parallel tasks. Each task corresponds to the computation
 * of the impact on the view corresponding to a single location registered to the same stream.
 *
 * @param <EventT> The type of event for which the impact computation is done.
 */
public class ImpactComputationTask<EventT> {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = MessagesQueries.getLogger(ImpactComputationTask.class);

	/**
	 * Handler of the stream for which the event is sent
	 */
	protected final IAggregatesContinuousHandler<EventT> handler;
	/**
	 * The event containing the information on a change inflicted on the underlying store.
	 */
	protected final EventT event;
	/**
	 * An array containing the locations of all views registered to the stream for which the associated event is sent.
	 */
	protected final ILocation[] locations;
	/**
	 * A {@link ConcurrentHashMap} linking each view location of the {@link #locations} array
	 * to the impact inflicted by the current event on that view.
	 */
	protected final Map<ILocation, IImpact> result = new ConcurrentHashMap<>();
	/**
	 * The threshold time in seconds above which a {@link java.util.logging.Level#WARNING} will be logged with the
	 * time spent to compute the impacts of an event on the queries corresponding to this stream.
	 */
	protected final int logThreshold;
	/**
	 * The {@link ContextNode.Snapshot} snapshot in which the event was registered.
	 */
	protected final ContextNode<EventT>.Snapshot snapshot;

	/**
	 * Monitor of the {@link IAggregatesContinuousHandler handler} linked to the current task.
	 */
	protected final HandlerNodeMonitor handlerMonitor;

	/**
	 * Starts the process of computing the impacts inflicted by an event on all the views associated to the
	 * {@code locations} in a specific {@link ContextNode.Snapshot} {@code snapshot}.
	 *
	 * @param parent
	 * 		a {@link java.util.concurrent.CountedCompleter CountedCompleter} for this task
	 * @param logThresholdSeconds
	 * 		The threshold time in seconds above which a {@link java.util.logging.Level#WARNING WARNING}
	 * 		will be logged with the time spent to compute the impacts of an event
	 * 		on the queries corresponding to this stream.
	 * @param snapshot
	 * 		The {@link ContextNode.Snapshot snapshot} of the {@link ContextNode context node}
	 * 		linked to the stream of this handler
	 * @param version
	 * 		the active pivot version associated to the handler's stream.
	 * @param locations
	 * 		Locations of the registered queries, for which we want to compute the impact
	 * @param handler
	 * 		Handler for which the impacts should be computed for the list of {@code locations}
	 * @param event
	 * 		An instance of the {@code EventT} class, containing the information of a single change made to the store.
	 * @param <EventT>
	 * 		The type of event for which the impact computation is done.
	 * @return  an instance of the {@code ImpactComputationTask} class, containing the information of the impacts computed for the queries
	 * 		associated to the given {@code locations}
	 */
	public static <EventT> ImpactComputationTask<EventT> computeImpactsAsync(
			final CountedCompleter<?> parent,
			final int logThresholdSeconds,
			final ContextNode<EventT>.Snapshot snapshot,
			final IActivePivotVersion version,
			final Set<ILocation> locations,
			final IAggregatesContinuousHandler<EventT> handler,
			final EventT event
	) {
		// Converted to an array so that Action can index one location per subtask.
		final ILocation[] locationsArray = locations.toArray(new ILocation[] {});
		final ImpactComputationTask<EventT> task = new ImpactComputationTask<>(logThresholdSeconds, snapshot, locationsArray, handler, event);
		task.executeAsync(parent, version.getContext());
		return task;
	}

	/**
	 * Constructor of the class.
	 *
	 * @param logThresholdSeconds
	 * 		The threshold time in {@link java.util.concurrent.TimeUnit#SECONDS seconds} above which a {@link java.util.logging.Level#WARNING WARNING}
	 * 		will be logged with the time spent to compute the impacts of the queries corresponding to this stream.
	 * @param snapshot
	 * 		The {@link ContextNode.Snapshot snapshot} of the {@link ContextNode context node}
	 * 		linked to the stream of this handler
	 * @param locations
	 * 		Locations of the registered queries, for which we want to compute the impact
	 * @param handler
	 * 		Handler for which the impacts should be computed for the list of {@code locations}
	 * @param event
	 * 		An instance of the {@code EventT} class, containing the information of a single change made to the store.
	 */
	public ImpactComputationTask(
			final int logThresholdSeconds,
			final ContextNode<EventT>.Snapshot snapshot,
			final ILocation[] locations,
			final IAggregatesContinuousHandler<EventT> handler,
			final EventT event) {
		super();
		this.locations = locations;
		this.handler = handler;
		this.event = event;
		this.logThreshold = logThresholdSeconds;
		this.snapshot = snapshot;
		// The monitor is resolved once from the snapshot at construction time.
		this.handlerMonitor = snapshot.getHandlerMonitor(handler.getInfo());
	}

	/**
	 * Executes in the current thread the impact computing task, with one sub-task per location.
	 *
	 * @param parent
	 * 		a {@link java.util.concurrent.CountedCompleter CountedCompleter} for the parent task
	 * @param context
	 * 		The {@link IContext context} to propagate to children
	 */
	public void executeAsync(final CountedCompleter<?> parent, final IContext context) {
		final ContextualCancellableCompleterBoundedAction action = new ContextualCancellableCompleterBoundedAction(
				parent,
				context,
				this.new Action());
		// The action is registered as a child before compute() runs, so the parent waits for all
		// the per-location subtasks to complete.
		CancellableCountedCompleterWithChildren.addChild(parent, action);
		// Runs in the calling thread, despite the method name. The per-location work is
		// asynchronous only through each handler's future.
		action.compute();
	}

	/**
	 * Returns the resulting hash-map <location of the query, impact computed> of this task.
	 *
	 * @return the resulting hash-map <location of the query, impact computed> of this task.
	 */
	public  Map<ILocation, IImpact> getResult() {
		return this.result;
	}

	/**
	 * Returns the information for the handler for which the task has been executed.
	 *
	 * @return the information for the handler for which the task has been executed.
	 */
	public IAggregatesContinuousHandlerInfo getHandlerInfo() {
		return this.handler.getInfo();
	}

	/**
	 * Executes in the current thread the task of computing the impact of an event
	 * on the query corresponding to a single query location.
	 *
	 * @param parent
	 * 		The parent completer of the computation
	 * @param location
	 * 		Location of the query for which we want to compute the current event's impact
	 * @throws Exception
	 * 		if the computation throws an exception.
	 */
	protected void execute(final ContextualCancellableCountedCompleter<?> parent, final ILocation location) throws Exception {
		final SingleLocationImpactComputation task = new SingleLocationImpactComputation(parent, location, this.result);
		// Registered as a child first, so completion of the parent depends on this location's
		// computation.
		CancellableCountedCompleterWithChildren.addChild(parent, task);
		task.compute();
	}

	/**
	 * Returns the list of get aggregates continuous queries registered in the stream of given {@code snapshot} and whose location
	 * is {@code location}.
	 *
	 * @param location
	 * 		Location of the views for which the continuous query should be retrieved
	 * @return the list of the get aggregates continuous queries registered in the stream of given {@code snapshot} and whose location
	 * is {@code location}.
	 */
	protected Collection<IGetAggregatesContinuousQuery> getGAQ(final ILocation location) {
		// A null snapshot returns null, not an empty list, and callers must tell the two apart.
		if (this.snapshot == null) {
			return null;
		}

		final List<IGetAggregatesContinuousQuery> associatedQueries = new ArrayList<>();

		for (final IRegisteredGetAggregatesContinuousQuery q : this.snapshot.getQueriesIndexation().keySet()) {
			// Check query for this location
			final IGetAggregatesQuery gaq = q.getContinuousQuery().getUnderlyingQuery();
			for(final ILocation qLoc: gaq.getLocations()) {
				// A query matches if any of its locations equals the given one, and it is added at
				// most once.
				if(qLoc.equals(location)) {
					associatedQueries.add(q.getContinuousQuery());
					break;
				}
			}
		}
		return associatedQueries;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ "{handler=" + this.handler.getStreamKey()
				+ ", locations=[" + this.locations[0] + ", ... (" + (this.locations.length - 1) + " more)}";
	}

	/**
	 * Class computing the impact of an event on the view corresponding to a single query from the list of queries
	 * that are registered to the same stream.
	 */
	public class SingleLocationImpactComputation extends ContextualCancellableCountedCompleter<Void> {

		/**
		 * Default serial version UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Location of the current continuous query to be notified
		 */
		protected final ILocation location;
		/**
		 * A {@link ConcurrentHashMap} linking the location of the current continuous query
		 * to its own impact computed
		 * by the current impact computation task.
		 */
		protected final Map<ILocation, IImpact> result;

		/**
		 * {@link Future Future result} of the process of computing the impact
		 */
		protected Future<IImpact> futureImpact;

		/**
		 * The time at which the computation of the impact for {@link #location} started
		 */
		protected long startTime;

		/**
		 * Constructor of the class.
		 *
		 * @param completer
		 * 		The parent completer of this computation
		 * @param location
			 *        Location of the current continuous query to be notified
		 * @param result
			 *        A {@link ConcurrentHashMap} linking the location of the current continuous query
			 * 		to its own impact computed
			 * 		by the current impact computation task.
		 */
		public SingleLocationImpactComputation(
				final ContextualCancellableCountedCompleter<?> completer,
				final ILocation location,
				final Map<ILocation, IImpact> result) {
			super(completer);
			this.location = location;
			this.result = result;
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.startTime = System.nanoTime();

			// The handler gets this completer, so onRegularCompletion runs only after the impact
			// future has been produced.
			this.futureImpact = ImpactComputationTask.this.handler.computeImpactAsync(this, this.location, ImpactComputationTask.this.event);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			// Reading the result here does not block for long, because this runs after completion.
			IImpact impact = this.futureImpact.get();
			// A null impact, or one that is not a full refresh and has neither impacted locations nor
			// removed point candidates, is normalized to the shared EMPTY_IMPACT, so the result map never holds null.
			if (impact == null || !impact.isFullRefresh() && (impact.getImpact() == null || impact.getImpact().isEmpty())
							   && (impact.getRemovedPointCandidates() == null || impact.getRemovedPointCandidates().isEmpty())) {
				impact = Impact.EMPTY_IMPACT;
			}
			// Validation happens before the result is stored, so an invalid impact never reaches
			// the result map.
			checkRemovedLocationCandidates(impact);
			this.result.put(this.location, impact);

			final long duration = System.nanoTime() - this.startTime;

			// Push the updated query execution time
            final HandlerNodeMonitor snapshotHandlerMonitor =
                    ImpactComputationTask.this.snapshot.getHandlerMonitor(ImpactComputationTask.this.getHandlerInfo());
			if (null != snapshotHandlerMonitor
					&& snapshotHandlerMonitor.getStatistics().isEnabled()) {
				snapshotHandlerMonitor.recordEntryComputeImpactsTime(ImpactComputationTask.this.event, this.location,
						duration);
			}

			logImpactComputationIfNeeded(impact, duration);
		}

		/**
		 * Throws an exception if the handler has produced a range removed candidate with wildcards.
		 */
		private void checkRemovedLocationCandidates(final IImpact impact) {
			final Set<ILocation> removedPointCandidates = impact.getRemovedPointCandidates();
			// Ranges with wildcards are rejected. Points, and ranges without wildcards, are
			// accepted.
			if (removedPointCandidates != null && removedPointCandidates
					.stream()
					.anyMatch(candidate -> candidate.isRange() && LocationUtil.hasWildcard(candidate))) {
				throw new IxdaRoRuntimeException("The handler " + ImpactComputationTask.this.handler.getType()
						+ " has produced a range removedCandidate with wildcards. Only point locations and range locations without wildcards are allowed.\n"
						+ "Produced location: " + this.location);
			}
		}

		/**
		 * Logs if needed a suspiciously slow impact computation at 'WARNING' level or in
		 * normal computation at 'FINER' level.
		 *
		 * @param impact
		 * 		The computed impact
		 * @param duration
		 * 		The duration of the computation in nanoseconds.
		 */
		protected void logImpactComputationIfNeeded(final IImpact impact, final long duration) {
			// A non-positive threshold turns off the slow warning. Durations are truncated to
			// whole seconds, so 2.9 s with a threshold of 3 is not reported as slow.
			if (LOGGER.isLoggable(Level.WARNING) && ImpactComputationTask.this.logThreshold > 0
					&& TimeUnit.NANOSECONDS.toSeconds(duration) >= ImpactComputationTask.this.logThreshold) {
				LOGGER.warning("Suspiciously slow. " + generateImpactComputationLogMessage(impact, duration));
			} else if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer(generateImpactComputationLogMessage(impact, duration));
			}
		}

		/**
		 * Generates the log message for the logs when the impact of an event was computed.
		 *
		 * @param impact
		 * 		The computed impact
		 * @param duration
		 * 		The duration of the computation in nanoSeconds.
		 * @return The log message for the logs when the impact of an event was computed.
		 */
		protected String generateImpactComputationLogMessage(final IImpact impact, final long duration) {
			StringBuilder sb = new StringBuilder();
			boolean fullRefresh = impact.isFullRefresh();
			sb.append("The computation of the impact at location ")
					.append(this.location)
					.append(fullRefresh ? " was cancelled after " : " took ")
					.append(TimeUnit.NANOSECONDS.toMillis(duration))
					.append("ms.");
			sb.append(System.lineSeparator()).append("\t");
			if (fullRefresh) {
				sb.append("A full new view will be recomputed for this location.");
			} else {
				final Set<ILocation> impactedLocs = impact.getImpact();
				final Set<ILocation> removedPoints = impact.getRemovedPointCandidates();
				sb.append(impactedLocs != null? impactedLocs.size(): 0)
						.append(" point locations are impacted, ")
						.append(removedPoints != null? removedPoints.size(): 0)
						.append(" point locations will be removed.");
			}
			sb.append(System.lineSeparator()).append("\t")
					.append("Associated stream: ")
					.append(ImpactComputationTask.this.handler.getStreamKey())
					.append(", associated event: ")
					.append(ImpactComputationTask.this.event);

			return sb.toString();
		}

	}

	protected class Action extends ContextualCancellableCompleterBoundedAction.CompletableBoundedAction {

		/**
		 * Constructor
		 */
		public Action() {
			// The bounded action is given one location per step, so each location gets its own
			// subtask, as the assertion in execute requires.
			super(ImpactComputationTask.this.locations.length, 1);
		}

		@Override
		public void execute(final ContextualCancellableCountedCompleter<?> completer, final int from, final int to) throws Exception {
			assert (to - from == 1) : "Each location should have its own task";

			ImpactComputationTask.this.execute(
					completer,
					ImpactComputationTask.this.locations[from]
			);
		}

	}

}
