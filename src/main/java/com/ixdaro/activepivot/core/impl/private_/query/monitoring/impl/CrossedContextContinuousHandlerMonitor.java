package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StreamNode;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a monitor for a {@link CrossedContextContinuousHandlerNode}
 *
 */
public class CrossedContextContinuousHandlerMonitor extends AContinuousHandlerMonitor implements IMonitoredComponent {

    /** Associated {@link StreamNode}. */
    protected final StreamNode<?> streamNode;
    /** {@link IAggregatesContinuousHandlerInfo} identifying the related handler. */
    protected final IAggregatesContinuousHandlerInfo handlerInfo;

    /** Associated {@link CrossedContextContinuousHandlerStatistics}. */
    protected final CrossedContextContinuousHandlerStatistics statistics;

    /** Available operations on this component. */
    protected static final List<IOperationInfo> availableOperations;

    static {
        // The operation list is built once per class and shared by every monitor instance, so it
        // is wrapped unmodifiable before publication.
        List<IOperationInfo> _availableOperations = new ArrayList<>();
        _availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the handler", String.class));

        // Callers of getAvailableOperations receive this same list; the unmodifiable wrapper keeps
        // one monitor from altering what all others report.
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Constructor.
     *
     * @param handlerInfo {@link IAggregatesContinuousHandlerInfo} associated to the monitored handler
     * @param streamNode {@link StreamNode} on which the handler is registered and impacts are computed
     */
    public CrossedContextContinuousHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo, StreamNode<?> streamNode) {
        this.handlerInfo = handlerInfo;
        this.streamNode = streamNode;

        // statistics
        this.statistics = new CrossedContextContinuousHandlerStatistics("Statistics for handler " + handlerInfo);

        // A monitor created while the stream's statistics are already enabled starts enabled too,
        // otherwise it would record nothing until the next global toggle.
        if (this.streamNode.getStatistics().isEnabled()) {
            statistics.enableAll();
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("Aggregates Entries", "AggregatesEntries"));
    }

    /** {@inheritDoc} */
    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Collections.emptyMap();
    }

    /** {@inheritDoc} */
    @Override
    public CrossedContextContinuousHandlerStatistics getStatistics() {
        return statistics;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getAggregatesEntries(){
        // A set is used because the same aggregates entry can be returned for several contexts;
        // each entry is reported once.
        Set<AggregatesEntry> aggregateEntries = new HashSet<>();
        AAggregatesContinuousQueryEngine queryEngine = streamNode.getQueryEngine();
        // The subscription read lock keeps the registry dictionary and the context nodes stable
        // while entry indices are read and resolved.
        queryEngine.acquireReadLockSubscriptions();
        try {
            final IDictionary<AggregatesEntry> aggregatesEntries = streamNode.getRegistry().getAggregatesEntries();
            // Only contexts that registered a handler node for this handler are visited, so an
            // unregistered context contributes no entries.
            Set<Integer> contextGroupIds = statistics.handlerNodesStatisticsByContext.keySet();
            for (Integer contextGroupId : contextGroupIds) {
                ContextNode<?> contextNode = streamNode.getContextNode(contextGroupId);
                int[] entries = contextNode.getHandlerEntries(handlerInfo);
                for (int i = 0; i < entries.length; i++) {
                    // Entries are stored as dictionary indices; read turns each index back into
                    // the AggregatesEntry it stands for.
                    aggregateEntries.add(aggregatesEntries.read(entries[i]));
                }
            }
        }finally {
            // The lock is released in finally so a failure while reading entries cannot leave
            // subscriptions locked.
            queryEngine.releaseReadLockSubscriptions();
        }
        // The mapping is fetched after the lock is released, from the most recent pivot version,
        // so the labels follow the current hierarchy even if it changed since the entries were
        // registered.
        IHierarchicalMapping hierarchicalMapping =
                queryEngine.getPivot().getMostRecentVersion().getAggregateProviderHolder().getHierarchicalMapping();

        return aggregateEntries.stream().map(entry -> entry.toHumanMessage(hierarchicalMapping)).toArray(String[]::new);
    }

    /**
     * Registers a new handler node under local {@link CrossedContextContinuousHandlerStatistics}.
     *
     * @param contextGroupId Group ID of the associated context
     * @param handlerMonitor {@link HandlerNodeMonitor} to register
     */
    public void registerHandlerNode(int contextGroupId, HandlerNodeMonitor handlerMonitor) {
        this.statistics.registerHandlerNode(contextGroupId, handlerMonitor.getStatistics());
    }

    /**
     * Unregisters a handler node of local {@link CrossedContextContinuousHandlerStatistics}.
     *
     * @param contextGroupId Group ID of the associated context
     */
    public void unregisterHandlerNode(int contextGroupId) {
        this.statistics.unregisterHandlerNode(contextGroupId);
    }

    /**
     * Callback on impacts computation finished at the handler node level.
     *
     * @param contextGroupId Group ID of the associated context
     */
    public void onComputeImpactsFinished(int contextGroupId) {
        this.statistics.onComputeImpactsFinished(contextGroupId);
    }

    /**
     * Callback on retrievals planning finished at the handler node level.
     *
     * @param contextGroupId Group ID of the associated context
     */
    public void onPlanRetrievalsFinished(int contextGroupId) {
        this.statistics.onPlanRetrievalsFinished(contextGroupId);
    }

    /** Callback on event processing end. */
    public void onEventProcessingEnd() {
        this.statistics.onEventProcessingEnd();
    }

    /**
     * Gives a string describing all the statistics of the handler node.
     *
     * @return a String
     */
    public String report() {
        StringBuilder sb = new StringBuilder();
        // Durations come from the crossed-context statistics, which sum the per-context handler
        // node timings for each event.
        sb.append(String.format("%s: %s\n", "Continuous handler plugin key", this.handlerInfo.getPluginKey()))
                .append("\n")
                .append("LATEST TIME:\n")
                .append("-----------------------------------------------\n")
                .append(String.format("%s: %d ms\n", "Total - latest (ms)", this.statistics.getLatestTotalDuration()))
                .append(String.format("%s: %d ms\n", "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
                .append(String.format("%s: %d ms\n", "Plan retrievals - latest (ms)", this.statistics.getLatestPlanRetrievalsDuration()))
                .append("AVG TIME:\n")
                .append(String.format("%s: %d ms\n", "Total - avg (ms)", this.statistics.getAvgTotalDuration()))
                .append(String.format("%s: %d ms\n", "Compute impacts - avg (ms)", this.statistics.getAvgComputeImpactsDuration()))
                .append(String.format("%s: %d ms\n", "Plan retrievals - avg (ms)", this.statistics.getAvgPlanRetrievalsDuration()))
                .append("-----------------------------------------------\n")
                .append("MAX TIME:\n")
                .append(String.format("%s: %d ms\n", "Total - max (ms)", this.statistics.getMaxTotalDuration()))
                .append(String.format("%s: %d ms\n", "Compute impacts - max (ms)", this.statistics.getMaxComputeImpactsDuration()))
                .append(String.format("%s: %d ms\n", "Plan retrievals - max (ms)", this.statistics.getMaxPlanRetrievalsDuration()));
        return sb.toString();
    }

    /**
     * Fills the given {@link StringBuilder} with the latest statistics of the handler node.
     *
     * @param sb {@link StringBuilder} to fill
     */
    public void reportLastEventStatistics(StringBuilder sb) {
        // Appends to the caller's builder without a trailing blank line so several handlers can be
        // reported one after another.
        sb.append(String.format("%s: %s\n", "Continuous handler plugin key", this.handlerInfo.getPluginKey()))
                .append(String.format("%s: %d ms\n", "Total - latest (ms)", this.statistics.getLatestTotalDuration()))
                .append(String.format("%s: %d ms\n", "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
                .append(String.format("%s: %d ms\n", "Plan retrievals - latest (ms)", this.statistics.getLatestPlanRetrievalsDuration()));
    }
}
