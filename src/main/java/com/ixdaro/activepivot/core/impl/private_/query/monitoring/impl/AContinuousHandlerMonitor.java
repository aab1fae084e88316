package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

/**
 * Interface to track some statistics about registered {@link IContinuousQuery}s.
 *
 * @see AContinuousQueryMonitorsGrouper
 * @see AContinuousHandlerMonitorsGrouper
 * @see AContinuousQueryMonitor
 */
public abstract class AContinuousHandlerMonitor implements IMonitoredComponent {

	/**
	 * The return type narrows the statistics type, so groupers can read handler timings without
	 * casting.
	 */
	@Override
	public abstract AContinuousHandlerStatistics getStatistics();

	// AggregateEntries (to compute impacts)
	public abstract String[] getAggregatesEntries();
}
