package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

/**
 * Monitor for a continuous GetAggregates query running on an {@link IActivePivot}.
 * 
 * @see AContinuousQueryMonitorsGrouper
 */
public abstract class AContinuousQueryMonitor implements IMonitoredComponent {
	
	/**
	 * The return type narrows the statistics type to the per-stream query statistics that the
	 * grouper reads.
	 */
	@Override
	public abstract AContinuousQueryStatistics getStatistics();

	/** @return Whether this continuous query has been registered on the given stream. */
	public abstract boolean hasRegisteredOnStream(String stream);

	/** @return Description of the continuous query (e.g. its locations, measures and context values). */
	public abstract String getQueryInfo();

	/**
	 * These are read through the attribute names "Mdx" and "contextValues". The GAQ monitor lists
	 * getContextValues in its description only when the array is non-empty.
	 */
	public abstract String getMdx();
	public abstract String[] getContextValues();

}
