package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.private_.query.impl.VersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeStatistics;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableRecursiveAction;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * {@link ANotificationTaskCreator} implementation that creates {@link ForkJoinTask}s
 * for any {@link IGetAggregatesContinuousQuery}.
 *
 * @param <E> stream event type
 */
public class NotificationTaskCreator<E> extends ANotificationTaskCreator {

	/** The {@link IRegisteredGetAggregatesContinuousQuery} to process the event for. */
	protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;

	/**
	 * {@link ICellSet} of added facts.
	 *
	 * @see #refreshed for the cell set of the updated entries.
	 * @see #removed for the cell set of the deleted entries.
	 */
	protected final ICellSet added;
	/**
	 * {@link ICellSet} of removed facts.
	 *
	 * @see #refreshed for the cell set of the updated entries.
	 * @see #added for the cell set of the added entries.
	 */
	protected final ICellSet removed;
	/**
	 * {@link ICellSet} of refreshed entries.
	 *
	 * @see #added for the cell set of the added entries.
	 * @see #removed for the cell set of the deleted entries.
	 */
	protected final ICellSet refreshed;
	/** The event to process. */
	protected final E event;

	/**
	 * The identifier of the event sent to the stream.
	 */
	protected final long eventId;

	/** The monitor recording the publication statistics. */
	protected final ContinuousQueryNodeMonitor continuousQueryNodeMonitor;

	/**
	 * Builds a notification task creator for any {@link IGetAggregatesContinuousQuery}.
	 * @param pivot The pivot the event was triggered by
	 * @param database The {@link IDatabaseVersion database version} associated to the pivot version
	 * @param registeredQuery the {@link IRegisteredGetAggregatesContinuousQuery}
	 * @param nodeMonitor the continuous query monitor
	 * @param contextSnapshot the {@link IContextSnapshot context} set for a task creation
	 * @param added {@link ICellSet} of facts added
	 * @param removed {@link ICellSet} of facts removed
	 * @param refreshed {@link ICellSet} of facts refreshed
	 * @param event the event leading to such an update
	 * @param eventId identifier of the event sent
	 */
	public NotificationTaskCreator(
			IActivePivotVersion pivot,
			IDatabaseVersion database,
			IRegisteredGetAggregatesContinuousQuery registeredQuery,
			ContinuousQueryNodeMonitor nodeMonitor,
			IContextSnapshot contextSnapshot,
			ICellSet added,
			ICellSet removed,
			ICellSet refreshed,
			E event,
			long eventId) {
		// The creator only stores what it is given, so every task built from it shares the same
		// three cell sets, event and event id.
		super(pivot, database, contextSnapshot);
		this.registeredQuery = registeredQuery;
		this.continuousQueryNodeMonitor = nodeMonitor;
		this.added = added;
		this.removed = removed;
		this.refreshed = refreshed;
		this.event = event;
		this.eventId = eventId;
	}

	@Override
	public List<ForkJoinTask<Void>> createNotificationTasks() {
		// Listeners are read from the continuous query each time tasks are created, so a listener
		// added after this creator was built is still notified.
		final IGetAggregatesContinuousQuery cQuery = this.registeredQuery.getContinuousQuery();

		// A null listener collection yields no tasks instead of failing; getListeners is called
		// again below, so both calls must agree.
		if (cQuery.getListeners() != null) {
			final List<ForkJoinTask<Void>> tasks = new ArrayList<>();

			for (final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener : cQuery.getListeners()) {
				// One task per listener, so a slow or failing listener does not hold back the
				// others; all tasks share this creator's monitor.
				tasks.add(new GetAggregatesContinuousQueryNotificationTask(listener, this.continuousQueryNodeMonitor));
			}
			return tasks;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * {@link ForkJoinTask} that notifies an {@link IGetAggregatesContinuousQuery} listener.
	 */
	protected class GetAggregatesContinuousQueryNotificationTask extends CancellableRecursiveAction {

		/** Serialization version */
		private static final long serialVersionUID = 1L;

		/** The listener to notify. */
		private final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener;
		/** @see #getContinuousQueryMonitor() */
		protected final ContinuousQueryNodeMonitor continuousQueryMonitor;

		private GetAggregatesContinuousQueryNotificationTask(
				final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener,
				final ContinuousQueryNodeMonitor nodeMonitor) {
			this.listener = listener;
			this.continuousQueryMonitor = nodeMonitor;
		}

		@Override
		protected void compute() {
			// The timing starts before the context switch so the recorded duration covers context
			// handling as well as the listener call.
			final long startTime = System.nanoTime();
			// The caller's context is kept so it can be put back in the finally block, even if the
			// listener throws.
			final IContextSnapshot previousContext = ensureContext();
			try {
				// The monitor is dereferenced here without a null check, while the finally block
				// does check it for null.
				final IVersionedContinuousQueryUpdate<ICellSet>  update = new VersionedContinuousQueryUpdate<>(
						pivot,
						database,
						this.continuousQueryMonitor.getQuery(),
						event,
						eventId,
						added,
						removed,
						refreshed);
				// An exception from the listener propagates out of compute once the finally block
				// has run.
				listener.viewUpdated(update);
			} finally {
				// The context is restored before statistics are recorded, so the recording runs
				// under the caller's own context.
				restoreContext(previousContext);

				if (this.continuousQueryMonitor != null) {
					final ContinuousQueryNodeStatistics statistics = this.continuousQueryMonitor.getStatistics();

					// Publication time is recorded only when statistics are enabled, and also when
					// the listener threw.
					if (statistics.isEnabled()) {
						statistics.recordUpdatePublication(System.nanoTime() - startTime);
					}
				}
			}
		}

		/**
		 * @return the continuous query monitor.
		 */
		protected ContinuousQueryNodeMonitor getContinuousQueryMonitor() {
			return this.continuousQueryMonitor;
		}
	}


}
