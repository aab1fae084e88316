package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.private_.query.impl.ContinuousQueryUpdateWithBranches;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryStatistics;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithBranches;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableRecursiveAction;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinTask;

/** Group of tasks to update listeners of all provided queries regarding the event. */
public class NotificationGroupTaskCreator<E> extends ANotificationTaskCreator {

  /** The aggregate query. */
  protected final IMultiGetAggregatesNotificationContinuousQuery continuousQuery;

  /** The row ids added to the query results. */
  protected final int[] added;

  /** The row ids removed from the query results. */
  protected final int[] removed;

  /** The triggering event. */
  protected final E event;

  /** The event id. */
  protected final long eventId;

  /** The heads for each branch. */
  protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

  protected final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor;

  /**
   * Constructor.
   *
   * @param pivot The pivot version from which the task will compute the affected aggregates
   * @param database The database version from which the task will compute the affected aggregates
   * @param heads The heads for each branch
   * @param query The multiple-aggregates-notification continuous query
   * @param multiQueryMonitor The multiple-aggregates-notification continuous query monitor
   * @param contextSnapshot The context to set during the publication of updates on query results
   * @param added The row ids added to the query results
   * @param removed The row ids removed from the query results
   * @param event The triggering event
   * @param eventId The event id
   */
  public NotificationGroupTaskCreator(
      final IActivePivotVersion pivot,
      final IDatabaseVersion database,
      final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
      final IMultiGetAggregatesNotificationContinuousQuery query,
      final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor,
      IContextSnapshot contextSnapshot,
      final int[] added,
      final int[] removed,
      final E event,
      final long eventId) {
    super(pivot, database, contextSnapshot);
    this.heads = heads;
    this.continuousQuery = query;
    this.multiQueryMonitor = multiQueryMonitor;
    this.added = added;
    this.removed = removed;
    this.event = event;
    this.eventId = eventId;
  }

  @Override
  public List<ForkJoinTask<Void>> createNotificationTasks() {
    // No listeners means no tasks; each listener otherwise gets its own task so they can be
    // notified in parallel.
    if (continuousQuery.getListeners() != null) {
      // One task per listener to update.
      final List<ForkJoinTask<Void>> tasks = new ArrayList<>();
      for (final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener :
          continuousQuery.getListeners()) {
        // All tasks share the creator's version, heads, event and row id arrays; the arrays are
        // not copied per task.
        tasks.add(new MultiGetAggregatesNotificationContinuousQueryNotificationTask(listener, multiQueryMonitor));
      }
      return tasks;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * {@link CancellableRecursiveAction} which will notify the provided listener of the update. Being
   * a {@link CancellableRecursiveAction} allows its isCancelled and cancel to be used without
   * having to call {@link ForkJoinTask#join()}.
   */
  protected class MultiGetAggregatesNotificationContinuousQueryNotificationTask
      extends CancellableRecursiveAction {

    private static final long serialVersionUID = 1L;

    private final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>
        listener;

    protected final MultiGetAggregatesNotificationContinuousQueryMonitor continuousQueryMonitor;

    protected MultiGetAggregatesNotificationContinuousQueryNotificationTask(
        final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener,
        final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor) {
      super();

      this.listener = listener;
      this.continuousQueryMonitor = multiQueryMonitor;
    }

    @Override
    protected void compute() {
      final long startTime = System.nanoTime();
      // The context snapshot is set for the listener call and restored in finally, even when the
      // listener throws.
      final var previousContext = ensureContext();
      try {
        // Each task builds its own update object, so listeners do not share one update instance.
        final IContinuousQueryUpdateWithBranches<int[]> update =
            new ContinuousQueryUpdateWithBranches<>(
                pivot,
                database,
                heads,
                continuousQuery,
                event,
                eventId,
                added,
                removed,
                null);
        listener.viewUpdated(update);
      } finally {
        restoreContext(previousContext);
        // The publication duration is recorded even when the listener throws, and only if a
        // monitor exists and its statistics are enabled.
        if (continuousQueryMonitor != null) {
          final MultiGetAggregatesNotificationContinuousQueryStatistics statistics =
              continuousQueryMonitor.getStatistics();
          if (statistics.isEnabled()) {
            statistics.recordUpdatePublicationDuration(event, System.nanoTime() - startTime);
          }
        }
      }
    }

    public MultiGetAggregatesNotificationContinuousQueryMonitor getMultiQueryMonitor() {
      return continuousQueryMonitor;
    }
  }
}
