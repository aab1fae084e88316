package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.NotificationTaskCreator;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.StreamNodeStatistics;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;

/**
 * This framework is responsible for aggregating and combining all of the <i>notification tasks</i>
 * created by {@link SnapshotProcessingTask} and its children.<br>
 * The aggregation is under the <i>countedCompleter</i> framework and is built as follows :<br>
 * 1. a {@link SnapshotProcessingTask} is responsible for creating all of the tasks that computes a
 * {@link NotificationTaskCreator} for one given {@link ContextNode.Snapshot snapshot} of one {@link
 * StreamEventProcessingQuery}<br>
 * 2. These {@link NotificationTaskCreator notification tasks} are processed asynchronously and are
 * accumulated thanks to the {@link #notificationTasksFuture}<br>
 * 3. This notification tasks can be then retrieved from the result of this task
 *
 * @param <E> - the stream event type
 */
public class NotificationTaskFuture<E>
    extends CancellableCountedCompleterWithChildren<List<NotificationTaskCreator<E>>> {

  /** serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** The attached query being processed. */
  protected final StreamEventProcessingQuery.StreamEventProcessingAttachedQuery<E> attachedQuery;

  /** Notification tasks created for each query. */
  protected ConcurrentLinkedQueue<NotificationTaskCreator<E>> notificationTasksFuture;

  /** The start time of this task. */
  protected long startTime;

  /**
   * Constructor.
   *
   * @param parent A counted completer (see {@link CountedCompleter} for details).
   * @param attachedQuery The query to execute.
   */
  public NotificationTaskFuture(
      CountedCompleter<?> parent,
      StreamEventProcessingQuery.StreamEventProcessingAttachedQuery<E> attachedQuery) {
    super(parent);
    this.attachedQuery = attachedQuery;
    // Timing starts at construction, so profiled time includes any wait before compute runs.
    this.startTime = System.nanoTime();
  }

  @Override
  protected void computeSafely() throws Throwable {

    final StreamEventProcessingQuery<E> query = this.attachedQuery.getOriginatingQuery();

    /*
     * Container that will hold all of the notification tasks created for each snapshot.
     */
    this.notificationTasksFuture = new ConcurrentLinkedQueue<>();

    final List<ContextNode<E>.Snapshot> snapshots = query.snapshot.getContextSnapshots();

    final List<SnapshotProcessingTask<E>> tasks = new ArrayList<>(snapshots.size());
    // Children are created and forked in reverse order of the snapshot list.
    for (int i = snapshots.size() - 1; i >= 0; i--) {
      final ContextNode<E>.Snapshot s = snapshots.get(i);
      // Snapshots with no indexed queries get no task, so they cannot contribute notification
      // tasks.
      if (!s.getQueriesIndexation().isEmpty()) {
        final SnapshotProcessingTask<E> nodeTask = createSnapshotProcessingTask(query, s);
        // Registered as a child before anything is forked, so every child exists before any of
        // them can run.
        this.addChild(nodeTask);
        tasks.add(nodeTask);
      }
    }
    ConcurrencyUtils.smartForkAll(tasks);
  }

  /**
   * Factory for the per-snapshot task. It passes this task as parent and the shared result queue.
   */
  protected SnapshotProcessingTask<E> createSnapshotProcessingTask(
      final StreamEventProcessingQuery<E> query, final ContextNode<E>.Snapshot snapshot) {
    return new SnapshotProcessingTask<>(
        this,
        this.notificationTasksFuture,
        this.attachedQuery.getSession(),
        snapshot,
        query.getEvent(),
        query.eventId,
        query.getDatabaseVersion(),
        this.attachedQuery.queryId);
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {

    // Parent completion logic runs first, then profiling.
    super.onRegularCompletion(caller);

    final StreamEventProcessingQuery<E> query = this.attachedQuery.getOriginatingQuery();

    /* Profiling */
    final StreamNodeStatistics streamNodeStatistics = query.snapshot.getStatistics();
    if (streamNodeStatistics.isEnabled()) {
      // Ends the event timing from the construction time recorded in startTime.
      streamNodeStatistics.endEventTimingWithStartTime(this.startTime);

      for (final CrossedContextContinuousHandlerMonitor handlerMonitor :
          query.snapshot.getHandlerMonitors()) {
        // Handler monitors can be null and are skipped.
        if (handlerMonitor != null) {
          handlerMonitor.onEventProcessingEnd();
        }
      }
    }
  }

  @Override
  protected boolean autoComplete() {
    /* This task completes automatically once its children are done. */
    return true;
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {

    final StreamEventProcessingQuery<E> query = this.attachedQuery.getOriginatingQuery();

    /* Profiling */
    final StreamNodeStatistics streamNodeStatistics = query.snapshot.getStatistics();
    if (streamNodeStatistics.isEnabled()) {
      // Same profiling as on regular completion, so the event timing is closed whether the task
      // succeeds or fails.
      streamNodeStatistics.endEventTimingWithStartTime(this.startTime);
      for (final CrossedContextContinuousHandlerMonitor handlerMonitor :
          query.snapshot.getHandlerMonitors()) {
        if (handlerMonitor != null) {
          handlerMonitor.onEventProcessingEnd();
        }
      }
    }

    return super.onExceptionalCompletion(ex, caller);
  }

  @Override
  public List<NotificationTaskCreator<E>> getRawResult() {
    // Returns a copy in queue insertion order. Children add concurrently, so the order can differ
    // between runs.
    return new ArrayList<>(this.notificationTasksFuture);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + " ["
        + "attachedQuery="
        + this.attachedQuery
        + ", "
        + "startTime="
        + this.startTime
        + "]";
  }
}
