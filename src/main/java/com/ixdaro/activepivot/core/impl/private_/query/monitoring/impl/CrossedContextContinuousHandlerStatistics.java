package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Class to gather traces on a {@link CrossedContextContinuousHandlerNode}.
 *
 */
public class CrossedContextContinuousHandlerStatistics extends AContinuousHandlerStatistics implements IStatistics {

    /**
     * Keyed by context group ID; a ConcurrentHashMap because handler nodes register, unregister
     * and report from different threads.
     */
    protected final Map<Integer, HandlerNodeStatistics> handlerNodesStatisticsByContext;

    protected final EventStatistics computeImpactsTimingStatistics;
    protected final EventStatistics planRetrievalsTimingStatistics;
    protected final EventStatistics totalTimingStatistics;

    /**
     * Per-event accumulators: each context adds its latest duration, and the sum is recorded then
     * cleared when the event ends.
     */
    protected final LongAdder computeImpactsTiming;
    protected final LongAdder planRetrievalsTiming;

    /**
     * Constructor.
     */
    public CrossedContextContinuousHandlerStatistics() {
        this("Crossed-context continuous handler monitor");
    }

    /**
     * Constructor.
     *
     * @param name Name of the component
     */
    public CrossedContextContinuousHandlerStatistics(String name) {
        super(name);

        this.handlerNodesStatisticsByContext = new ConcurrentHashMap<>();
        this.computeImpactsTimingStatistics = new EventStatistics("Compute impacts timing");
        this.planRetrievalsTimingStatistics = new EventStatistics("Retrieval planning timing");
        this.totalTimingStatistics = new EventStatistics("Total event processing timing");
        this.computeImpactsTiming = new LongAdder();
        this.planRetrievalsTiming = new LongAdder();
    }

    /** {@inheritDoc} */
    @Override
    protected void enableStandaloneStatistics() {
        this.computeImpactsTimingStatistics.enableAll();
        this.planRetrievalsTimingStatistics.enableAll();
        this.totalTimingStatistics.enableAll();

        // Resetting on enable drops any partial sums or stale figures gathered before statistics
        // were switched on.
        reset();
    }

    /** {@inheritDoc} */
    @Override
    protected void disableStandaloneStatistics() {
        this.computeImpactsTimingStatistics.disableAll();
        this.planRetrievalsTimingStatistics.disableAll();
        this.totalTimingStatistics.disableAll();

        reset();
    }

    protected void reset() {
        this.computeImpactsTimingStatistics.reset();
        this.planRetrievalsTimingStatistics.reset();
        this.totalTimingStatistics.reset();

        this.computeImpactsTiming.reset();
        this.planRetrievalsTiming.reset();
    }

    /**
     * Registers the handler node into the monitor for indicators aggregation.
     *
     * @param contextGroupId Group ID of the associated context
     * @param statistics {@link HandlerNodeStatistics} of the associated handler node
     */
    public void registerHandlerNode(int contextGroupId, HandlerNodeStatistics statistics) {
        // putIfAbsent keeps the first statistics registered for a context; a second registration
        // for the same ID is ignored.
        this.handlerNodesStatisticsByContext.putIfAbsent(contextGroupId, statistics);
    }

    /**
     * Unregisters the handler node of the associated context
     * which group ID is <em>contextGroupId</em> into the monitor for indicators aggregation.
     *
     * @param contextGroupId Group ID of the associated context
     */
    public void unregisterHandlerNode(int contextGroupId) {
        this.handlerNodesStatisticsByContext.remove(contextGroupId);
    }

    /**
     * Callback on impacts computation finished at the handler node level.
     *
     * @param contextGroupId Group ID of the associated context
     */
    public void onComputeImpactsFinished(int contextGroupId) {
        HandlerNodeStatistics handlerNodeStat = this.handlerNodesStatisticsByContext.get(contextGroupId);

        // A callback for a context that was never registered, or was already unregistered, is
        // ignored rather than failing.
        if (handlerNodeStat != null) {
            // Updates compute impacts timing with handler node stat
            this.computeImpactsTiming.add(handlerNodeStat.getLatestComputeImpactsDuration());
        }
    }

    /**
     * Callback on retrievals planning finished at the handler node level.
     *
     * @param contextGroupId Group ID of the associated context
     */
    public void onPlanRetrievalsFinished(int contextGroupId) {
        HandlerNodeStatistics handlerNodeStat = this.handlerNodesStatisticsByContext.get(contextGroupId);

        if (handlerNodeStat != null) {
            // Updates plan retrievals timing with handler node stat
            this.planRetrievalsTiming.add(handlerNodeStat.getLatestPlanRetrievalsDuration());
        }
    }

    /** Callback on event processing end. */
    public void onEventProcessingEnd() {
        // Example: contexts adding 3 ms and 5 ms of impact computation and 2 ms of planning record
        // 8 ms, 2 ms and a 10 ms total for this event.
        long computeImpactsTime = this.computeImpactsTiming.longValue();
        long planRetrievalsTime = this.planRetrievalsTiming.longValue();

        this.computeImpactsTimingStatistics.recordDuration(computeImpactsTime);
        this.planRetrievalsTimingStatistics.recordDuration(planRetrievalsTime);
        this.totalTimingStatistics.recordDuration(computeImpactsTime + planRetrievalsTime);

        // reset
        this.computeImpactsTiming.reset();
        this.planRetrievalsTiming.reset();
    }

    /** {@inheritDoc} */
    @Override
    public long getLatestComputeImpactsDuration() {
        return this.computeImpactsTimingStatistics.getLatestDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getMaxComputeImpactsDuration() {
        return this.computeImpactsTimingStatistics.getMaxDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getAvgComputeImpactsDuration() {
        return this.computeImpactsTimingStatistics.getAvgDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getLatestPlanRetrievalsDuration() {
        return this.planRetrievalsTimingStatistics.getLatestDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getMaxPlanRetrievalsDuration() {
        return this.planRetrievalsTimingStatistics.getMaxDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getAvgPlanRetrievalsDuration() {
        return this.planRetrievalsTimingStatistics.getAvgDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getLatestTotalDuration() {
        return this.totalTimingStatistics.getLatestDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getMaxTotalDuration() {
        return this.totalTimingStatistics.getMaxDuration();
    }

    /** {@inheritDoc} */
    @Override
    public long getAvgTotalDuration() {
        return this.totalTimingStatistics.getAvgDuration();
    }
}
