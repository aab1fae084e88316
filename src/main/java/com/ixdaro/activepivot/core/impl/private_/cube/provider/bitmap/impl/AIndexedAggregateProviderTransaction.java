/*
 * Transaction over a bitmap-indexed aggregate provider base. The constructor snapshots the base's
 * point-to-aggregate mapping transaction, point index size and aggregate store size, and builds
 * one StampedLock per store column. Contribution and removal collectors hold the changes.
 * asyncPrepareCommit flushes both collectors, commits the mapping and publishes the grown store
 * size back to the base. Contribution tasks are sent to one lazily created executor tied to a
 * single pool, and commit warns if any are still queued. Location expansion groups the collectors'
 * impacted-point bitmaps per base and feeds them to a subclass-built procedure for each requested
 * location.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.IndexedPartitionedAggregateCollector;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CompleterUtil;
import com.ixdaro.tech.concurrency.internal.impl.SingleConsumerQueue;
import com.ixdaro.tech.concurrency.internal.util.AAsyncConsumer;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Base class for transactions of {@link AIndexedAggregateProviderBase indexed aggregate providers}.
 *
 * @param <IndexT> Type of the indexing structure
 */
public abstract class AIndexedAggregateProviderTransaction<
                IndexT extends IBitmapIndex>
        extends AAggregateProviderTransaction<
                AIndexedAggregateProviderBase<IndexT>, ABitmapAggregateCollector<IndexT>> {
    /**
     * Shared transaction logger, used for the pending-task warning in commit and for the optional
     * timing lines during expansion.
     */
    private static final Logger LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;

    /**
     * Obtained from the base mapping in the constructor; the base mapping is committed in
     * asyncPrepareCommit and rolled back in rollback.
     */
    protected final IIntegerArrayTransaction pointToAggregateMappingTransaction;

    /** Size of the point index when this transaction started. */
    protected final int initialPointIndexSize;

    /** Value of {@link AIndexedAggregateProviderBase#aggregateStoreSize} when this transaction started. */
    protected final int initialStoreSize;
    /**
     * Current size of the aggregate store transaction.
     *
     * <p>This field starts at {@link #initialStoreSize} and should only be modified by {@link #updateStoreSize(int)}.
     */
    protected int storeSize;
    /**
     * Lock for the whole transaction. To lock a specific column, see {@link #aggregateStoreColumnsLock}.
     */
    protected final ReentrantLock transactionLock = new ReentrantLock();

    /**
     * Entry i guards column i of the base's aggregate store; the list is sized to the column count
     * read once in the constructor and is never resized.
     */
    protected final List<StampedLock> aggregateStoreColumnsLock;

    /**
     * The operation executor is created lazily.
     *
     * <p>It can only be created by {@link #getOrCreateExecutor(int)}.
     */
    protected volatile TransactionOperationExecutor operationExecutor;

    /**
     * Only removeAll() sets this flag, and no shown code clears it; subclasses read it through the
     * protected getter that Lombok generates.
     */
    @Getter(AccessLevel.PROTECTED)
    private boolean removeAll = false;

    /**
     * Every snapshot below is read from the base at construction, so the initial sizes describe
     * the base as it was when the transaction began.
     */
    protected AIndexedAggregateProviderTransaction(
            AIndexedAggregateProviderBase<IndexT> base) {
        super(base);
        pointToAggregateMappingTransaction =
                base.pointToAggregateMapping.getOrCreateTransaction();
        initialPointIndexSize = base.pointIndex.size();
        initialStoreSize = base.aggregateStoreSize;
        // storeSize starts equal to initialStoreSize and can then only grow through
        // updateStoreSize.
        storeSize = base.aggregateStoreSize;
        final int columnsCount = base.aggregateStore.getColumnCount();
        this.aggregateStoreColumnsLock = new ArrayList<>(columnsCount);
        // One fresh lock per column, added in column order so that a column index can be used
        // directly as a list index.
        for (int i = 0; i < columnsCount; i++) {
            this.aggregateStoreColumnsLock.add(new StampedLock());
        }
    }

    // ==========================================================================
    // =================== Creation of collectors ===================
    // ==========================================================================

    @Override
    protected ABitmapAggregateCollector<IndexT> createContributionCollector() {
        // The collector receives this transaction, so the changes it records go through this
        // transaction's mapping, locks and store size.
        return new BitmapContributionAggregateCollector<>(this);
    }

    @Override
    protected ABitmapAggregateCollector<IndexT> createRemovalCollector() {
        // Like the contribution collector, the removal collector is bound to this transaction.
        return new BitmapRemovalAggregateCollector<>(this);
    }
    @Override
    public AIndexedAggregateProviderBase<IndexT> getBase() {
        return this.base;
    }

    /**
     * Keeps the maximum and never shrinks: with storeSize 10, a call with 7 leaves 10 and a call
     * with 12 sets 12. No lock is taken here.
     */
    public void updateStoreSize(int size) {
        if (size > storeSize) {
            storeSize = size;
        }
    }
    /**
     * Marks this transaction as intending to remove all data from the store.
     */
    public void removeAll() {
        this.removeAll = true;
    }

    // ==========================================================================
    // =================== Transaction lifecycle ===================
    // ==========================================================================

    @Override
    public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
        // Order matters: the superclass first, then the removal collector, then the contribution
        // collector, then the mapping commit, and only then is the final store size written onto
        // the base. A null collector is skipped.
        super.asyncPrepareCommit(sync, epoch);
        if (this.removalCollector != null) {
            this.removalCollector.prepareCommit(epoch);
        }
        if (this.contributionCollector != null) {
            this.contributionCollector.prepareCommit(epoch);
        }
        this.base.pointToAggregateMapping.commit(epoch);
        // storeSize is published to the base only here, so a rolled-back transaction never changes
        // the base's store size.
        this.base.aggregateStoreSize = this.storeSize;
    }

    @Override
    public void commit(IEpoch epoch) {
        // The volatile field is read once so that the pending check and the task listing both use
        // the same executor instance.
        final TransactionOperationExecutor executor = this.operationExecutor;
        if (executor != null && executor.hasPendingTasks()) {
            final List<CountedCompleter<?>> pendingTasksAndParents =
                    CompleterUtil.collectTasks(executor.getPendingTasks());
            final String message =
                    "Commit on bitmap partition transaction "
                            + this
                            + " was called while some tasks on the partition"
                            + "are still in progress. This may highly lead to an inconsistent state. Pending tasks:\n"
                            + CompleterUtil.getSummary(pendingTasksAndParents);
            // With assertions enabled this throws an AssertionError carrying the summary.
            // Otherwise only the warning is logged and commit returns. Commit has no other work.
            assert false : message;
            LOGGER.warning(message);
        }
    }

    @Override
    public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
        // Delegates to the synchronous commit and does not touch the sync completer.
        commit(epoch);
    }

    @Override
    public void rollback() {
        // Only the mapping is rolled back; the base store size needs nothing, because it is
        // written only during prepare-commit.
        this.base.pointToAggregateMapping.rollback();
    }

    /**
     * The task's pool id selects the executor's pool on first use; every task of this transaction
     * is expected to carry that same pool id.
     */
    public void addTask(final IndexedPartitionedAggregateCollector.ContributionTask contributionTask) {
        final int poolId = contributionTask.getPoolId();
        final TransactionOperationExecutor executor = getOrCreateExecutor(poolId);
        final CountedCompleter<?> countedCompleter =
                buildCountedCompleterForContributionTask(contributionTask);
        executor.accept(countedCompleter);
    }

    /**
     * Double-checked locking: the volatile field makes a fully built executor visible to other
     * threads without a lock. The first caller's poolId wins. With assertions disabled, a later
     * call with another poolId still returns the first executor, so its tasks run on the first
     * pool.
     */
    private TransactionOperationExecutor getOrCreateExecutor(final int poolId) {
        TransactionOperationExecutor executor = this.operationExecutor;
        if (executor == null) {
            synchronized (this) {
                executor = this.operationExecutor;
                if (executor == null) {
                    this.operationExecutor = executor = new TransactionOperationExecutor(poolId);
                }
            }
        }
        assert executor.poolId == poolId
                : "Multiple pools provided to execute this partition tasks";
        return executor;
    }

    /**
     * Wraps the task's runnable in a cancellable counted completer whose parent is the task's
     * external parent, so that parent is notified when the runnable completes.
     */
    private CountedCompleter<?> buildCountedCompleterForContributionTask(
            final IndexedPartitionedAggregateCollector.ContributionTask contributionTask) {
        final CountedCompleter<?> parentToNotify = contributionTask.getExternalParentToNotify();
        return CancellableCountedRunnable.running(
                parentToNotify, unused -> contributionTask.getRunnable().run());
    }

    // ==========================================================================
    // =================== Bitmap specific transaction methods ===================
    // ==========================================================================

    @Override
    public void expandLocations(
            IAggregateCollector.IAggregateCollectorExpansionContext expansionContext,
            List<? extends IAggregateCollector> contributionCollectors,
            List<? extends IAggregateCollector> removalCollectors,
            List<? extends IHierarchy> hierarchies,
            Collection<? extends ILocation> locations,
            boolean computeRemovedCandidates,
            IExpandLocationsResult result) {

        // The expansion context must be the bitmap expansion context type, or the cast throws
        // ClassCastException; its compiled filter is shared by every impact holder built below.
        final IInternalHierarchicalMapping mapping = this.base.getHierarchicalMapping();
        AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT>
                compiledFilter =
                        ((AIndexedPartitionedAggregateProviderTransaction
                                                        .BitmapAggregateCollectorExpansionContext)
                                        expansionContext)
                                .getCompiledFilter();

        // Once the result has overflowed, impacted-location expansion is skipped entirely.
        if (!result.hasOverflowed()) {
            final Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>>
                    impactedPointsPerBase = new HashMap<>();

            // Contributions and removals are merged into the same map, so a base touched by both
            // gets a single holder containing bitmaps from both.
            if (contributionCollectors != null) {
                addImpactedPoints(compiledFilter, contributionCollectors, impactedPointsPerBase);
            }
            if (removalCollectors != null) {
                addImpactedPoints(compiledFilter, removalCollectors, impactedPointsPerBase);
            }
            // Every holder is completed after all bitmaps have been added and before any location
            // is expanded.
            for (ImpactBitmapsHolder<IndexT> bitmaps : impactedPointsPerBase.values()) {
                bitmaps.complete();
            }
            final Set<ILocation> impactedLocations =
                    expandLocations(
                            mapping,
                            hierarchies,
                            locations,
                            impactedPointsPerBase,
                            result.getExpandedLocationsMaxSize(),
                            this.base.printTimings);
            // impactedLocations is null when an expansion gave up; it is handed to the result
            // unchanged.
            result.addExpandedLocations(impactedLocations);
        }

        // Overflow is checked again because the step above may have just made the result overflow;
        // candidates are only computed on request and when at least one removal collector exists.
        if (computeRemovedCandidates
                && !result.hasOverflowed()
                && (removalCollectors != null && !removalCollectors.isEmpty())) {

            final Set<ILocation> removedLocationsCandidates =
                    expandRemovedLocationsCandidates(
                            compiledFilter,
                            removalCollectors,
                            hierarchies,
                            locations,
                            result.getExpandedLocationsMaxSize());
            result.addRemovedLocationsCandidates(removedLocationsCandidates);
        }
    }

    /**
     * Returns the union of each location's expansion, or null when any location fails. For
     * example, with three locations where the second fails, the third is never processed and null
     * is returned, which is logged as "infinite".
     */
    protected Set<ILocation> expandLocations(
            IInternalHierarchicalMapping mapping,
            List<? extends IHierarchy> hierarchies,
            Collection<? extends ILocation> locations,
            Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>>
                    impactedPointsPerBase,
            int maxSize,
            boolean printTimings) {

        final long start = System.nanoTime();

        Set<ILocation> results = new HashSet<>();
        for (final ILocation location : locations) {
            if (!expandLocation(
                    mapping,
                    hierarchies,
                    location,
                    impactedPointsPerBase,
                    maxSize,
                    printTimings,
                    results)) {
                results = null;
                break;
            }
        }

        // Timings are measured on every call but only logged when the base asks for them and INFO
        // is enabled.
        if (printTimings && LOGGER.isLoggable(Level.INFO)) {
            final long elapsed = System.nanoTime() - start;
            LOGGER.info(
                    AIndexedExpandLocationProcedure.class.getSimpleName()
                            + " expanded "
                            + locations.size()
                            + " locations into "
                            + (results == null ? "infinite" : results.size())
                            + " locations, in "
                            + elapsed / 1_000_000
                            + "ms.");
        }

        return results;
    }

    /**
     * Adds this location's expansion to results and returns whether it fit. Results can still grow
     * when false is returned, because the caller discards the whole set in that case.
     */
    protected boolean expandLocation(
            IInternalHierarchicalMapping mapping,
            List<? extends IHierarchy> hierarchies,
            ILocation location,
            Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>>
                    impactedPointsPerBase,
            int maxSize,
            boolean printTimings,
            Set<ILocation> results) {

        final long start = System.nanoTime();
        // Levels between the cleansed location's depth and the location's own depth, for each
        // hierarchy, are the ones to expand.
        StandardScopeLocation scopeLoc = StandardScopeLocation.asStandardScope(location, mapping);

        List<ILevelInfo> levelsToExpand = null;

        final ILocation cleansedLocation = scopeLoc.getCleansedLocation();
        int numHierarchies = location.getHierarchyCount();
        for (int h = 0; h < numHierarchies; h++) {
            // The hierarchies list is read at h + 1, so location hierarchy h is matched with the
            // next list entry, and the first list entry is never used here.
            List<ILevelInfo> levels = hierarchies.get(h + 1).getLevels();
            // Example: cleansed depth 0 and location depth 1 adds level 0. Location depth 2 adds
            // level 0 and then returns false at l = 1. Cleansed depth 1 returns false straight
            // away.
            for (int l = cleansedLocation.getLevelDepth(h); l < location.getLevelDepth(h); l++) {
                if (l > 0) {
                    // Expansion below the first level is not handled: report the location as not expanded
                    return false;
                }
                // levelsToExpand stays null when no hierarchy needs expansion, and null is what
                // the procedure then receives.
                if (levelsToExpand == null) {
                    levelsToExpand = new ArrayList<>();
                }
                levelsToExpand.add(levels.get(l));
            }
        }

        final AIndexedExpandLocationProcedure<IndexT> procedure =
                createProcedure(scopeLoc, levelsToExpand, hierarchies, mapping, maxSize);

        // Each base's holder is fed in turn; once the procedure returns false, the remaining bases
        // are not processed.
        for (Map.Entry<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> impactEntry :
                impactedPointsPerBase.entrySet()) {
            if (!procedure.process(impactEntry.getKey(), impactEntry.getValue())) {
                break;
            }
        }

        // A null result counts as failure. A negative maxSize means no limit. For example, maxSize
        // 5 with 6 expanded locations still adds all 6 but returns false.
        final List<ILocation> expansionResult = procedure.complete(maxSize);
        boolean contributedResult;
        if (expansionResult != null) {
            results.addAll(expansionResult);
            contributedResult = maxSize < 0 || expansionResult.size() <= maxSize;
        } else {
            contributedResult = false;
        }

        if (printTimings && LOGGER.isLoggable(Level.INFO)) {
            final long elapsed = System.nanoTime() - start;
            LOGGER.info(
                    AIndexedExpandLocationProcedure.class.getSimpleName()
                            + " expanded "
                            + location
                            + " into "
                            + results.size()
                            + " locations, in "
                            + TimeUnit.NANOSECONDS.toMillis(elapsed)
                            + "ms.");
        }

        return contributedResult;
    }

    /**
     * Creates an {@link AIndexedExpandLocationProcedure} that will be fed with the bitmaps holders
     * to determine the expanded locations.
     */
    protected abstract AIndexedExpandLocationProcedure<IndexT> createProcedure(
            final StandardScopeLocation scopeLocation,
            final List<ILevelInfo> levelsToExpand,
            final List<? extends IHierarchy> hierarchies,
            final IInternalHierarchicalMapping mapping,
            final int maxSize);

    /**
     * Same expansion as for impacted points, but fed with the removal collectors' candidate
     * bitmaps instead.
     */
    protected Set<ILocation> expandRemovedLocationsCandidates(
            AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT>
                    compiledFilter,
            List<? extends IAggregateCollector> removalCollectors,
            List<? extends IHierarchy> hierarchies,
            Collection<? extends ILocation> locations,
            int maxSize) {

        Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>>
                removedPointsCandidatesPerBase;

        // Optimized common case where only one collector is involved.
        if (removalCollectors.size() == 1) {
            BitmapRemovalAggregateCollector<IndexT> collector =
                    ClassUtil.cast(removalCollectors.get(0));
            // A collector that does not cast, or that has no candidate bitmap, yields an empty set
            // rather than null, so the caller does not read this as a failure.
            if (collector == null || collector.removedPointsCandidatesBitmap == null) {
                return Collections.emptySet();
            }
            final AIndexedAggregateProviderBase<IndexT> collectorBase =
                    ClassUtil.cast(collector.getBase());
            // For a single collector, the holder is built directly from its bitmap with the
            // three-argument constructor, and no HashMap is allocated.
            removedPointsCandidatesPerBase =
                    Collections.singletonMap(
                            collectorBase,
                            new ImpactBitmapsHolder<>(
                                    compiledFilter,
                                    collector.removedPointsCandidatesBitmap,
                                    collectorBase.bitmapMatcher));
        } else {
            removedPointsCandidatesPerBase = new HashMap<>();
            // Collectors that fail the cast or lack a candidate bitmap are skipped; the others are
            // grouped by base, each base using its own bitmap matcher.
            for (IAggregateCollector _collector : removalCollectors) {
                BitmapRemovalAggregateCollector<IndexT> collector =
                        ClassUtil.cast(_collector);
                if (collector != null && collector.removedPointsCandidatesBitmap != null) {
                    final AIndexedAggregateProviderBase<IndexT> collectorBase =
                            collector.getBase();
                    final ImpactBitmapsHolder<IndexT> impactedPoints =
                            removedPointsCandidatesPerBase.computeIfAbsent(
                                    collectorBase,
                                    base ->
                                            new ImpactBitmapsHolder<>(
                                                    compiledFilter, base.bitmapMatcher));
                    impactedPoints.impactedPointsBitmaps.add(
                            collector.removedPointsCandidatesBitmap);
                }
            }
            // Each holder is completed once all of its bitmaps are in, before expansion reads it.
            for (ImpactBitmapsHolder<IndexT> bitmaps : removedPointsCandidatesPerBase.values()) {
                bitmaps.complete();
            }
        }
        return expandLocations(
                this.getBase().getHierarchicalMapping(),
                hierarchies,
                locations,
                removedPointsCandidatesPerBase,
                maxSize,
                this.getBase().printTimings);
    }

    /**
     * Groups each collector's impacted-point bitmap under that collector's base, creating the
     * holder with the base's matcher the first time the base is seen. Null list entries are
     * skipped.
     */
    protected void addImpactedPoints(
            AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT>
                    compiledFilter,
            List<? extends IAggregateCollector> collectors,
            Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>>
                    impactedPointsPerBase) {
        for (IAggregateCollector _coll : collectors) {
            if (_coll != null) {
                final ABitmapAggregateCollector<IndexT> coll = ClassUtil.cast(_coll);
                final AIndexedAggregateProviderBase<IndexT> collectorBase = coll.getBase();
                final ImpactBitmapsHolder<IndexT> impactedPoints =
                        impactedPointsPerBase.computeIfAbsent(
                                collectorBase,
                                base ->
                                        new ImpactBitmapsHolder<>(compiledFilter, base.bitmapMatcher));
                impactedPoints.impactedPointsBitmaps.add(coll.impactedPointsBitmap);
            }
        }
    }

    /**
     * Single-consumer executor: queued completers are processed one at a time by a consumer task
     * that is submitted to the transaction pool of the mixed-workload pool for poolId.
     */
    protected static class TransactionOperationExecutor
            extends AAsyncConsumer<CountedCompleter<?>> {

        /** Id of the pool that this task will be executed on. */
        private final int poolId;

        /**
         * The most recent queue node handed to processing, read by hasPendingTasks from other
         * threads, hence volatile.
         */
        private volatile SingleConsumerQueue.INode<CountedCompleter<?>> lastSeenNode;

        /**
         * @param poolId Id of the pool on which countedCompleters will be run
         */
        public TransactionOperationExecutor(final int poolId) {
            // Starts with no node seen, so hasPendingTasks reports false until the first node is
            // processed.
            super(null, 1);
            this.poolId = poolId;
            this.lastSeenNode = null;
        }

        @Override
        protected void forkOrSubmitTask(final ForkJoinTask<?> task) {
            // The consumer task is submitted or forked onto the transaction pool that belongs to
            // this executor's pool id.
            AtotiThreadPool.submitOrFork(
                    AtotiPools.getMixedWorkloadPool(this.poolId).getTransactionPool(), task);
        }

        @Override
        protected void process(final SingleConsumerQueue.INode<CountedCompleter<?>> node) {
            // The node is recorded before it is processed, so hasPendingTasks sees it as soon as
            // its work starts.
            this.lastSeenNode = node;
            super.process(node);
        }

        @Override
        protected void process(final CountedCompleter<?> item) {
            // The completer runs on the consumer thread itself, and each item finishes before the
            // next one starts.
            item.compute();
        }

        /** @return {@code true} if there are pending tasks, {@code false} otherwise. */
        public boolean hasPendingTasks() {
            // lastSeenNode cannot be consumed yet if no task are pending (because it
            // means that the last
            // Node added in the queue is still not processed)
            return this.lastSeenNode != null && this.lastSeenNode.getNext() != null;
        }

        /**
         * @return A copy of the pending tasks.
         */
        public Collection<CountedCompleter<?>> getPendingTasks() {
            final Collection<CountedCompleter<?>> tasks = new ArrayList<>();
            // Copies the superclass queue into a new list, so callers can walk it without touching
            // the live queue.
            this.queue.forEach(tasks::add);
            return tasks;
        }
    }
}
