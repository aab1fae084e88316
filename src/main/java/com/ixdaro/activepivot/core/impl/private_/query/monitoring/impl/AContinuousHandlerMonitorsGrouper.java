/*
 * Groups continuous-handler monitors. It tells the grouper base which three processing steps can
 * be timed (compute impacts, plan retrievals and the whole event) and reads each step's duration
 * from a handler's statistics. Subclasses report how many handlers are registered.
 */
package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.List;

/**
 * Interface used to monitor continuous handlers on an {@link IActivePivot}.
 *
 * <p>
 * Organize the information of registered continuous queries in a hierarchy.
 * 
 * @see AContinuousQueryMonitorsGrouper
 * @see AContinuousQueryMonitor
 * @see AContinuousHandlerMonitor
 */
public abstract class AContinuousHandlerMonitorsGrouper<ChildT extends AContinuousHandlerMonitor>
		extends AMonitorsGrouper<ChildT> implements IMonitoredComponent {
	
	@Override
	public List<IProperty> getAvailableAttributes() {
		return List.of(
                new Property("NbOfContinuousHandlers"));
	}
	
	/**
	 * The same array instance is returned by every call to getAvailableProcessingStepTiming.
	 */
	protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = {
			ProcessingStepTiming.COMPUTE_IMPACTS,
			ProcessingStepTiming.PLAN_RETRIEVALS,
			ProcessingStepTiming.EVENT
	};
	
	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		return PROCESSING_STEP_TIMINGS;
	}
	
	@Override
	protected long getChildDuration(ChildT handler, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
		final AContinuousHandlerStatistics statistics = handler.getStatistics();
		// Only AVG reads averages; any other aggregation type, for example LATEST, reads the
		// latest durations. EVENT maps to the total duration. A step outside the three listed,
		// such as QUERY_EVALUATION, returns -1.
		switch (aggregationType) {
		case AVG :
				switch (processingStepTiming) {
				case COMPUTE_IMPACTS : return statistics.getAvgComputeImpactsDuration();
				case PLAN_RETRIEVALS: return statistics.getAvgPlanRetrievalsDuration();
				case EVENT: return statistics.getAvgTotalDuration();
				default: return -1;
				}
		default:
				switch (processingStepTiming) {
				case COMPUTE_IMPACTS : return statistics.getLatestComputeImpactsDuration();
				case PLAN_RETRIEVALS: return statistics.getLatestPlanRetrievalsDuration();
				case EVENT: return statistics.getLatestTotalDuration();
				default: return -1;
				}
		}
	}

	/**
	 * @return Number of registered continuous handlers.
	 */
	public abstract int getNbOfContinuousHandlers();
	
	@Override
	protected String getComponentType() {
		// Label used for this component type.
		return "continuous handlers";
	}
}
