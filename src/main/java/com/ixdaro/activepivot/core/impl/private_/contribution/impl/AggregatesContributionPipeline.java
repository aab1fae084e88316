package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import lombok.Generated;

/**
 * Contribution pipeline that handles the pre-aggregated values coming from the database.<br>
 * When a contributions is done, this pipeline:
 *
 * <ul>
 *   <li>Executes the removals of the given contribution
 *   <li>Then executes the additions of the given contribution
 * </ul>
 *
 * @see IContributionPipeline
 */
public class AggregatesContributionPipeline implements IContributionPipeline {

    /** The mapping. */
    protected final IInternalHierarchicalMapping mapping;

    /** Fields with aggregation. */
    protected final IAggregatedSelection selection;

    /** Aggregate Provider for adds contributions. */
    protected final IGlobalAggregateCollector addsCollector;

    /** Aggregate Provider for removals contributions. */
    protected final IGlobalAggregateCollector removalsCollector;

    private final AtomicLong numContributions = new AtomicLong();

    private final AtomicLong numRemovals = new AtomicLong();

    private final int[] coordinatesMapping;

    private final Map<String, IDictionary<Object>> measureDictionaries;

    /**
     * Build an {@link AggregatesContributionPipeline}.
     *
     * @param cubeMapping The mapping manager;
     * @param addsCollector The {@link IGlobalAggregateCollector} to use for additions;
     * @param removalsCollector The {@link IGlobalAggregateCollector} to use for removals;
     * @param selection The {@link IAggregatedSelection}.
     */
    public AggregatesContributionPipeline(
            final IInternalHierarchicalMapping cubeMapping,
            final Map<String, IDictionary<Object>> measureDictionaries,
            final IGlobalAggregateCollector addsCollector,
            final IGlobalAggregateCollector removalsCollector,
            final IAggregatedSelection selection) {
        super();
        this.mapping = cubeMapping;
        this.selection = selection;
        this.addsCollector = addsCollector;
        this.removalsCollector = removalsCollector;
        this.coordinatesMapping =
                selection != null ? getCoordinatesMapping(cubeMapping, selection) : null;
        this.measureDictionaries = measureDictionaries;
    }

    @Override
    public void performContributions(
            final int partitionId,
            final IRecordBlock<? extends IRecordReader> adds,
            final IRecordBlock<? extends IRecordReader> removals,
            List<int[]> dropConditionsFields,
            final ITimestamp timestamp,
            final CountedCompleter<?> parent) throws ContributionException {
        this.numContributions.addAndGet(adds.size());
        this.numRemovals.addAndGet(removals.size());

        final AggregatesContributionTask task =
                new AggregatesContributionTask(
                        parent, partitionId, adds, removals, dropConditionsFields, timestamp);

        if (null != parent) {
            // Only one sub-task will be performed: doPerform
            // (An other child/sub-task may be added internally by doPerform)
            parent.addToPendingCount(1);
        }

        AtotiThreadPool.trySubmit(task);
    }

    @Override
    public void performPreAggregatedContributions(
            int partitionId,
            IAggregateQueryResult aggregateQueryResult,
            ITimestamp timestamp,
            CountedCompleter<?> parent) {
        this.addsCollector.contribute(
                new AggregatedContributionHolder(
                        partitionId,
                        aggregateQueryResult.getPointAggregateStore(),
                        this.coordinatesMapping,
                        timestamp),
                parent);
    }

    @Override
    public void performRemoveWhere(
            int partitionId, ICondition condition, CountedCompleter<?> parent) {
        final ICubeRestriction levelCondition =
                new DatabaseConditionToCubeRestriction(this.selection, this.mapping)
                        .convert(condition);
        this.removalsCollector.removeWhere(
                new AggregateRemoveWhereHolder(partitionId, levelCondition), parent);
    }

    @Override
    public void dataChange(final CountedCompleter<?> parent) {
        this.removalsCollector.dataChange(parent);
    }

    @Override
    public void performTruncate(final CountedCompleter<?> parent) {
        this.removalsCollector.truncate(parent);
    }

    public long getNumAdds() {
        return this.numContributions.get();
    }

    public long getNumRemovals() {
        return this.numRemovals.get();
    }

    protected static int[] getCoordinatesMapping(
            IInternalHierarchicalMapping mapping, IAggregatedSelection selection) {
        var factGroupByFields = selection.getGroupByFields().stream().map(AliasedField::getAlias).toList();

        // For each level in the mapping, identify the index of the associated
        // column in the selection group by.
        var indices =
                IntStream.range(0, mapping.getStandardCoordinateCount())
                        .mapToObj(mapping::getFactSelectionField)
                        .map(FieldFromSelection::alias)
                        .mapToInt(factGroupByFields::indexOf).toArray();

        if (IntStream.of(indices).anyMatch(i -> i < 0)) {
            var unmappedFields = IntStream.range(0, mapping.getStandardCoordinateCount())
                    .mapToObj(mapping::getFactSelectionField)
                    .map(FieldFromSelection::alias)
                    .filter(f -> !factGroupByFields.contains(f))
                    .toList();
            throw new IxdaRoRuntimeException("Failed to map some levels to a selection field: " + unmappedFields);
        }
        return indices;
    }

    /**
     * Task of contribution to the {@link IGlobalAggregateCollector global aggregate collector}: the
     * removals are contributed first then the additions.
     */
    protected class AggregatesContributionTask extends CancellableCountedCompleter<Void> {

        /** the serial uid */
        private static final long serialVersionUID = 50800L;

        /** id of the partition */
        final int partitionId;

        // this is a record block from the database.
        final IRecordBlock<? extends IRecordReader> adds;
        final IRecordBlock<? extends IRecordReader> removals;
        final ITimestamp timestamp;
        private final List<int[]> dropConditionsFields;

        /**
         * Constructs a contribution with both additions and removals.
         *
         * @param parent if this task is a sub task this parameter is the parent of this contribution
         *     task
         * @param partitionId Id of the partition of the database
         * @param adds the Record Block that was added
         * @param removals the record block that was removed
         * @param dropConditionsFields the fields of the drop conditions applied with the removals
         * @param timestamp the timestamp of the contribution
         */
        protected AggregatesContributionTask(
                final CountedCompleter<?> parent,
                final int partitionId,
                final IRecordBlock<? extends IRecordReader> adds,
                final IRecordBlock<? extends IRecordReader> removals,
                List<int[]> dropConditionsFields,
                final ITimestamp timestamp) {
            super(parent);
            this.partitionId = partitionId;
            this.adds = adds;
            this.removals = removals;
            this.timestamp = timestamp;
            this.dropConditionsFields = dropConditionsFields;
        }

        @Override
        protected void computeSafely() throws Throwable {
            Event event = new AggregatesContributionTaskEvent(this.partitionId);
            event.begin();

            try {
                doPerform(
                        AggregatesContributionPipeline.this.removalsCollector, // first contribute the
                        // removal
                        this.removals,
                        this.dropConditionsFields);
                doPerform(
                        AggregatesContributionPipeline.this.addsCollector, this.adds, null); // then the adds
            } finally {
                event.commit();
            }
        }

        /**
         * Contributes to a collector.
         *
         * @param contributionCollector the {@link IGlobalAggregateCollector} to contribute to.
         * @param contributions The input data.
         * @throws ContributionException if a wrapped exception is caught
         */
        protected void doPerform(
                final IGlobalAggregateCollector contributionCollector,
                final IRecordBlock<? extends IRecordReader> contributions,
                List<int[]> dropOperations)
                throws ContributionException {
            final int contributionSize = contributions == null ? 0 : contributions.size();
            if (contributionSize == 0) {
                return;
            }

            IGlobalContributionHolder snapshot =
                    new GlobalContributionHolder(
                            AggregatesContributionPipeline.this.mapping,
                            AggregatesContributionPipeline.this.measureDictionaries,
                            contributions,
                            dropOperations,
                            this.partitionId,
                            this.timestamp);
            contributionCollector.contribute(snapshot, this);
        }

        @StackTrace(value = false)
        @Category({"Atoti", "Server", "Cube"})
        @Label("AggregatesContributionTask")
        @Name("atoti.server.cube.AggregatesContributionTaskEvent")
        @Description("Task that aggregates the updates from the database into the collectors")
        private static final class AggregatesContributionTaskEvent extends Event {

            @Label("Partition Id")
            @Description("The partition of the database from which the data comes")
            private final int partitionId;

            @SuppressWarnings("unused")
            @Generated
            public AggregatesContributionTaskEvent(int partitionId) {
                super();
                this.partitionId = partitionId;
            }
        }
    }
}
