package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.SharedSpan;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;

import java.util.concurrent.ForkJoinTask;

import lombok.Getter;

/**
 * Primitive retrieval used to get the aggregated values of the measures in a location on a given
 * partition of an indexed aggregate provider.
 * <p>
 * It gives access to its execution context through {@link #getExecutionContext()} and retrieves the
 * values with {@link IndexedAggregateProviderVersion#retrieveAggregatesWithoutAnalysisLevels}.
 *
 * @param <IndexT> The bitmap index used by the provider partition holding the values to retrieve.
 */
public class BitmapPrimitiveAggregatesRetrieval<IndexT extends IBitmapIndex> extends APrimitiveAggregatesRetrieval {

    /**
     * The provider partition holding the values to retrieve.
     */
    private final ISquashableAggregateProviderVersion providerPartition;

    /**
     * The execution context used with {@link #providerPartition}.
     */
    @Getter
    private final IIndexedAggregateProviderExecutionContext executionContext;

    /**
     * The initial location on the hierarchical mapping for the execution context.
     */
    private final IScopeLocation executionScope;

    /**
     * The standardized location on the standardized hierarchical mapping for the provider.
     */
    private final StandardScopeLocation standardScope;

    /**
     * The {@link SharedSpan} allocated for this retrieval.
     */
    private final SharedSpan sharedSpan;

    /**
     * @param parent            The parent task for this retrieval.
     * @param location          The location of this retrieval.
     * @param executionScope    The initial location on the hierarchical mapping for the execution context.
     * @param standardScope     The standardized location on the standardized hierarchical mapping for the provider.
     * @param executionPlan     The execution plan that will compute this retrieval.
     * @param partition         The partition on which this context has been executed.
     * @param providerPartition The provider partition holding the values to retrieve.
     * @param poolId            The completion pool id.
     * @param executionContext  The execution context providing pre-computed or lazy-loaded optimizations.
     * @param sharedSpan        The {@link SharedSpan} allocated for this retrieval.
     */
    public BitmapPrimitiveAggregatesRetrieval(
            final ISubTask<?> parent,
            final IScopeLocation location,
            final IScopeLocation executionScope,
            final StandardScopeLocation standardScope,
            final IExecutionPlan executionPlan,
            final int partition,
            final ISquashableAggregateProviderVersion providerPartition,
            final int poolId,
            final IIndexedAggregateProviderExecutionContext executionContext,
            SharedSpan sharedSpan) {
        super(parent, executionPlan, location, partition);
        this.providerPartition = providerPartition;
        this.executionContext = executionContext;
        this.executionScope = executionScope;
        this.standardScope = standardScope;
        this.sharedSpan = sharedSpan;

        // Sets the pool this retrieval should complete in; complete() asserts that it runs there.
        setPreferredCompletionPoolId(poolId);
    }

    /**
     * Closes the span for this partition when the task fails outside completeResult, so it does
     * not stay open.
     */
    @Override
    public void onExceptionalCompletion(Throwable ex) {
        this.sharedSpan.stopSpan(this.partition);
    }

    private String getDebugInfo() {
        return "Retrieval " + this + " should be executed in " +
                AtotiPools.getMixedWorkloadPool(getPreferredCompletionPoolId()).getQueryPool() +
                " but is in " + ForkJoinTask.getPool();
    }

    @Override
    public void complete() throws Throwable {
        // Only checked with assertions on; both the query and transaction pools of the preferred
        // mixed pool count as correct.
        assert checkCurrentPool() : getDebugInfo();
        super.complete();
    }

    @Override
    public IHierarchicalMapping getHierarchicalMapping() {
        return this.providerPartition.getHierarchicalMapping();
    }

    /**
     * The transaction pool is also accepted, so completing from a transaction thread of the same
     * pool passes.
     */
    protected boolean checkCurrentPool() {
        IMixedWorkloadPool mixedPool = AtotiPools.getMixedWorkloadPool(this.getPreferredCompletionPoolId());
        return ConcurrencyUtils.inPool(mixedPool.getQueryPool())
                || ConcurrencyUtils.inPool(mixedPool.getTransactionPool());
    }

    @Override
    protected void completeResult() throws Throwable {
        // The timer and span start before the empty-measure check, so even a retrieval with no
        // measures is timed and traced.
        startElapsedTimer();
        sharedSpan.startSpan(this.partition);
        try {
            // No measures gives a null result, the same as the merger does.
            if (this.getMeasures().isEmpty()) {
                this.setRawResult(null);
            } else {
                // The cast assumes the partition is an IndexedAggregateProviderVersion; any other
                // squashable version fails here with a ClassCastException.
                @SuppressWarnings("unchecked")
                IndexedAggregateProviderVersion<IndexT> underlyingProvider =
                        (IndexedAggregateProviderVersion<IndexT>) providerPartition;

                // The execution scope must be the very same object as the location, not just equal
                // to it.
                assert this.executionScope == this.location;
                final IInternalAggregatesRetrievalResult result = underlyingProvider.retrieveAggregatesWithoutAnalysisLevels(
                        this, standardScope, executionContext, executionPlan::spawnRetrievalResultTracker
                );
                this.setRawResult(result);
            }
        } catch (RuntimeException e) {
            sharedSpan.recordException(this.partition, e);
            throw e;
        } finally {
            sharedSpan.stopSpan(this.partition);
        }
    }

    /**
     * Execution context tasks are expected subtasks and are not reported.
     */
    @Override
    protected void handleNonRetrievalSubTask(ISubTask<?> subTask) {

        // ExecutionContextTask subtasks are expected and ignored; any other non-retrieval subtask
        // is still logged as a warning.
        if (!(subTask instanceof AIndexedAggregateProviderBase.ExecutionContextTask)) {
            super.handleNonRetrievalSubTask(subTask);
        }
    }

}
