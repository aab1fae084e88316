package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.BitmapPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.CacheRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PrimitiveAnalysisAggregationRetrieval;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.internal.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * Implementation of {@link IRetrievalInfo} for a primitive pivot retrieval
 */
@EqualsAndHashCode(callSuper = true)
public class AggregateRetrievalInfo extends NoOpAggregateRetrievalInfo {

    static final long serialVersionUID = 51100L;
    protected final List<IAggregateRetrievalInfo.RetrievalLocation> location;
    protected final List<String> measures;
    protected final String measureProvider;
    /**
     * Result sizes and timings are measurements of a run and are left out of equals and hashCode,
     * so two descriptions of the same retrieval compare equal across runs.
     */
    @EqualsAndHashCode.Exclude
    protected final int[] resultSizes;
    @EqualsAndHashCode.Exclude
    protected final Map<IRetrievalInfo.TimingDescription, long[]> timingInfo;

    /**
     * Creates a retrieval description object of a primitive retrieval.
     *
     * @param retrId    the id of the retrieval description
     * @param retrieval the retrieval to provide aggregated values
     * @param filterId  the id of the predicate associated with this retrieval
     * @param resultSizes the sizes of the results of the associated retrievals
     * @param timingInfo the detailed timing information attached to associated retrievals
     */
    public AggregateRetrievalInfo(
            int retrId,
            final IAggregatesRetrieval retrieval,
            int filterId,
            int[] resultSizes, Map<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
        super(retrId, retrieval, filterId);
        // The execution plan must be an ExecutionPlan, or this cast throws ClassCastException.
        final ExecutionPlan execPlan = (ExecutionPlan) retrieval.getExecutionPlan();
        this.location = convertLocation(retrieval.getLocation(), retrieval.getLocation().getHierarchicalMapping());
        this.measures = retrieval.getMeasures().stream().map(IMeasureMember::toString).collect(Collectors.toList());
        this.measureProvider = String.valueOf(execPlan.getMeasuresProvider());
        this.resultSizes = resultSizes;
        this.timingInfo = timingInfo;
    }

    /**
     * Creates a retrieval description object of a primitive retrieval.
     *
     * @param retrId    the id of the retrieval description
     * @param retrieval the retrieval to provide aggregated values
     * @param filterId  the id of the predicate associated with this retrieval
     * @param timingInfo the detailed timing information attached to associated retrievals
     */
    public AggregateRetrievalInfo(
            int retrId,
            final IAggregatesRetrieval retrieval,
            int filterId,
            Map<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
        super(retrId, retrieval, filterId);
        final ExecutionPlan execPlan = (ExecutionPlan) retrieval.getExecutionPlan();
        this.location = convertLocation(retrieval.getLocation(), retrieval.getLocation().getHierarchicalMapping());
        // Measure names come from getName here, while the other constructor uses toString; the two
        // forms of the list may differ.
        this.measures = retrieval.getMeasures().stream().map(IOlapElement::getName).collect(Collectors.toList());
        this.measureProvider = String.valueOf(execPlan.getMeasuresProvider());
        // Without sibling information, the result size is a single-element array holding this
        // retrieval's own size.
        this.resultSizes = new int[]{retrieval.getResultSize()};
        this.timingInfo = timingInfo;
    }

    /**
     * Converts a {@link ILocation} into a path of levels in the cube hierarchies.
     *
     * @param location              the location to convert
     * @param locationHierarchyInfo the level information of the cube for each dimension
     * @return the list of levels traversed in the cube hierarchies
     */
    protected static List<IAggregateRetrievalInfo.RetrievalLocation> convertLocation(
            ILocation location,
            IHierarchicalMapping locationHierarchyInfo) {
        final List<IAggregateRetrievalInfo.RetrievalLocation> result = new ArrayList<>();
        final int numHierarchies = location.getHierarchyCount();
        for (int h = 0; h < numHierarchies; ++h) {
            final int depth = location.getLevelDepth(h);
            // Hierarchies expressed at depth 0 carry nothing to describe and are skipped, so the
            // result can be shorter than the number of hierarchies, or empty.
            if (depth == 0) {
                continue;
            }
            // When the hierarchy has an ALL level, level 0 is that ALL member and its name is
            // written as IHierarchy.ALL_LEVEL instead of being looked up; the loop below then
            // starts at level 1. A depth of 1 on such a hierarchy means only ALL is expressed, so
            // startLevel equals depth and the hierarchy is left out of the result.
            final int startLevel = locationHierarchyInfo.hierarchyHasAll(h + 1) ? 1 : 0;
            if (startLevel < depth) {
                final IHierarchyInfo hierInfo = locationHierarchyInfo.getHierarchy(h + 1);
                final String dimension = hierInfo.getDimensionInfo().getName();
                final String hierarchy = hierInfo.getName();
                final List<String> level = new ArrayList<>(depth);
                if (startLevel == 1) {
                    level.add(IHierarchy.ALL_LEVEL);
                }
                for (int l = startLevel; l < depth; ++l) {
                    // Coordinates come from the mapping's own indexing, which is shifted by one
                    // relative to the location's hierarchy index h (the measures hierarchy is
                    // assumed to sit first in the mapping, hence getHierarchy(h + 1) too). Mixing
                    // the two indexings would pick the levels of the neighbouring hierarchy.
                    final ILevelInfo lvl = locationHierarchyInfo.getLevelInfo(locationHierarchyInfo.getCoordinate(h + 1, l));
                    level.add(lvl.getName());
                }
                final List<Object> path = new ArrayList<>(depth);
                // The path covers every level from 0, including the ALL level, so it has the same
                // length as the level list built above. For depth 3 with ALL, the levels are [ALL,
                // L1, L2] and the path has three coordinates.
                for (int l = 0; l < depth; ++l) {
                    final Object coord = location.getCoordinate(h, l);
                    // A null coordinate is a wildcard on that level and is shown as "*".
                    path.add(coord == null ? "*" : coord);
                }
                result.add(new IAggregateRetrievalInfo.RetrievalLocation(dimension, hierarchy, level, path));
            }
        }
        return result;
    }

    /**
     * Factory method used to build a {@link IAggregateRetrievalInfo} according to the information contained in the
     * first retrieval in parameter.
     *
     * @param retrieval hierarchy tree retrieval used to build the simplified tree
     * @param id        retrieval id
     * @param filterId  filter information
     * @param executionStartTime time of the beginning of DAG execution
     *                           (used to compute timing information).
     * @return the {@link IAggregateRetrievalInfo} describing the retrieval
     */
    public static IAggregateRetrievalInfo buildRetrievalInfo(
            IAggregatesRetrieval retrieval,
            int id,
            int filterId,
            long executionStartTime) {
        // A null siblings array means the retrieval has no siblings. In that case only its own
        // result size is recorded and the timing map stays empty. It is not null, so appendTiming
        // still prints the "TimingInfo:" header.
        final IAggregatesRetrieval[] siblings = retrieval.getExecutionPlan().getSiblings(retrieval);
        if (siblings == null) {
            // No siblings: no detailed timing information
            final EnumMap<IRetrievalInfo.TimingDescription, long[]> timingDetails = new EnumMap<>(IRetrievalInfo.TimingDescription.class);
            return new AggregateRetrievalInfo(id, retrieval, filterId, timingDetails);
        } else {
            // Create detailed timing information
            final EnumMap<IRetrievalInfo.TimingDescription, long[]> timingDetails = IRetrievalInfo.buildTimingDetails(siblings, executionStartTime);
            // The two timing kinds below are added only when the described retrieval is of the
            // matching type. Each helper then casts every sibling, so all siblings are expected to
            // be of that same kind, or a CacheRetrieval wrapping it.
            if (retrieval instanceof PrimitiveAnalysisAggregationRetrieval) {
                computeAggregationProcedureTiming(siblings, timingDetails);
            }
            if (retrieval instanceof BitmapPrimitiveAggregatesRetrieval) {
                computeExecutionContextTiming(siblings, timingDetails, executionStartTime);
            }

            final int[] resultSize = computeResultSizes(siblings);
            return new AggregateRetrievalInfo(id, retrieval, filterId, resultSize, timingDetails);
        }
    }

    /**
     * Computes the size of results of all the given {@link IAggregatesRetrieval} which should be printed.
     *
     * @param retrievals the retrievals for which to compute the size of the result
     * @return the size of the result of all the given {@link IAggregatesRetrieval} which should be printed
     */
    protected static int[] computeResultSizes(IAggregatesRetrieval[] retrievals) {
        // Only printable retrievals contribute, so the array can be shorter than siblings and its
        // indexes need not match the per-sibling timing arrays.
        return Arrays.stream(retrievals)
                .filter(IRetrieval::shouldBePrinted)
                .mapToInt(IAggregatesRetrieval::getResultSize)
                .toArray();
    }

    /**
     * Compute the timing durations associated with the execution context task
     * of each given retrieval.
     *
     * @param siblings retrievals to visit
     * @param timingInfo the map to store the computed timing durations
     * @param executionStartTime time of the beginning of DAG execution
     */
    protected static void computeExecutionContextTiming(
            IRetrieval[] siblings,
            EnumMap<IRetrievalInfo.TimingDescription, long[]> timingInfo,
            long executionStartTime) {
        // With no siblings no entry is added, so the map holds only the keys actually computed.
        if (siblings.length > 0) {
            final long[] executionContextStartTimes = new long[siblings.length];
            final long[] executionContextElapsedTimes = new long[siblings.length];
            final int len = siblings.length;
            // Siblings that are not BitmapPrimitiveAggregatesRetrieval keep 0 in both arrays, so
            // the arrays stay aligned with siblings by index. A CacheRetrieval sibling fails the
            // instanceof test and also keeps 0, even though castBitmapRetrieval could unwrap it.
            for (int i = 0; i < len; ++i) {
                if (siblings[i] instanceof BitmapPrimitiveAggregatesRetrieval) {
                    computeContextTimings(siblings[i], executionStartTime, executionContextStartTimes, executionContextElapsedTimes, i);
                }
            }
            timingInfo.put(IRetrievalInfo.TimingDescription.EXECUTION_CONTEXT_START, executionContextStartTimes);
            timingInfo.put(IRetrievalInfo.TimingDescription.EXECUTION_CONTEXT_ELAPSED, executionContextElapsedTimes);
        }
    }

    /**
     * Compute the timing durations for the given retrieval.
     *
     * @param sibling a retrieval
     * @param executionStartTime time of the beginning of DAG execution
     * @param executionContextStartTimes array where computed start times are stored
     * @param executionContextElapsedTimes array where computed elapsed times are stored
     * @param index the index for which the computed timings are stored
     */
    @SuppressWarnings("unchecked")
    protected static void computeContextTimings(
            IRetrieval sibling,
            long executionStartTime,
            long[] executionContextStartTimes,
            long[] executionContextElapsedTimes,
            int index) {
        final BitmapPrimitiveAggregatesRetrieval<?> retrieval = castBitmapRetrieval(sibling);
        // Start times are relative to the DAG execution start and converted from nanoseconds to
        // milliseconds. For example, a task start of 5_000_000 ns after executionStartTime gives
        // 5. The conversion truncates, so durations under 1 ms show as 0.
        executionContextStartTimes[index] = TimeUnit.NANOSECONDS.toMillis(
                ((AIndexedAggregateProviderBase.ExecutionContextTask) retrieval.getExecutionContext().getTask()).getStartTime() - executionStartTime);
        executionContextElapsedTimes[index] = TimeUnit.NANOSECONDS.toMillis(
                ((AIndexedAggregateProviderBase.ExecutionContextTask) retrieval.getExecutionContext().getTask()).getElapsedTime());
        // The execution context task is expected to finish before this retrieval starts. The check
        // applies only with assertions enabled, and it compares truncated milliseconds against raw
        // nanoseconds.
        assert executionContextStartTimes[index] + executionContextElapsedTimes[index] <
                retrieval.getStartTime() - executionStartTime;
    }

    /**
     * Cast the given retrieval into a {@link BitmapPrimitiveAggregatesRetrieval}.
     *
     * @param retrieval {@link IRetrieval} to cast
     * @return the retrieval itself or its underlying retrieval if it is a {@link CacheRetrieval}
     */
    protected static BitmapPrimitiveAggregatesRetrieval<?> castBitmapRetrieval(IRetrieval retrieval) {
        // A cached retrieval is unwrapped so the timing of the retrieval that actually computed
        // the aggregates is read.
        if (retrieval instanceof CacheRetrieval) {
            return (BitmapPrimitiveAggregatesRetrieval) ClassUtil.cast(((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) retrieval).getUnderlyingRetrieval());
        }
        else {
            return (BitmapPrimitiveAggregatesRetrieval) ClassUtil.cast(retrieval);
        }
    }

    /**
     * Compute the aggregation procedure timing for each given retrieval.
     *
     * @param siblings retrievals to visit
     * @param timingInfo the map to store the computed timing durations
     */
    protected static void computeAggregationProcedureTiming(
            IRetrieval[] siblings,
            EnumMap<IRetrievalInfo.TimingDescription, long[]> timingInfo) {
        if (siblings.length > 0) {
            final long[] aggregationProcedureTime = new long[siblings.length];
            final int len = siblings.length;
            for (int i = 0; i < len; ++i) {
                final PrimitiveAnalysisAggregationRetrieval retrieval = castPrimitiveRetrieval(siblings[i]);
                aggregationProcedureTime[i] = TimeUnit.NANOSECONDS.toMillis(retrieval.getAggregationProcedureTime());
            }
            timingInfo.put(IRetrievalInfo.TimingDescription.AGGREGATION_PROCEDURE, aggregationProcedureTime);
        }
    }

    /**
     * Cast the given retrieval into a {@link PrimitiveAnalysisAggregationRetrieval}.
     *
     * @param retrieval {@link IRetrieval} to cast
     * @return the retrieval itself or its underlying retrieval if it is a {@link CacheRetrieval}
     */
    protected static PrimitiveAnalysisAggregationRetrieval castPrimitiveRetrieval(IRetrieval retrieval) {
        if (retrieval instanceof CacheRetrieval) {
            return (PrimitiveAnalysisAggregationRetrieval) ClassUtil.cast(((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) retrieval).getUnderlyingRetrieval());
        } else {
            return (PrimitiveAnalysisAggregationRetrieval) ClassUtil.cast(retrieval);
        }
    }

    @Override
    public void appendRetrievalDetail(int indentation, StringBuilder sb) {
        appendRetrievalHeader(indentation, sb);
        sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
        CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Location= ").append(this.location).append(CancellableCountedCompleterWithChildren.NEWLINE);
        CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Measures= ").append(this.measures).append(CancellableCountedCompleterWithChildren.NEWLINE);
        CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("FilterId= ").append(this.filterId).append(CancellableCountedCompleterWithChildren.NEWLINE);
        CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Partitioning= ").append(this.getPartitioning()).append(CancellableCountedCompleterWithChildren.NEWLINE);
        CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("Measures provider= ").append(this.measureProvider).append(CancellableCountedCompleterWithChildren.NEWLINE);
        CancellableCountedCompleterWithChildren.indent(sb, indentation + 1).append("resultSizes= ").append(Arrays.toString(this.resultSizes)).append(CancellableCountedCompleterWithChildren.NEWLINE);
        appendTiming(indentation + 1, sb);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTiming(int indentation, StringBuilder sb) {
        // The map is null only if a caller passes null to a constructor; buildRetrievalInfo always
        // supplies one.
        if (this.timingInfo != null) {
            CancellableCountedCompleterWithChildren.indent(sb, indentation).append("TimingInfo:").append(CancellableCountedCompleterWithChildren.NEWLINE);
            // Keys are iterated in the map's order. With an EnumMap, as built by
            // buildRetrievalInfo, that is the enum declaration order. Each value array is printed
            // with one slot per sibling.
            this.timingInfo.keySet().forEach(k ->
                    CancellableCountedCompleterWithChildren.indent(sb, indentation + 1)
                            .append(k)
                            .append(Arrays.toString(this.timingInfo.get(k)))
                            .append(CancellableCountedCompleterWithChildren.NEWLINE));
        }
    }

    @Override
    public List<IAggregateRetrievalInfo.RetrievalLocation> getLocation() {
        return this.location;
    }

    @Override
    public List<String> getMeasures() {
        return this.measures;
    }

    @Override
    public String getMeasureProvider() {
        return this.measureProvider;
    }

    @Override
    public Map<IRetrievalInfo.TimingDescription, long[]> getTimingInfo() {
        return this.timingInfo;
    }

    @Override
    public List<String> getUnderlyingDataNodes() {
        return Collections.emptyList();
    }

    @Override
    public int[] getResultSizes() {
        return this.resultSizes;
    }

}
