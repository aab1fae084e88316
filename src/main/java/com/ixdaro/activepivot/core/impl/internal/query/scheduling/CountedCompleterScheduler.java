package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IFirstCompletedChildSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.INoOpSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISignalOnCompletionSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.MultiCancellableCountedCompleter;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Utility class for schedule a hierarchy of {@link CountedCompleter}s.
 *
 * @see ISubTask
 */
public final class CountedCompleterScheduler {

  private CountedCompleterScheduler() {
    // Static methods only
  }

  /**
   * Shared across all submissions without synchronization; both counters stay in the range 0 to
   * numPools - 1.
   */
  private static int aggregatesRoundRobinIndex = 0;
  private static int databaseRoundRobinIndex = 0;

  /**
   * Schedules the execution of the given task.
   *
   * @param root The root task to execute.
   * @param forceFullFork If {@code true}, the tasks will be fully forked, whatever the full fork
   *     property says.
   */
  public static void submit(final IRootSubTask root, boolean forceFullFork) {
    // Builds and links every completer before any is forked, so each dependency is in place before
    // work starts.
    final Map<ISubTask<?>, MultiCancellableCountedCompleter<?>> countedCompleters =
        createAllCountedCompleter(root);
    final Map<Integer, Map<IScopeLocation, List<CancellableCountedCompleter<?>>>> completersPerPoolPerLocation =
        groupCompletersPerPoolPerLocation(countedCompleters);

    submitCompletersPerPoolPerLocation(completersPerPoolPerLocation, forceFullFork);
  }

  /**
   * Each subtask gets a completer with no parent completer, and is forked on its own without being
   * linked to the others.
   */
  public static void submit(final Collection<? extends ISubTask<?>> subTasks) {
    subTasks.forEach(subTask -> createCountedCompleter(subTask, null).fork());
  }

  /**
   * Groups the countedCompleters per pool per {@link IScopeLocation} and choose a pool for each
   * completer.
   *
   * @param countedCompleters the subtask completers to group per pool and ScopeLocation
   * @return the subtask completers grouped per pool and ScopeLocation
   */
  private static Map<Integer, Map<IScopeLocation, List<CancellableCountedCompleter<?>>>> groupCompletersPerPoolPerLocation(
      final Map<ISubTask<?>, MultiCancellableCountedCompleter<?>> countedCompleters) {
    final Map<Integer, Map<IScopeLocation, List<CancellableCountedCompleter<?>>>> completersPerPoolPerLocation =
        new HashMap<>();
    // Pool ids assigned below by round robin fall in the range 0 to numPools - 1.
    final int numPools = AtotiPools.getPoolCount();

    for (final Map.Entry<ISubTask<?>, MultiCancellableCountedCompleter<?>> entry :
        countedCompleters.entrySet()) {
      final ISubTask<?> subTask = entry.getKey();
      final MultiCancellableCountedCompleter<?> completer = entry.getValue();
      // Only primitive retrievals have a location; all other subtasks share the null-location
      // group.
      final IScopeLocation location =
          subTask instanceof IPrimitiveRetrieval primitiveRetrieval
              ? primitiveRetrieval.getLocation()
              : null;
      final int completionPoolId = getCompletionPoolId(subTask, numPools);

      completersPerPoolPerLocation
          .computeIfAbsent(completionPoolId, k -> new HashMap<>())
          .computeIfAbsent(location, k -> new ArrayList<>())
          .add(completer);
    }
    return completersPerPoolPerLocation;
  }

  /**
   * An explicit preferred pool id is kept as is; -1 picks the next pool in one of two separate
   * rotations. With 3 pools, database retrievals cycle 0, 1, 2, 0 independently of the other
   * subtasks.
   */
  private static int getCompletionPoolId(ISubTask<?> subTask, int numPools) {
    int preferredPoolId = subTask.getPreferredCompletionPoolId();
    if (preferredPoolId == -1) {
      if (subTask instanceof IDatabaseRetrieval) {
        // Database retrievals -> access poolIds in a round robin fashion
        preferredPoolId = databaseRoundRobinIndex;
        databaseRoundRobinIndex = (databaseRoundRobinIndex + 1) % numPools;
      } else {
        // Other subtasks -> access poolIds in their own round robin
        preferredPoolId = aggregatesRoundRobinIndex;
        aggregatesRoundRobinIndex = (aggregatesRoundRobinIndex + 1) % numPools;
      }
    }
    return preferredPoolId;
  }

  /**
   * Submits the given subtask completers to their pool and schedule them by location.
   *
   * @param completersPerPoolPerLocation the subtask completers per pool and ScopeLocation
   * @param forceFullFork if {@code true}, full fork is used even when the full fork property is off
   */
  private static void submitCompletersPerPoolPerLocation(
      final Map<Integer, Map<IScopeLocation, List<CancellableCountedCompleter<?>>>> completersPerPoolPerLocation,
      final boolean forceFullFork) {
    for (final Map.Entry<
        Integer, Map<IScopeLocation, List<CancellableCountedCompleter<?>>>> entry :
        completersPerPoolPerLocation.entrySet()) {
      // One task per pool is submitted, and it forks that pool's location groups from inside the
      // pool.
      final ForkJoinPool pool = AtotiPools.getMixedWorkloadPool(entry.getKey()).getQueryPool();
      final Map<IScopeLocation, List<CancellableCountedCompleter<?>>> completersPerLocation =
          entry.getValue();
      // The property is read again for every pool of a single submission.
      final boolean fullFork =
          forceFullFork
              || PropertyRegistry.getBoolean(
                  IxdaRoProperty.PRIMITIVE_FULL_FORK_PROPERTY, false);
      ConcurrencyUtils.submitInPool(
          pool, ForkJoinTask.adapt(() -> forkCompletersPerLocation(completersPerLocation, fullFork)));
    }
  }

  /**
   * Forks the subTaskCompleters of each location
   *
   * @param completersPerLocation the subtask completers to fork per location
   * @param fullFork If {@code true}, the subtask completers will be fully forked.
   */
  private static void forkCompletersPerLocation(
      final Map<IScopeLocation, List<CancellableCountedCompleter<?>>> completersPerLocation,
      final boolean fullFork) {
    // the first task will be executed sync, the others are forked
    ForkJoinTask<?> toSyncExec = null;
    // Running the first group in the current thread saves one fork; the rest are left for other
    // workers to steal.
    for (final Map.Entry<IScopeLocation, List<CancellableCountedCompleter<?>>>
        locationsAndCompleters : completersPerLocation.entrySet()) {
      final ForkJoinTask<?> forkJoinTask =
          adaptTaskForLocation(locationsAndCompleters.getKey(), locationsAndCompleters.getValue(), fullFork);
      if (toSyncExec == null) {
        toSyncExec = forkJoinTask;
      } else {
        forkJoinTask.fork();
      }
    }
    if (toSyncExec != null) {
      toSyncExec.invoke();
    }
  }

  /**
   * Adapt a list of subtaskCompleters for their execution per location.
   *
   * <p>Unless full fork is on, the subtaskCompleters of a known location are executed
   * synchronously one after the other. Otherwise they are spread between sync and async execution.
   *
   * @param location the location of the subtaskCompleters to execute
   * @param completers {@link CancellableCountedCompleter}s to execute
   * @param fullFork If {@code true}, the subtaskCompleters will be fully forked.
   * @return the adapted forkJoinTask
   */
  private static ForkJoinTask<?> adaptTaskForLocation(
      final IScopeLocation location,
      final List<CancellableCountedCompleter<?>> completers,
      final boolean fullFork) {
    return ForkJoinTask.adapt(
        () -> {
          // Subtasks with no known location have no reason to run in order, so they are spread
          // like the full-fork case.
          if (fullFork || location == null) {
            smartAsyncExecAllCountedCompleters(completers);
          } else {
            // Completers of one location run one after another in this thread.
            completers.forEach(CancellableCountedCompleter::syncExec);
          }
        });
  }

  /**
   * Execute all the subtaskCompleters.
   *
   * <p>The first one is executed synchronously, the others asynchronously.
   *
   * @param countedCompleters {@link CancellableCountedCompleter}s to execute
   */
  private static void smartAsyncExecAllCountedCompleters(
      Iterable<? extends CancellableCountedCompleter<?>> countedCompleters) {
    // Executing the first completer inline after forking the others keeps this thread busy instead
    // of idle.
    CancellableCountedCompleter<?> toSyncExec = null;
    for (CancellableCountedCompleter<?> countedCompleter : countedCompleters) {
      if (toSyncExec == null) {
        toSyncExec = countedCompleter;
      } else {
        countedCompleter.asyncExec();
      }
    }
    if (toSyncExec != null) {
      toSyncExec.syncExec();
    }
  }

  /**
   * Fills in the children and parents {@link CancellableCountedCompleter} fields of the completer
   * of the given {@code subTask}, from its direct parents and children.
   *
   * @param subTask the subTask to add parents and children
   * @param map the quick map to retrieve the {@link MultiCancellableCountedCompleter}s for each {@link ISubTask}
   */
  private static void linkCountedCompleter(
      final ISubTask<?> subTask,
      final Map<ISubTask<?>, MultiCancellableCountedCompleter<?>> map) {
    // No-op subtasks take part in no dependency links.
    if (subTask instanceof INoOpSubTask) {
      return;
    }
    final MultiCancellableCountedCompleter<?> countedCompleter = map.get(subTask);
    // Every parent must have been registered as a child of the root; otherwise it has no completer
    // and this fails.
    for (ISubTask<?> parent : subTask.getParents()) {
      MultiCancellableCountedCompleter<?> parentCompleter = map.get(parent);
      if (parentCompleter == null) {
        throw new IllegalStateException(
            "Parent completer not found for subtask: " + subTask + ", parent: " + parent);
      }
      countedCompleter.addParent(parentCompleter);
    }
    for (ISubTask<?> child : subTask.getChildren()) {
      // No-op children are skipped so they never add to this completer's pending count.
      if (child instanceof INoOpSubTask) {
        continue;
      }
      MultiCancellableCountedCompleter<?> childCompleter = map.get(child);
      if (childCompleter == null) {
        throw new IllegalStateException(
            "Child completer not found for subtask: " + subTask + ", child: " + child);
      }
      countedCompleter.addChild(childCompleter);
    }
  }

  /**
   * Creates and links all the subTasks {@link CountedCompleter}s.
   *
   * @param root the root task
   * @return the map of the subTasks and their associated completers
   */
  private static Map<ISubTask<?>, MultiCancellableCountedCompleter<?>> createAllCountedCompleter(
      final IRootSubTask root) {
    // The root's children are every non-no-op subtask that registered with this root.
    final Collection<ISubTask<?>> subTasks = root.getChildren();
    final Map<ISubTask<?>, MultiCancellableCountedCompleter<?>> map =
        new HashMap<>(subTasks.size() + 1);
    final MultiCancellableCountedCompleter<Void> rootCompleter =
        createCountedCompleter(root, root.getCompleter());
    map.put(root, rootCompleter);
    // The root waits for one completion per registered subtask, so it finishes only after all of
    // them.
    rootCompleter.addToPendingCount(subTasks.size());
    // All completers must exist before linking, since links look up both sides in the map.
    subTasks.forEach(subTask -> map.put(subTask, createCountedCompleter(subTask, rootCompleter)));
    subTasks.forEach(subTask -> linkCountedCompleter(subTask, map));
    return map;
  }

  /**
   * Creates the corresponding {@link SubTaskCompleter} for the given {@link ISubTask} hierarchical
   * level.
   *
   * @param subTask the subtask for which the {@link CancellableCountedCompleter} is created
   * @param completer the parent completer
   * @return the {@link CancellableCountedCompleter} associated with the subtask
   */
  private static <ResultT> MultiCancellableCountedCompleter<ResultT> createCountedCompleter(
      ISubTask<ResultT> subTask, final CancellableCountedCompleter<?> completer) {

    // Order matters: a subtask that implements several of these interfaces gets the first matching
    // completer.
    return switch (subTask) {
      case INoOpSubTask<ResultT> noOpSubTask -> new NoOpCompleter<>(noOpSubTask, completer);
      case IFirstCompletedChildSubTask<ResultT> firstCompletedChildSubTask ->
          new FirstCompletedChildCompleter<>(firstCompletedChildSubTask, completer);
      case IAsyncSubTask<ResultT> asyncSubTask -> new AsyncCompleter<>(asyncSubTask, completer);
      case ISignalOnCompletionSubTask<ResultT> signalOnCompletionSubTask ->
          new SignalOnCompletionCompleter<>(signalOnCompletionSubTask, completer);
      default -> new SubTaskCompleter<>(subTask, completer);
    };
  }
}
