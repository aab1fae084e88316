package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StreamNode;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A derived monitor grouper for {@link ContinuousQueryNodeMonitor} beans.
 *
 * @see AContinuousQueryMonitorsGrouper
 */
public class StreamContinuousQueryNodeMonitorsGrouper
		extends AContinuousQueryMonitorsGrouper<ContinuousQueryNodeMonitor>
		implements IMonitoredComponent {

	/** The main behind-the-scene Continuous-Query engine node being monitored here. */
	protected final StreamNode<?> streamNode;

	/**
	 * Constructor.
	 *
	 * @param streamNode the callback to the Continuous-Query engine node monitored by this grouper
	 */
	public StreamContinuousQueryNodeMonitorsGrouper(final StreamNode<?> streamNode) {
		super();
		this.streamNode = streamNode;
	}

	@Override
	public Map<String, ContinuousQueryNodeMonitor> getMonitoredChildren() {
		// Returns the node's own map directly rather than a copy.
		return this.streamNode.getContinuousGAQMonitors();
	}

	@Override
	public int getNbOfContinuousQueries() {
		return this.streamNode.getNbOfContinuousQueries();
	}

	@Override
	protected Set<String> getStreams() {
		// Return one and only stream, stream handled by this node
		return Collections.singleton(this.streamNode.getStream().getType());
	}

	@Override
	public void getQueriesInfo(List<String> queriesDescriptions) {
		// Appends to the caller's list, one description per monitor.
		for (ContinuousQueryNodeMonitor gaq : this.streamNode.getContinuousGAQMonitors().values()) {
			queriesDescriptions.add(gaq.getQueryInfo());
		}
	}
}
