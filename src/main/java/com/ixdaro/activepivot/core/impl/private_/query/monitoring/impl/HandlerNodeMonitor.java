package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The monitor of a continuous handler registered on a {@link ContextNode}.
 */
public class HandlerNodeMonitor extends AContinuousHandlerMonitor implements IMonitoredComponent {

    /** The context the handler is registered on. */
    protected final ContextNode<?> contextNode;
    /** Information about the associated continuous handler. */
    protected final IAggregatesContinuousHandlerInfo handlerInfo;
    /** The statistics manager. */
    protected final HandlerNodeStatistics statistics;

    /** The monitor of the crossed context of the continuous handler. */
    protected final CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor;

    /** Supported operations list. */
    protected static final List<IOperationInfo> availableOperations;

    static {
        final List<IOperationInfo> _availableOperations = new ArrayList<>();
        _availableOperations.add(
                new SimpleCallOperationInfo(
                        "report",
                        "Report all statistics of the handler",
                        String.class));
        // The list is built once for all instances and wrapped read-only, so every monitor can
        // hand out the same shared instance.
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Constructor.
     *
     * @param handlerInfo Information about the associated continuous handler.
     * @param contNode The associated {@link ContextNode}
     * @param contHandlerMonitor The associated {@link CrossedContextContinuousHandlerMonitor}
     */
    public HandlerNodeMonitor(
            final IAggregatesContinuousHandlerInfo handlerInfo,
            final ContextNode<?> contNode,
            final CrossedContextContinuousHandlerMonitor contHandlerMonitor) {
        this.handlerInfo = handlerInfo;
        this.contextNode = contNode;
        this.crossedContextHandlerMonitor = contHandlerMonitor;

        // Statistics start disabled and are turned on here only when the owning context node
        // already collects statistics, so a handler added later follows the node's current
        // setting.
        this.statistics = new HandlerNodeStatistics("Statistics for handler " + handlerInfo);
        if (this.contextNode.getStatistics().isEnabled()) {
            this.statistics.enableAll();
        }
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("Aggregates Entries", "AggregatesEntries"));
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Collections.emptyMap();
    }

    /**
     * Provide the {@link HandlerNodeStatistics statistics monitor} of the handler.
     *
     * @return the statistics monitor.
     */
    @Override
    public HandlerNodeStatistics getStatistics() {
        return this.statistics;
    }

    /**
     * @return The entries associated to this handler, in human-readable form.
     */
    @Override
    public String[] getAggregatesEntries() {
        // The query engine and mapping are read before the subscription lock is taken, so only the
        // handler entries and the registry dictionary are read under the lock.
        final AAggregatesContinuousQueryEngine queryEngine = this.contextNode.getQueryEngine();

        final IHierarchicalMapping hierarchicalMapping =
                queryEngine.getPivot().getMostRecentVersion().getAggregateProviderHolder().getHierarchicalMapping();

        // Holding the subscription read lock keeps the entry indices and the dictionary consistent
        // while they are translated; the finally block releases it even if a lookup or formatting
        // throws.
        queryEngine.acquireReadLockSubscriptions();
        try {
            final int[] entries = this.contextNode.getHandlerEntries(this.handlerInfo);

            final IDictionary<AggregatesEntry> aggregatesEntries =
                    this.contextNode.getRegistry().getAggregatesEntries();
            // One string per entry index, in the order returned by the context node; an empty
            // index array gives an empty result.
            final String[] result = new String[entries.length];

            for (int i = 0; i < entries.length; i++) {
                final int entryIndex = entries[i];
                // Each index is resolved through the registry dictionary, so an index must be
                // valid in it while the lock is held.
                final AggregatesEntry entry = aggregatesEntries.read(entryIndex);
                result[i] = entry.toHumanMessage(hierarchicalMapping);
            }
            return result;
        } finally {
            queryEngine.releaseReadLockSubscriptions();
        }
    }

    /**
     * Records the time to compute the effect on the given location.
     *
     * @param event Object representing the updates (un)registration, the copy of a branch, the retrieval of the
     *              aggregation plan, etc.
     * @param loc The location for which we want the info about the impact to compute.
     * @param duration Time spent for computing the effect on the given location.
     */
    public void recordEntryComputeImpactsTime(
            final Object event,
            final ILocation loc,
            final long duration) {
        // Only stores the duration per location and event; the aggregated figure is produced later
        // by the statistics when the computation for that event ends.
        this.statistics.recordEntryImpactsComputation(event, loc, duration);
    }

    /**
     * @return The monitor of the crossed context of the continuous handler.
     */
    public CrossedContextContinuousHandlerMonitor getCrossedContextMonitor() {
        return this.crossedContextHandlerMonitor;
    }

    /**
     * Creates a String containing the statistics currently stored in the underlying
     * {@link HandlerNodeStatistics statistics object}.
     *
     * @return a {@link String} containing all the statistics this monitor was taking care of.
     * @see HandlerNodeStatistics
     */
    public String report() {
        final StringBuilder sb = new StringBuilder();

        // Every section of the report is closed by this separator line, except the last.
        final String SB_SEPARATOR = "-----------------------------------------------\n";

        // The first figure is the number of locations with recorded impact times, although it is
        // printed with an "ms" unit.
        sb.append(String.format("%s: %s\n", "Handler plugin key", this.handlerInfo.getPluginKey()))
                .append("\n")
                .append(String.format(
                        "%s: %d ms\n",
                        HandlerNodeStatistics.LAST_NUMBER_OF_IMPACT_COMPUTATIONS,
                        this.statistics.getLastNumberOfComputeImpacts()))
                .append(SB_SEPARATOR)
                .append("LATEST TIME:\n")

                // Latest computation of impacts time
                .append(String.format(
                        "%s: %d ms\n",
                        "Compute impacts - latest (ms)",
                        this.statistics.getLatestComputeImpactsDuration()))

                // Latest plan retrievals time, then latest total time
                .append(String.format(
                        "%s: %d ms\n",
                        "Plan retrievals - latest (ms)",
                        this.statistics.getLatestPlanRetrievalsDuration()))
                .append(String.format(
                        "%s: %d ms\n",
                        "Total - latest (ms)",
                        this.statistics.getLatestTotalDuration()))
                .append(SB_SEPARATOR)

                .append("AVG TIME:\n")
                // Average computation of impacts time
                .append(String.format(
                        "%s: %d ms\n",
                        "Compute impacts - avg (ms)",
                        this.statistics.getAvgComputeImpactsDuration()))

                // Average plan retrievals time, then average total time
                .append(String.format(
                        "%s: %d ms\n",
                        "Plan retrievals - avg (ms)",
                        this.statistics.getAvgPlanRetrievalsDuration()))
                .append(String.format(
                        "%s: %d ms\n",
                        "Total - avg (ms)",
                        this.statistics.getAvgTotalDuration()))
                .append(SB_SEPARATOR)

                .append("MAX TIME:\n")
                // Max computation of impacts time
                .append(String.format(
                        "%s: %d ms\n",
                        "Compute impacts - max (ms)",
                        this.statistics.getMaxComputeImpactsDuration()))

                // Max plan retrievals time, then max total time
                .append(String.format(
                        "%s: %d ms\n",
                        "Plan retrievals - max (ms)",
                        this.statistics.getMaxPlanRetrievalsDuration()))
                .append(String.format(
                        "%s: %d ms\n",
                        "Total - max (ms)",
                        this.statistics.getMaxTotalDuration()));
        return sb.toString();
    }
}
