package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.EmptyCellSet;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.NotificationTaskCreator;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.mvcc.api.IEpoch;

import gnu.trove.TIntCollection;

import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This task is responsible to check if a registered continuous query should create a
 * notification.
 *
 * @param <E> Type of event received by the underlying processor
 */
class QueryNotificationProcessingTask<E> extends CancellableCountedCompleterWithChildren<Void> {

  private static final long serialVersionUID = 50704L;

  /** Logger. */
  private static final Logger logger =
      Logger.getLogger(QueryNotificationProcessingTask.class.getName());

  /** The task processing the snapshot which contains this query. */
  protected final SnapshotProcessingTask<E> processingTask;

  /** The {@link IRegisteredGetAggregatesContinuousQuery registered query} to process. */
  protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;

  /**
   * The set of impacted continuous query entries contained by the snapshot to which this query
   * belongs.
   */
  protected IBitmap continuousQueryEntries;

  /** Whether the work of this tasks is completed. */
  protected volatile boolean hasCompletedWork = false;

  /** The {@link ImpactComputationTask impact tasks} created for this query. */
  protected final Map<ImpactComputationTask<?>, TIntCollection> impactTasks;

  /**
   * Constructor.
   *
   * @param parent The parent task
   * @param processingTask The {@link SnapshotProcessingTask} which created this query
   * @param registeredQuery The query on which the task is performed
   * @param impactedEntries The set of impacted continuous query entries in the snapshot to which
   *     this query belongs
   * @param impactTaskMap The indexation of the {@link ImpactComputationTask impact tasks} of the
   *     snapshot to which this query belongs
   */
  public QueryNotificationProcessingTask(
      CountedCompleter<?> parent,
      SnapshotProcessingTask<E> processingTask,
      IRegisteredGetAggregatesContinuousQuery registeredQuery,
      IBitmap impactedEntries,
      final Map<ImpactComputationTask<?>, TIntCollection> impactTaskMap) {
    super(parent);
    this.processingTask = processingTask;
    this.registeredQuery = registeredQuery;
    this.continuousQueryEntries = impactedEntries;
    this.impactTasks = impactTaskMap;
  }

  @Override
  protected void computeSafely() {
    // At most one notification task is created per registered query and snapshot, however many
    // entries are impacted.
    final boolean contributedResult = hasChanges();
    if (contributedResult) {
      // The cell sets are empty: the notification only signals that the query is impacted and
      // carries no cell data.
      final NotificationTaskCreator<E> task =
          new NotificationTaskCreator<>(
              this.processingTask.pivotVersion,
              this.processingTask.getDatabaseVersion(),
              this.registeredQuery,
              this.processingTask.snapshot.getContinuousQueryMonitor(
                  this.registeredQuery.getContinuousQuery().getName()),
              this.processingTask.snapshot.getContext(),
              EmptyCellSet.getInstance(),
              EmptyCellSet.getInstance(),
              EmptyCellSet.getInstance(),
              this.processingTask.event,
              this.processingTask.eventId);
      // Added to the processing task's results, which every query task of the snapshot shares.
      this.processingTask.results.add(task);
    }

    // Set only after the result is added. The flag is volatile, so other threads see the finished
    // work before isDone is true.
    this.hasCompletedWork = true;
  }

  /**
   * Returns whether the {@link #registeredQuery registered query} is impacted by a change.
   *
   * @return {@code true} if and only if there are changes for this query
   */
  protected boolean hasChanges() {
    // Each impact task lists the aggregate entry indexes it covers. Scanning stops at the first
    // impacted entry of this query.
    for (final Map.Entry<ImpactComputationTask<?>, TIntCollection> impactEntry : this.impactTasks.entrySet()) {
      final ImpactComputationTask<?> task = impactEntry.getKey();

      final Map<ILocation, IImpact> entryImpacts = task.getResult();

      final TIntCollection aggregateEntryIndexes = impactEntry.getValue();
      // Trove's forEach returns false only when the procedure returned false, meaning an impacted
      // entry was found.
      final boolean runToTheEnd = aggregateEntryIndexes.forEach(aggregateEntryIdx -> {
          /* if the entry belongs to the query. */
          if (this.continuousQueryEntries.get(aggregateEntryIdx)) {
            final AggregatesEntry aggregatesEntry =
                this.processingTask.snapshot.getEntry(aggregateEntryIdx);

            final ILocation location = aggregatesEntry.getLocation();
            final IImpact impact = entryImpacts.get(location);
            // A null impact, or the shared EMPTY_IMPACT instance compared by reference, is not a
            // change.
            if (impact != null && impact != Impact.EMPTY_IMPACT) {
              logImpactProducingNotification(impact);
              return false;
            }
          }
          return true;
      });
      if (!runToTheEnd) {
        return true;
      }
    }

    // Reached when no entry of this query has an impact, including when there are no impact tasks.
    logAbsenceOfImpact();

    return false;
  }

  /**
   * Logs that {@link #registeredQuery a query} will be notified because it was impacted by an
   * update.
   *
   * @param impact Changes to be logged
   */
  protected void logImpactProducingNotification(IImpact impact) {
    // The message is built only when FINER is enabled, to avoid formatting locations otherwise.
    if (logger.isLoggable(Level.FINER)) {
      final IHierarchicalMapping mapping = processingTask.pivotVersion.getHierarchicalMapping();
      final IEpoch epoch = processingTask.pivotVersion.getEpoch();
      StringBuilder message =
          new StringBuilder()
              .append("Impact at epoch ")
              .append(epoch.getId())
              .append(" (branch: ")
              .append(epoch.getBranch())
              .append(") on ");
      LocationUtil.printLocation(message, impact.getOriginalLocation(), mapping);
      message.append(" for query ").append(registeredQuery.getContinuousQuery().getName());
      message.append(". Impacted locations: ");
      if (impact.isFullRefresh()) {
        message.append("all (full refresh)");
      } else {
        // Only the first impacted location is printed, and the rest are counted. With 4 locations
        // this prints one location followed by "and 3 more".
        LocationUtil.printLocation(message, impact.getImpact().iterator().next(), mapping);
        final int remaining = impact.getImpact().size() - 1;
        // Nothing is appended when the impact holds a single location.
        if (remaining > 0) {
          message.append(" and ").append(remaining).append(" more");
        }
      }
      message.append(". A notification will be created");
      logger.finer(message.toString());
    }
  }

  /**
   * Logs that no update occurred for {@link #registeredQuery a query}, and that therefore no
   * notification will be created for this query.
   */
  protected void logAbsenceOfImpact() {
    if (logger.isLoggable(Level.FINER)) {
      final IEpoch epoch = processingTask.pivotVersion.getEpoch();
      StringBuilder message =
          new StringBuilder()
              .append("No impact at epoch ")
              .append(epoch.getId())
              .append(" (branch: ")
              .append(epoch.getBranch())
              .append(") for query ")
              .append(registeredQuery.getContinuousQuery().getName())
              .append(". No notification for this query");
      logger.finer(message.toString());
    }
  }

  @Override
  public boolean hasCompletedWork() {
    // True once the result is recorded, even if the completer framework has not yet marked the
    // task done.
    return isDone() || this.hasCompletedWork;
  }
}
