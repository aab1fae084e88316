package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Setter;

/**
 * Base implementation of {@link IRetrievalMerger} merging primitive partial retrievals.
 */
public abstract class APrimitiveRetrievalMerger extends APrimitiveAggregatesRetrieval implements IRetrievalMerger {

    /**
     * The hierarchical mapping of {@link #subPlan}.
     */
    protected final IHierarchicalMapping mapping;
    /**
     * The sub-execution plan containing the subtasks to merge.
     */
    protected final ExecutionPlan subPlan;
    /**
     * Whether this merger is used. An unused merger is printed as a used sibling merger, if any.
     */
    @Setter
    protected boolean isUsed = false;

    /**
     * Constructor without measure.
     *
     * @param parent The parent task for this retrieval.
     * @param executionPlan The execution plan for which the primitive contexts have a result to merge.
     * @param location The location of this retrieval.
     * @param partition The partition on which the contexts that can be merged by this merger have been
     *    executed.
     * @param subPlan The sub-plan from which the results for this merger have been retrieved
     * @param mapping The mapping of {@code subPlan}
     */
    protected APrimitiveRetrievalMerger(final ISubTask<?> parent, final ExecutionPlan executionPlan, final IScopeLocation location, final int partition, ExecutionPlan subPlan, final IHierarchicalMapping mapping) {
        super(parent, executionPlan, location, partition);
        this.subPlan = subPlan;
        this.mapping = mapping;
    }

    @Override
    public IHierarchicalMapping getHierarchicalMapping() {
        return this.mapping;
    }

    @Override
    public boolean addMeasures(final Collection<? extends IMeasureMember> measures) {
        // The merger's own measures are updated first, then the same measures are pushed to every
        // subtask retrieval it merges, so the partial retrievals compute exactly what this merger
        // will combine.
        boolean changed = super.addMeasures(measures);
        final Collection<IAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
        for (var subtaskRetr : subtaskRetrievals) {
            // Null subtasks and subtasks this merger does not merge are skipped; only merged ones
            // are cast to IPrimitiveRetrieval.
            if (subtaskRetr != null && shouldBeMerged(subtaskRetr)) {
                // The result is OR-ed so the call reports a change if this merger or any merged
                // subtask gained a measure.
                changed |= ((IPrimitiveRetrieval) subtaskRetr).addMeasures(measures);
            }
        }
        return changed;
    }

    @Override
    public void clearMeasures() {
        // Clearing mirrors addMeasures: the merger and each merged subtask are emptied together so
        // their measure sets stay aligned.
        super.clearMeasures();
        final Collection<IAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
        for (var subtaskRetr : subtaskRetrievals) {
            if (subtaskRetr != null && shouldBeMerged(subtaskRetr)) {
                ((IPrimitiveRetrieval) subtaskRetr).clearMeasures();
            }
        }
    }

    @Override
    public Collection<IAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
        return RetrievalMergerSubtasksToPrintUtil.getSubtaskRetrievalsToPrint(this);
    }

    @Override
    public IAggregatesRetrieval getRetrievalToPrint() {
        // If this is not used, a used sibling merger is printed instead, if any
        if (!this.isUsed) {
            // An unused merger is printed as the first used PrimitiveResultsMerger sibling; if
            // none is used, this one is printed.
            IAggregatesRetrieval[] siblings = this.executionPlan.getSiblings(this);
            for (var retrieval : siblings) {
                if (retrieval instanceof PrimitiveResultsMerger primitiveResultsMerger && primitiveResultsMerger.isUsed) {
                    return retrieval;
                }
            }
        }
        return this;
    }

    @Override
    public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
        // Uses the filter of the execution plan
        return Collections.singleton(new AggregatesRetrievalDefinition(this.location, this.executionPlan.getFilter(), this.measures));
    }

    /**
     * Returns no children so they are not printed twice, but still adds their elapsed times to
     * this merger's time the first time it is called.
     */
    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
        // Sub task primitive retrievals are not separately printed because this retrieval will print them itself
        if (this.contributingChildren == null) {
            Set<IAggregatesRetrieval> children = super.getContributingChildren();
            long childrenElapsedTime_ms = 0;
            for (IAggregatesRetrieval child : children) {
                childrenElapsedTime_ms += child.getElapsedTime();
            }
            // Adds up the children time. It will be an approximation since concurrent threads will have run at
            // the same time.
            this.elapsedTime += childrenElapsedTime_ms;
        }
        // Children are printed by this merger itself, so none are reported as contributing.
        return Collections.emptySet();
    }

    @Override
    public void setSharedResultBetweenPlans() {
        // Only valid when exactly one subtask retrieval has a result; with two or more,
        // mergeHolder would not know which partition to share.
        final List<IAggregatesRetrieval> resultsToMerge = getMergedRetrievalsWithNonNullResults();
        assert resultsToMerge.size() == 1;
        // Share cache entry between both the local and the subplan
        ExecutionPlan.mergeHolder(
                this.measures,
                this.getLocation(),
                (ExecutionPlan) this.getExecutionPlan(),
                this.getPartition(),
                this.subPlan, resultsToMerge.get(0).getPartition());
        // Share reference between both merger
        this.setRawResult(resultsToMerge.get(0).getResult());
    }

    /**
     * Collects the not {@code null} results of the retrievals to merge.
     *
     * @return List of subtask retrievals with non-{@code null} results.
     */
    protected List<IAggregatesRetrieval> getMergedRetrievalsWithNonNullResults() {
        // Null subtasks are skipped; unlike completeResult, this does not check shouldBeMerged.
        Collection<IAggregatesRetrieval> retrievals = getSubtaskRetrievals();
        List<IAggregatesRetrieval> resultsToMerge = new ArrayList<>();
        for (IAggregatesRetrieval ret: retrievals) {
            IInternalAggregatesRetrievalResult result = ret == null ? null : ret.getResult();
            if (result != null) {
                resultsToMerge.add(ret);
            }
        }
        return resultsToMerge;
    }

    /**
     * Implementation merging primitive retrievals using the plan to which it belongs.
     */
    public static class PrimitiveResultsMerger extends APrimitiveRetrievalMerger {

        public PrimitiveResultsMerger(final ISubTask<?> parent, final ExecutionPlan executionPlan, final IScopeLocation location, final int partition, final ExecutionPlan subPlan, final IHierarchicalMapping mapping) {
            super(parent, executionPlan, location, partition, subPlan, mapping);
        }

        @Override
        public boolean shouldBeMerged(IAggregatesRetrieval retrieval) {
            // Every subtask is expected to be primitive and share this merger's scope; the check
            // runs only with assertions on.
            assert retrieval instanceof IPrimitiveRetrieval && retrieval.getLocation().getScope().equals(this.location.getScope());
            return true;
        }

        @Override
        protected void completeResult() throws Throwable {
            startElapsedTimer();
            // With no measures there is nothing to merge, and the result stays null rather than an
            // empty result.
            if (getMeasures().isEmpty()) {
                this.setRawResult(null);
                return;
            }
            final Collection<IAggregatesRetrieval> retrievals = getSubtaskRetrievals();
            // Results are indexed by partition number, so the array must be as long as the
            // sub-plan's maximum partition count. If two subtasks report the same partition, the
            // later one overwrites the earlier.
            final IInternalAggregatesRetrievalResult[] resultsByPartitionNum = new IInternalAggregatesRetrievalResult[this.subPlan.getMaxNumPartitions()];
            for (var retr : retrievals) {
                if (retr != null && shouldBeMerged(retr)) {
                    final IInternalAggregatesRetrievalResult partResult = retr.getResult();
                    if (partResult != null) {
                        // Each partial result is cut down to this merger's measures before
                        // merging, since the subtask may hold more.
                        final IInternalAggregatesRetrievalResult restrictedResult = partResult.restrictToMeasures(this.getMeasures());
                        resultsByPartitionNum[retr.getPartition()] = restrictedResult;
                    }
                }
            }
            // Walking the array in index order hands the sub-plan its partial results sorted by
            // partition.
            List<IInternalAggregatesRetrievalResult> resultsToMerge = new ArrayList<>(resultsByPartitionNum.length);
            for (IInternalAggregatesRetrievalResult result: resultsByPartitionNum) {
                if (result != null) {
                    resultsToMerge.add(result);
                }
            }
            int numResults = resultsToMerge.size();

            // Zero results give an empty result, not null. One result is shared rather than
            // copied. Two or more are merged by the sub-plan.
            if (numResults == 0) {
                setRawResult(getEmptyResult());
            } else if (numResults == 1) {
                setSharedResultBetweenPlans();
            } else {
                // The partial results are merged by the sub plan
                final IInternalAggregatesRetrievalResult result = this.subPlan.mergePrimitiveResults(resultsToMerge);
                setRawResult(result);
            }
        }
    }

    /**
     * Implementation of an empty {@link IRetrievalMerger} to be declared when no partial contexts can be merged in the current plan.
     */
    public static class NoCorrespondingPartitionPrimitiveResultsMerger extends PrimitiveResultsMerger {

        public NoCorrespondingPartitionPrimitiveResultsMerger(final ISubTask<?> parent, final ExecutionPlan executionPlan, final IScopeLocation location, final Collection<? extends IMeasureMember> measures, final int partition, final ExecutionPlan subPlan, final IHierarchicalMapping mapping) {
            super(parent, executionPlan, location, partition, subPlan, mapping);
            // Measures are set directly because this merger never forwards them through
            // addMeasures to subtasks.
            this.measures.addAll(measures);
        }

        @Override
        public boolean shouldBeMerged(IAggregatesRetrieval retrieval) {
            // Nothing is merged, so addMeasures and clearMeasures never reach the subtasks.
            return false;
        }

        /**
         * No result is set here; this only checks that no subtask produced data that would be
         * silently lost.
         */
        @Override
        protected void completeResult() throws Throwable {
            // No child may have a non-empty result, since it could not be merged in this plan
            for (IAggregatesRetrieval retr : this.getSubtaskRetrievals()) {
                if (retr != null) {
                    final IInternalAggregatesRetrievalResult partResult = retr.getResult();
                    // A null or empty partial result is allowed; only a non-empty one fails.
                    if (partResult != null && !partResult.isEmpty()) {
                        throw new IllegalStateException(String.format("A partial primitive retrieval %s could not be merged because its corresponding partition " +
                                "(computed as %s) was not found in the parent execution plan %s.", retr, this.partition, this.subPlan));
                    }}
            }
        }
    }

}
