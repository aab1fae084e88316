package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregate statistics for a continuous handler.
 *
 * <p>Gathers computation and retrieving timings.
 *
 */
public class HandlerNodeStatistics extends AContinuousHandlerStatistics implements IStatistics {

    // Statistics name
	/** Name for the number of impact computations statistic. */
	public static final String LAST_NUMBER_OF_IMPACT_COMPUTATIONS = "Nb of impact computations";

    
    // Stats managers
    /** Statistics manager for the query prefetch by underlying aggregate providers. */
    protected final EventStatistics planRetrievalsStatistics =
            new EventStatistics("Query prefetch timing");
    /** Statistics manager for the impacts computation. */
    protected final EventStatistics computeImpactsStatistics =
            new EventStatistics("Impacts computation timing");

    /** Statistics manager for the sum of the plan retrieving and the effects computation. */
    protected final EventStatistics totalTimingStatistics =
            new EventStatistics("Total event processing timing");

    /** Effect computation times by location, then by event. */
    protected final Map<ILocation, Map<Object, Long>> computeImpactsTime =
            new ConcurrentHashMap<>();

    /**
     * Constructor with a default name.
     */
    public HandlerNodeStatistics() {
        // Delegates to the named constructor so the standalone statistic is registered in both
        // cases.
        this("Handler node statistics");
    }

    /**
     * Constructor.
     *
     * @param name Manager name.
     */
    public HandlerNodeStatistics(final String name) {
        super(name);

        // Registered as a standalone statistic so the generic statistics machinery can query it by
        // name through getType and getValue below.
        registerStandaloneStatistic(LAST_NUMBER_OF_IMPACT_COMPUTATIONS);
    }

    @Override
    protected Class<?> getType(String statisticName) {
    	// The name match ignores case; any other name falls through to the parent class.
    	if(statisticName.equalsIgnoreCase(LAST_NUMBER_OF_IMPACT_COMPUTATIONS)) {
    		return Long.class;
    	} else {
    		return super.getType(statisticName);
    	}
    }
    
    @Override
    protected Object getValue(String statisticName) throws Exception {
    	if(statisticName.equalsIgnoreCase(LAST_NUMBER_OF_IMPACT_COMPUTATIONS)) {
    		// Despite its name, this value is the number of distinct locations currently holding
    		// recorded times.
    		return Long.valueOf(getLastNumberOfComputeImpacts());
    	} else {
    		return super.getValue(statisticName);
    	}
    }
    
    
    @Override
    protected void enableStandaloneStatistics() {
        this.computeImpactsStatistics.enableAll();
        this.planRetrievalsStatistics.enableAll();
        this.totalTimingStatistics.enableAll();
        
        // Enabling also clears every counter and the per-location map, so figures gathered before
        // the switch are never mixed with new ones.
        reset();
    }

    @Override
    protected void disableStandaloneStatistics() {
    	this.computeImpactsStatistics.disableAll();
    	this.planRetrievalsStatistics.disableAll();
    	this.totalTimingStatistics.disableAll();
        
        // Disabling resets too, so stale figures are not reported after the statistics are turned
        // back on.
        reset();
    }

    /**
     * Reset the standalone statistics.
     */
    protected void reset() {
        this.computeImpactsStatistics.reset();
        this.planRetrievalsStatistics.reset();
        this.totalTimingStatistics.reset();

        // Reset specific statistics
        this.computeImpactsTime.clear();
    }

    /**
     * Records that the pre fetch of the plan is finished.
     *
     * @param duration Time spent for the plan retrieving.
     */
    public void endPlanRetrievalsTimingWithDuration(final long duration) {
        this.planRetrievalsStatistics.recordDuration(duration);

        // The total is the sum of the latest compute-impacts and plan-retrieval durations, so it
        // assumes the impacts for this event were recorded first; for example 3 ms of impacts plus
        // 2 ms of retrieval records a 5 ms total.
        this.totalTimingStatistics.recordDuration(
                this.computeImpactsStatistics.getLatestDurationInNs()
                        + this.planRetrievalsStatistics.getLatestDurationInNs());
    }

    /**
     * Records the duration of impacts computations for the provided location and event.
     *
     * @param event Object representing the impacts (un)registration, the copy of a branch, the
     *     retrieval of the aggregation plan, etc.
     * @param loc Location for which we compute the impact of the provided event.
     * @param duration Time spent to compute the impact.
     */
    public void recordEntryImpactsComputation(
            final Object event,
            final ILocation loc,
            final long duration) {
        // computeIfAbsent on the concurrent map ensures that threads recording for the same new
        // location share one inner map.
        final Map<Object, Long> locationComputeImpacts =
                this.computeImpactsTime.computeIfAbsent(loc, k -> new ConcurrentHashMap<>());

        // A second record for the same location and event replaces the earlier duration rather
        // than adding to it.
        locationComputeImpacts.put(event, duration);
    }

    /**
     * Computes and records the latest computation of effects statistics
     *
     * @param event Event which triggered the aggregation plan.
     * @return the computeImpacts times by location.
     */
    public Map<ILocation, Long> onComputeImpactsFinished(Object event) {
        // Only locations with a time for this event are copied; for example locations A=4 and B=6
        // for the event give a recorded total of 10, while a location lacking the event is
        // skipped.
        final Map<ILocation, Long> result = new HashMap<>();
        // Copy the computation time by location in result and compute the total time
        long totalComputeImpactsDuration = 0L;
        for (Map.Entry<ILocation, Map<Object, Long>> locationComputeImpactsTime :
                this.computeImpactsTime.entrySet()) {
            final Long timeForLoc = locationComputeImpactsTime.getValue().get(event);
            if (timeForLoc != null) {
                result.put(locationComputeImpactsTime.getKey(), timeForLoc);
                // An event with no recorded location still records a zero duration.
                totalComputeImpactsDuration += timeForLoc;
            }
        }

        // Record the statistics
        this.computeImpactsStatistics.recordDuration(totalComputeImpactsDuration);

        return result;
    }

    /**
     * Clears the statistics related to the given effect.
     *
     * @param event Event for which the aggregation plan has been triggered.
     */
    public void clearEntryStats(Object event) {
        // Entries for the event are removed from every location, but the location keys themselves
        // stay, so the location count is not reduced here.
        for (final Map<Object, Long> impactTime : this.computeImpactsTime.values()) {
            impactTime.remove(event);
        }
    }

    /**
     * @return The number of different locations for which impacts computation times are recorded.
     */
    public int getLastNumberOfComputeImpacts() {
        return this.computeImpactsTime.size();
    }

    /**
     * @return Latest time (ms) spent waiting for impacts computation (accumulation).
     */
    @Override
    public long getLatestComputeImpactsDuration() {
        return this.computeImpactsStatistics.getLatestDuration();
    }

    /** @return Average time (ms) spent waiting for impacts computation (accumulation). */
    @Override
    public long getAvgComputeImpactsDuration() {
        return this.computeImpactsStatistics.getAvgDuration();
    }

    /** @return Max time (ms) spent waiting for impacts computation (accumulation). */
    @Override
    public long getMaxComputeImpactsDuration() {
        return this.computeImpactsStatistics.getMaxDuration();
    }

    /** @return Latest time (ms) spent waiting for plan retrieving (accumulation). */
    @Override
    public long getLatestPlanRetrievalsDuration() {
        return this.planRetrievalsStatistics.getLatestDuration();
    }

    /** @return Average time (ms) spent waiting for plan retrieving (accumulation). */
    @Override
    public long getAvgPlanRetrievalsDuration() {
        return this.planRetrievalsStatistics.getAvgDuration();
    }

    /** @return Max time (ms) spent waiting for plan retrieving (accumulation). */
    @Override
    public long getMaxPlanRetrievalsDuration() {
        return this.planRetrievalsStatistics.getMaxDuration();
    }

    /** @return Latest time (ms) spent waiting for impacts computation and plan retrieving (accumulation). */
    @Override
    public long getLatestTotalDuration() {
        return this.totalTimingStatistics.getLatestDuration();
    }

    /** @return Average time (ms) spent waiting for impacts computation and plan retrieving (accumulation). */
    @Override
    public long getAvgTotalDuration() {
        return this.totalTimingStatistics.getAvgDuration();
    }

    /** @return Max time (ms) spent waiting for impacts computation and plan retrieving (accumulation). */
    @Override
    public long getMaxTotalDuration() {
        return this.totalTimingStatistics.getMaxDuration();
    }
}
