/*
 * Presents an aggregates continuous query engine's multi-query monitors to the grouping base
 * class: the query count, the child monitors keyed by name, the stream names and one description
 * per query. Each method reads the engine when called, so results follow its current state, and
 * the grouper holds no state besides the engine reference.
 */
package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A derived <b>notification</b> monitor grouper for {@link MultiGetAggregatesNotificationContinuousQueryMonitor} beans.
 * @see AContinuousQueryMonitorsGrouper
 */
public class MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper
		extends AContinuousQueryMonitorsGrouper<MultiGetAggregatesNotificationContinuousQueryMonitor>
		implements IMonitoredComponent {

	/** The main behind-the-scene Multi-Continuous-Query engine being monitored here. */
	protected final AAggregatesContinuousQueryEngine queryEngine;

	/**
	 * Constructor.
	 *
	 * @param queryEngine the callback to the Multi-Continuous-Query engine monitored by this grouper
	 */
	public MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper(final AAggregatesContinuousQueryEngine queryEngine) {
		super();
		this.queryEngine = queryEngine;
	}

	@Override
	public int getNbOfContinuousQueries() {
		return queryEngine.getNbOfMultiQueries();
	}

	@Override
	public Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor> getMonitoredChildren() {
		// Copying entries into a new map lets callers change the returned map without touching the
		// engine's map, though the monitor objects stay shared.
		final Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor> children = new HashMap<>();
		// Add each MultiGetAggregatesNotificationContinuousQueryMonitor to the returned child.
		for (Map.Entry<String, MultiGetAggregatesNotificationContinuousQueryMonitor> entry
				: queryEngine.getMultiQueryMonitors().entrySet()) {
			children.put(entry.getKey(), entry.getValue());
		}
		return children;
	}

	@Override
	protected Set<String> getStreams() {
		// Only the engine's stream keys are used; the map's values are ignored.
		return queryEngine.getStreams().keySet();
	}

	@Override
	protected String getComponentType() {
		return "continuous MDX queries";
	}

	@Override
	public void getQueriesInfo(List<String> queriesDescriptions) {
		// Descriptions are appended to the caller's list without clearing it, in the iteration
		// order of the engine's map.
		for (MultiGetAggregatesNotificationContinuousQueryMonitor queryMonitor :
				this.queryEngine.getMultiQueryMonitors().values()) {
			queriesDescriptions.add(queryMonitor.getQueryInfo());
		}
	}
}
