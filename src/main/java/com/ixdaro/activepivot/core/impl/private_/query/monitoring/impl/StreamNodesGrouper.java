package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StreamNode;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grouper of {@link StreamNode}.
 *
 */
public class StreamNodesGrouper extends AMonitorsGrouper<StreamNode<?>>
		implements IMonitoredComponent {

	/** Processing steps whose timings are available for stream nodes. */
	protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS =
			new ProcessingStepTiming[] { ProcessingStepTiming.EVENT };

	/** The {@link AAggregatesContinuousQueryEngine query engine} having the stream nodes. */
	protected final AAggregatesContinuousQueryEngine queryEngine;

	/**
	 * @param queryEngine The {@link AAggregatesContinuousQueryEngine query engine} having the
	 *                    streams.
	 */
	public StreamNodesGrouper(AAggregatesContinuousQueryEngine queryEngine) {
		// The registry is read on every call rather than copied, so children and counts reflect
		// the engine's current streams.
		this.queryEngine = queryEngine;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		// The attribute name matches the getter getNbOfStreams.
		return List.of(new Property("NbOfStreams"));
	}

	@Override
	public Map<String, StreamNode<?>> getMonitoredChildren() {
		// A new map is built on each call; editing it does not change the registry.
		final Map<String, StreamNode<?>> children = new HashMap<>();
		for (Map.Entry<String, StreamNode<?>> childEntry : this.queryEngine.getRegistry().getStreams()
				.entrySet())
			children.put("Stream-" + childEntry.getKey(), childEntry.getValue());
		return children;
	}

	/**
	 * Gets the number of streams of the query engine.
	 *
	 * @return the number of streams of the query engine.
	 */
	public int getNbOfStreams() {
		return this.queryEngine.getRegistry().getNbOfStreams();
	}

	@Override
	protected long getChildDuration(
			StreamNode<?> child, TimingAggregationType aggregationType,
			ProcessingStepTiming processingStepTiming) {

		// Only EVENT timings exist for streams, matching PROCESSING_STEP_TIMINGS.
		final StreamNodeStatistics statistics = child.getStatistics();
		switch (aggregationType) {
			// LATEST gives the most recent event duration in milliseconds.
			case LATEST -> {
				switch (processingStepTiming) {
					case EVENT -> {
						return statistics.getLatestEventDuration();
					}
					default -> {
						// -1 marks a processing step that streams do not time.
						return -1;
					}
				}
			}
			// Every type other than LATEST, currently only AVG, reports the average duration.
			default -> {
				switch (processingStepTiming) {
					case EVENT -> {
						return statistics.getAvgEventDuration();
					}
					default -> {
						return -1;
					}
				}
			}
		}
	}

	@Override
	protected String getComponentType() {
		return "streams";
	}

	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		return PROCESSING_STEP_TIMINGS;
	}
}
