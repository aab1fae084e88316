package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.ExpandLocationResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.internal.trove.impl.QIntObjectMap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.impl.sync.TSynchronizedIntObjectMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * Abstract implementation of a transaction for an aggregate provider which works by partitioning
 * its input records.
 *
 * <p>Each partition of this partitioned aggregate provider is itself an aggregate provider. When
 * this transaction is committed, the partitions are committed in parallel, each one on the
 * transaction pool associated with it.
 *
 * @param <C> Type of the root aggregate collectors of this transaction.
 */
public abstract class APartitionedAggregateProviderTransaction<C extends APartitionedAggregateCollector>
        extends AGlobalAggregateProviderTransaction<APartitionedAggregateProviderBase, C> {

  /** The epoch of the created transaction. */
  protected final IEpoch initialEpoch;

  /**
   * Filter on the records, may be {@code null}.
   *
   * @return The record filter, or {@code null} if there is none.
   */
  @Getter @Nullable protected final Predicate<IRecordReader> contributionFilter;

  /** Map which associates to each partition id its partition aggregate provider. */
  protected final TIntObjectMap<IMultiVersionAggregateProvider> partitions;

  /**
   * Create an {@link APartitionedAggregateProviderTransaction}.
   *
   * @param base the base multi-version aggregate provider on which this transaction is created
   */
  protected APartitionedAggregateProviderTransaction(
      APartitionedAggregateProviderBase base, IEpoch initialEpoch, Predicate<IRecordReader> filter) {
    super(base);
    // Each call on this map is synchronized on its own, so partitions can be fetched from several
    // threads. The get-then-put in getOrCreateUnderlyingPartition is still two separate calls.
    partitions = new TSynchronizedIntObjectMap<>(new TIntObjectHashMap<>());

    this.initialEpoch = initialEpoch;
    this.contributionFilter = filter;
  }

  @Override
  protected abstract C createContributionCollector();

  @Override
  protected abstract C createRemovalCollector();

  /**
   * Gets the partition with the given id, or gets it from the base (creating it if needed) if this
   * transaction has not fetched it yet.
   *
   * @param targetPartitionId Id of the partition to get.
   * @return The partition with the given id.
   */
  public IMultiVersionAggregateProvider getOrCreateUnderlyingPartition(int targetPartitionId) {
    // Local cache of the partitions touched by this transaction. rollback() only reaches
    // partitions cached here.
    IMultiVersionAggregateProvider partition = this.partitions.get(targetPartitionId);
    if (partition == null) {
      partition = base.getOrCreatePartition(targetPartitionId, initialEpoch);
      this.partitions.put(targetPartitionId, partition);
    }
    return partition;
  }

  @Override
  public void asyncPrepareCommit(final CountedCompleter<?> sync, final IEpoch epoch) {
    super.asyncPrepareCommit(sync, epoch);

    // This commits every partition present in the base, not only the ones this transaction
    // fetched.
    int partitionCount = 0;
    final AtomicReferenceArray<IMultiVersionAggregateProvider> basePartitions =
        base.getPartitions();
    for (int i = 0, n = basePartitions.length(); i < n; ++i) {
      if (basePartitions.get(i) != null) {
        partitionCount++;
      }
    }
    // The pending count is raised for all partitions before any PartitionCommit is submitted.
    // Otherwise an early finishing commit could bring the count to zero and complete sync too
    // soon.
    sync.addToPendingCount(partitionCount);

    for (int i = 0, n = basePartitions.length(); i < n; ++i) {
      final IMultiVersionAggregateProvider partition = basePartitions.get(i);

      if (partition != null) {
        // Each partition commits on the transaction pool of the mixed-workload pool that
        // base.getPoolId(i) assigns to it.
        AtotiThreadPool.submitOrFork(
            AtotiPools.getMixedWorkloadPool(base.getPoolId(i)).getTransactionPool(),
            new PartitionCommit(sync, partition, epoch));
      }
    }

    // Once the commits are scheduled, the local cache is emptied. A later rollback() touches
    // nothing, and getOrCreateUnderlyingPartition fetches from the base again.
    partitions.clear();

    // The collectors are finalized after the partition commits are submitted, so this can overlap
    // with them.
    if (this.contributionCollector != null) {
      this.contributionCollector.finalizeForCommit();
    }
    if (this.removalCollector != null) {
      this.removalCollector.finalizeForCommit();
    }
  }

  /**
   * Intentionally empty: all commit work, including the partitions, is started from
   * asyncPrepareCommit.
   */
  @Override
  public void commit(IEpoch epoch) {
    // The partitions are committed from asyncPrepareCommit.
  }

  /**
   * Intentionally empty for the same reason as commit; sync is tracked only through the
   * PartitionCommit tasks.
   */
  @Override
  public void asyncCommit(final CountedCompleter<?> sync, final IEpoch epoch) {}

  @Override
  public void rollback() {
    this.partitions.forEachValue(
        partitionTransaction -> {
          partitionTransaction.rollback();
          return true;
        });
    this.partitions.clear();
  }

  /** {@link CancellableCountedCompleter} that commits a partition. */
  protected static class PartitionCommit extends CancellableCountedCompleter<Void> {
    private static final long serialVersionUID = 60113L;

    /** The partition to commit. */
    protected final transient IMultiVersionAggregateProvider partition;

    /** The epoch to commit. */
    protected final IEpoch epoch;

    /**
     * Constructor.
     *
     * @param completer The parent completer to create a sub completer of.
     * @param partitionAp The partition to commit.
     * @param epoch The epoch to commit.
     */
    public PartitionCommit(
        CountedCompleter<?> completer, IMultiVersionAggregateProvider partitionAp, IEpoch epoch) {
      super(completer);
      this.partition = partitionAp;
      this.epoch = epoch;
    }

    @Override
    protected void computeSafely() throws Throwable {
      // Passing this task as the completer attaches the partition's asynchronous commit to it, so
      // sync counts this partition as done only after that commit completes.
      this.partition.asyncCommit(this, this.epoch);
    }
  }

  public boolean isPartitionedByValue(
      final int targetPartitionId, final int[] baseStoreFields) {
    return this.base.isPartitionedByValue(targetPartitionId, baseStoreFields);
  }

  /**
   * Creates a new collectors expansion context based on the input data.
   *
   * @param pivotContext The current pivot context.
   * @param mapping The hierarchical mapping.
   * @param contributionHierarchies The contribution hierarchies.
   * @param removalEpoch The removal epoch
   * @param contributionEpoch The contribution epoch.
   * @return The created aggregate collector expansion context.
   * @see IAggregateCollector.IAggregateCollectorExpansionContext
   */
  public abstract IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
      IContext pivotContext,
      IInternalHierarchicalMapping mapping,
      List<? extends IHierarchy> contributionHierarchies,
      long removalEpoch,
      long contributionEpoch);

  @Override
  public void expandLocationsAsync(
      CountedCompleter<?> completer,
      List<? extends IGlobalAggregateProviderTransaction> transactions,
      List<? extends IHierarchy> rangeHierarchies,
      List<? extends IHierarchy> contributionHierarchies,
      long contributionEpoch,
      List<? extends IHierarchy> removalHierarchies,
      long removalEpoch,
      Collection<ILocation> locations,
      boolean computeRemovedCandidates,
      IActivePivotContext pivotContext,
      IExpandLocationsResult result) {

    // A null map means at least one collector overflowed. An empty map means there is nothing to
    // expand, and result is left untouched.
    TIntObjectMap<PartitionCollectors> collectors =
        getCollectorsMap(
            transactions, contributionHierarchies != null, removalHierarchies != null);

    if (collectors == null) {
      // Overflow
      result.markOverflow();
      return;
    }

    if (collectors.isEmpty()) {
      return;
    }

    APartitionedAggregateProviderBase base = getBase();

    final IAggregateCollector.IAggregateCollectorExpansionContext expansionContext =
        createExpansionContext(
            pivotContext,
            base.getHierarchicalMapping(),
            rangeHierarchies,
            removalEpoch,
            contributionEpoch);

    // Scope locations are computed once and shared read-only by every expansion task.
    final Collection<? extends ILocation> scopeLocations = toScopeLocations(locations);

    // Shared pool of reusable partial results. Each one is held by a single task at a time
    // (polled, used, offered back).
    final var partialResults = new ConcurrentLinkedQueue<IExpandLocationsResult>();

    // The user context is captured on the calling thread so that tasks running on other pool
    // threads see the same context.
    IContextSnapshot contextSnapshot = pivotContext.getAllUser();

    // One task per pool id: all partitions assigned to the same pool are expanded under a single
    // PoolExpansionTask.
    final Map<Integer, PoolExpansionTask> tasks = new HashMap<>(AtotiPools.getPoolCount());

    collectors.forEachValue(
        partitionCollectors -> {
          final PoolExpansionTask task =
              tasks.computeIfAbsent(
                  partitionCollectors.poolId,
                  poolId ->
                      new PoolExpansionTask(
                          completer,
                          pivotContext,
                          contextSnapshot,
                          partialResults,
                          expansionContext,
                          rangeHierarchies,
                          scopeLocations,
                          result,
                          computeRemovedCandidates));
          task.collectors.add(partitionCollectors);
          return true;
        });

    // Every pool task is registered as pending before any is forked or submitted, so one that
    // finishes quickly cannot complete the completer while others are still being scheduled.
    completer.addToPendingCount(tasks.size());

    for (final Map.Entry<Integer, PoolExpansionTask> entry : tasks.entrySet()) {
      final IMixedWorkloadPool pool = AtotiPools.getMixedWorkloadPool(entry.getKey());

      // When already running on a thread of the target pool (query or transaction side), the task
      // is forked onto the current pool. Otherwise it goes to the target's query pool.
      if( ConcurrencyUtils.inPool( pool.getQueryPool() ) ||  ConcurrencyUtils.inPool( pool.getTransactionPool() ) ) {
        entry.getValue().fork();
      } else {
        pool.getQueryPool().submit(entry.getValue());
      }
    }
  }

  /**
   * Gets locations to use as a scope for a collector.
   *
   * @param locations Collection of locations to use to expand aggregates.
   * @return The scope locations.
   */
  protected abstract Collection<? extends ILocation> toScopeLocations(
      Collection<? extends ILocation> locations);

  /**
   * Indicates whether the thread pool is one of the given partition pools.
   *
   * @param mixedPool The partition pools.
   * @param pool The pool to check, may be {@code null}.
   * @return Whether the pool belongs or not to the provided partition pools.
   */
  protected static boolean belongsToPool(
      final IMixedWorkloadPool mixedPool, final ForkJoinPool pool) {
    // A null pool never belongs to the mixed pool.
    return pool != null && (pool == mixedPool.getQueryPool() || pool == mixedPool.getTransactionPool());
  }

  /**
   * {@link CancellableCountedCompleter} that will run collectors expansion for a given pool.
   *
   * <p>For each pool a {@link PoolExpansionTask} will be created and {@link
   * ExpandPartitionTask new tasks} will be forked from it for each collectors expansion task it
   * needs to do.
   */
  protected class PoolExpansionTask extends ContextualCancellableCountedCompleter<Void> {

    private static final long serialVersionUID = 60113L;

    /** Collectors pairs to expand. */
    protected final List<PartitionCollectors> collectors = new ArrayList<>();

    /** Queue of the available partial results. */
    protected final ConcurrentLinkedQueue<IExpandLocationsResult> partialResults;

    /** Aggregate collector expansion context. */
    protected final IAggregateCollector.IAggregateCollectorExpansionContext expansionContext;

    /** Description of the range locations. */
    protected final List<? extends IHierarchy> rangeHierarchies;

    /** Locations of which to expand rollups. */
    protected final Collection<? extends ILocation> locations;

    /** Result of the expansion to aggregate into. */
    protected final IExpandLocationsResult result;

    /** Does we compute the removed candidates. */
    protected final boolean computeRemovedCandidates;

    /**
     * Constructor.
     *
     * @param completer The parent completer
     * @param context The thread local context.
     * @param contextSnapshot The context snapshot.
     * @param partialResults The queue of the available partial results.
     * @param expansionContext The collectors expansion context.
     * @param rangeHierarchies The range locations to use to expand rollups.
     * @param locations Locations of which to expand rollups.
     * @param result Result of the expansion to aggregate into.
     * @param computeRemovedCandidates Does we compute the removed candidates.
     */
    public PoolExpansionTask(
        final CountedCompleter<?> completer,
        final IContext context,
        final IContextSnapshot contextSnapshot,
        final ConcurrentLinkedQueue<IExpandLocationsResult> partialResults,
        final IAggregateCollector.IAggregateCollectorExpansionContext expansionContext,
        final List<? extends IHierarchy> rangeHierarchies,
        final Collection<? extends ILocation> locations,
        final IExpandLocationsResult result,
        final boolean computeRemovedCandidates) {
      super(completer, context, contextSnapshot);

      this.partialResults = partialResults;
      this.expansionContext = expansionContext;
      this.rangeHierarchies = rangeHierarchies;
      this.locations = locations;
      this.result = result;
      this.computeRemovedCandidates = computeRemovedCandidates;
    }

    /** @return A partial result from the queue or a new one, if the queue is empty. */
    public IExpandLocationsResult getOrCreatePartialResult() {
      // Partial results are recycled to limit allocations. A new one uses the same maximum size as
      // the global result.
      IExpandLocationsResult partialResult = partialResults.poll();
      if (partialResult == null) {
        partialResult = new ExpandLocationResult(result.getExpandedLocationsMaxSize());
      }
      return partialResult;
    }

    /** Offers a partial result into the queue. */
    public void offerPartialResult(IExpandLocationsResult partialResult) {
      partialResults.offer(partialResult);
    }

    @Override
    protected void computeSafely() throws Throwable {
      final int numCollectors = this.collectors.size();
      // Note that we need to register the tasks as pending before splitting in subtasks since
      // if a completion of a subtask is triggered in between a negative value of pendingCount
      // is accepted as it is like an "overpop".
      addToPendingCount(numCollectors);
      // The loop walks backwards so that index 0 is the last task. It runs on the current thread
      // instead of being forked, yet is still counted in the pending count added above.
      for (int c = numCollectors - 1; c >= 0; --c) {
        final PartitionCollectors collector = collectors.get(c);
        final ExpandPartitionTask task =
            new ExpandPartitionTask(
                this, collector.contributionCollectors, collector.removalCollectors);
        if (c == 0) {
          task.compute();
        } else {
          task.fork();
        }
      }
    }
  }

  /**
   * {@link ContextualCancellableCountedCompleter} that will run the expansion of the contribution
   * and removal collectors of one partition.
   *
   * @see PoolExpansionTask
   */
  protected class ExpandPartitionTask extends ContextualCancellableCountedCompleter<Void> {

    private static final long serialVersionUID = 60113L;

    /** Collectors expansion task which owns this task. */
    protected final PoolExpansionTask parentTask;

    /** Contribution aggregate collectors to use to compute the expansion. */
    protected final List<? extends IAggregateCollector> contributionCollectors;

    /** Removal aggregate collectors to use to compute the expansion. */
    protected final List<? extends IAggregateCollector> removalCollectors;

    /**
     * Constructor.
     *
     * @param parent The parent task.
     * @param contributionCollectors Contribution aggregate collectors to use to compute the
     *     expansion.
     * @param removalCollectors Removal aggregate collectors to use to compute the expansion.
     */
    public ExpandPartitionTask(
        final PoolExpansionTask parent,
        final List<? extends IAggregateCollector> contributionCollectors,
        final List<? extends IAggregateCollector> removalCollectors) {
      super(parent);
      this.parentTask = parent;
      this.contributionCollectors = contributionCollectors;
      this.removalCollectors = removalCollectors;
    }

    @Override
    protected void computeSafely() throws Throwable {
      final IAggregateProviderTransaction computationTransaction;

      // All collectors here belong to one partition id. The transaction of the first contribution
      // collector is used, or that of the first removal collector when there are no contributions.
      if (contributionCollectors != null && !contributionCollectors.isEmpty()) {
        computationTransaction = contributionCollectors.get(0).getTransaction();
      } else {
        if (removalCollectors == null || removalCollectors.isEmpty()) {
          // Neither list has collectors, so there is nothing to expand and no partial result is
          // taken.
          return;
        }

        computationTransaction = removalCollectors.get(0).getTransaction();
      }

      final IExpandLocationsResult partialResult = parentTask.getOrCreatePartialResult();
      final IExpandLocationsResult globalResult = parentTask.result;

      // After an overflow nothing more is expanded, but the partial result is still returned to
      // the queue for reuse.
      if (globalResult.hasOverflowed() || partialResult.hasOverflowed()) {
        parentTask.offerPartialResult(partialResult);
        return;
      }

      computationTransaction.expandLocations(
          parentTask.expansionContext,
          contributionCollectors,
          removalCollectors,
          parentTask.rangeHierarchies,
          parentTask.locations,
          parentTask.computeRemovedCandidates,
          partialResult);

      // Several tasks, possibly on different pools, merge into the same global result, so merging
      // is serialized on it. Overflow is checked again before each addition, under the lock.
      synchronized (globalResult) {
        if (!globalResult.hasOverflowed()) {
          globalResult.addExpandedLocations(partialResult.getExpandedLocations());
        }
        if (parentTask.computeRemovedCandidates && !globalResult.hasOverflowed()) {
          globalResult.addRemovedLocationsCandidates(partialResult.getRemovedLocationsCandidates());
        }
      }
      // The partial result goes back to the queue after merging so another task can reuse it.
      parentTask.offerPartialResult(partialResult);
    }
  }

  /**
   * Obtains the collectors of each partition present in the provided transactions. Contribution and
   * removals collectors can be simultaneously or independently computed so the result list may not
   * always have both. If a partition has an overflowed collector, null is returned.
   *
   * @param transactions The transactions of which to collect the collectors.
   * @param getContributionCollectors Indicates that the returned values must include the
   *     contribution collectors.
   * @param getRemovalCollectors Indicates that the returned values must include the removal
   *     collectors.
   * @return The collectors of each partition if there are no overflowed collector.
   */
  protected static TIntObjectMap<PartitionCollectors> getCollectorsMap(
      List<? extends IGlobalAggregateProviderTransaction> transactions,
      boolean getContributionCollectors,
      boolean getRemovalCollectors) {

    // The map is built on the calling thread only, so it needs no synchronization.
    final TIntObjectMap<PartitionCollectors> collectorsMap = new QIntObjectMap<>(-1);

    // This is a one-element array so the collector lambdas can raise the flag.
    final boolean[] hasOverflowed = new boolean[] {false};

    for (IGlobalAggregateProviderTransaction t : transactions) {
      @SuppressWarnings("unchecked")
      APartitionedAggregateProviderTransaction<APartitionedAggregateCollector> transaction =
          (APartitionedAggregateProviderTransaction<APartitionedAggregateCollector>) t;

      // For each transaction, contributions are gathered before removals. The first overflow found
      // makes the whole method return null, discarding what was gathered.
      if (getContributionCollectors && transaction.contributionCollector != null) {
        collectContributions(transaction, hasOverflowed, collectorsMap);
      }

      if (hasOverflowed[0]) {
        return null;
      }

      if (getRemovalCollectors && transaction.removalCollector != null) {
        collectRemovals(transaction, hasOverflowed, collectorsMap);
      }

      if (hasOverflowed[0]) {
        return null;
      }
    }

    return collectorsMap;
  }

  private static void collectRemovals(
      final APartitionedAggregateProviderTransaction<APartitionedAggregateCollector> transaction,
      final boolean[] hasOverflowed,
      final TIntObjectMap<PartitionCollectors> collectorsMap) {
    transaction.removalCollector.forEachCollector(
        (partitionId, collector) -> {
          // Raising the flag makes getCollectorsMap return null.
          if (collector.hasOverflowed()) {
            hasOverflowed[0] = true;
            return false;
          }
          // The pool id is taken from this transaction's base. The first transaction to see a
          // partition id fixes the pool id of its entry.
          int poolId = transaction.getBase().getPoolId(partitionId);
          PartitionCollectors collectors = collectorsMap.get(partitionId);
          if (collectors == null) {
            collectors = new PartitionCollectors(poolId);
            collectorsMap.put(partitionId, collectors);
          }
          collectors.removalCollectors.add(collector);
          return true;
        });
  }

  private static void collectContributions(
      final APartitionedAggregateProviderTransaction<APartitionedAggregateCollector> transaction,
      final boolean[] hasOverflowed,
      final TIntObjectMap<PartitionCollectors> collectorsMap) {
    transaction.contributionCollector.forEachCollector(
        (partitionId, collector) -> {
          // Raising the flag makes getCollectorsMap return null.
          if (collector.hasOverflowed()) {
            hasOverflowed[0] = true;
            return false;
          }
          // The pool id is taken from this transaction's base. The first transaction to see a
          // partition id fixes the pool id of its entry.
          int poolId = transaction.getBase().getPoolId(partitionId);
          PartitionCollectors collectors = collectorsMap.get(partitionId);
          if (collectors == null) {
            collectors = new PartitionCollectors(poolId);
            collectorsMap.put(partitionId, collectors);
          }
          collectors.contributionCollectors.add(collector);
          return true;
        });
  }

  /** Holder class for the collector list of a partition. */
  protected static class PartitionCollectors {

    /** Index of the pool to run the expand on. */
    protected final int poolId;

    /** List of aggregate contribution collector computed by this transaction for the partition. */
    protected final List<IAggregateCollector> contributionCollectors;

    /** List of aggregate removal collector computed by this transaction for the partition. */
    protected final List<IAggregateCollector> removalCollectors;

    /**
     * Constructor.
     *
     * @param poolId The index of the pool to run the expand on.
     */
    public PartitionCollectors(int poolId) {
      this.poolId = poolId;
      this.contributionCollectors = new ArrayList<>();
      this.removalCollectors = new ArrayList<>();
    }
  }
}
