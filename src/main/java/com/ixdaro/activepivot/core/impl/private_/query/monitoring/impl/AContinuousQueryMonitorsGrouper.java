package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface used to monitor continuous queries on an {@link IActivePivot}.
 * 
 * <p>
 * Organise the information of registered continuous queries in a hierarchy.
 * 
 * @see AContinuousQueryStatistics
 */
public abstract class AContinuousQueryMonitorsGrouper<ChildT extends AContinuousQueryMonitor> extends AMonitorsGrouper<ChildT> implements IMonitoredComponent {
	
	@Override
	public List<IProperty> getAvailableAttributes() {
		return List.of(
				new Property("Nb of Continuous Queries", "NbOfContinuousQueries"));
	}

	/**
	 * PLAN_RETRIEVALS is not offered here, so getChildDuration returns -1 for it.
	 */
	protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = {
		ProcessingStepTiming.COMPUTE_IMPACTS, ProcessingStepTiming.QUERY_EVALUATION,
		ProcessingStepTiming.PUBLICATION, ProcessingStepTiming.EVENT
		};
	
	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		return PROCESSING_STEP_TIMINGS;
	}
	
	@Override
	protected String getComponentType() {
		return "continuous GAQs";
	}

	/**
	 * @param stream The stream considered.
	 * @param topK The number of elements to return.
	 * @param aggregationType Which aggregation mode to take into account (e.g. latest, average).
	 * @param processingStepTiming Which processing step timing to take into account (e.g. compute impacts, query evaluation).
	 * @return The sorted list of continuous GAQs, the top <i>k</i> ones in the given stream with the highest execution time
	 *         for the specified process, for a given statistic.
	 */
	public TopKResultHolder getTopK(final String stream, final int topK, final TimingAggregationType aggregationType,
                                    final ProcessingStepTiming processingStepTiming) throws IllegalArgumentException {
		
		// The holder collects one contribution for the given stream, capped at topK entries.
		final TopKResultHolder resultHolder = new TopKResultHolder(getComponentType(), topK);
		
		doCalculateTopK(resultHolder, stream, topK, aggregationType, processingStepTiming);
		
		return resultHolder;
	}
	
	/**
	 * @param topKResultHolder Result holder.
	 * @param topK The number of elements to return.
	 * @param aggregationType Which aggregation mode to take into account (e.g. latest, average).
	 * @param processingStepTiming Which processing step timing to take into account (e.g. compute impacts, query evaluation).
	 */
	@Override
	protected void doCalculateTopK(final TopKResultHolder topKResultHolder, final int topK, final TimingAggregationType aggregationType,
			final ProcessingStepTiming processingStepTiming) {
		
		// For each stream, get top k continuous queries
		final Set<String> streams = getStreams();
		// Each stream adds its own ranked list to the shared holder. A query registered on several
		// streams can therefore appear once per stream.
		for (String streamKey : streams) {
			doCalculateTopK(topKResultHolder, streamKey, topK, aggregationType, processingStepTiming);
		}
	}
	
	/**
	 * @param topKResultHolder Result holder.
	 * @param stream The stream considered.
	 * @param topK The number of elements to return.
	 * @param aggregationType Which aggregation mode to take into account (e.g. latest, average).
	 * @param processingStepTiming Which processing step timing to take into account (e.g. compute impacts, query evaluation).
	 */
	protected void doCalculateTopK(final TopKResultHolder topKResultHolder,
			final String stream, final int topK, final TimingAggregationType aggregationType,
			final ProcessingStepTiming processingStepTiming) {
		
		final Map<String, ChildT> children = getMonitoredChildren();
		// With no children, nothing is contributed, not even an empty list for the stream.
		if (children.isEmpty()) {
			return;
		}

		final TopKSorter sorter = new TopKSorter(topK);
		for (Map.Entry<String, ChildT> entry : children.entrySet()) {
			final long duration = getChildDuration(stream, entry.getValue(), aggregationType, processingStepTiming);
			// Negative durations mean the query is not on this stream or the step is unsupported,
			// so those queries are left out of the ranking.
			if (duration >= 0) {
				sorter.add(entry.getKey(), duration);
			}
		}

		// Results are labelled per stream, for example "Stream: S1".
		topKResultHolder.contributeResult(aggregationType, processingStepTiming, "Stream: " + stream, sorter.getSortedList());
	}
	
	/**
	 * The stream-less variant is unusable for queries, because their statistics are per stream.
	 * Callers must use the overload that takes a stream.
	 */
	@Override
	protected long getChildDuration(final ChildT child, TimingAggregationType timeType, ProcessingStepTiming timeName) {
		throw new UnsupportedOperationException();
	}

	protected long getChildDuration(
			final String stream,
			final ChildT query,
			final TimingAggregationType aggregationType,
			final ProcessingStepTiming processingStepTiming) {
		// A null stream, or a query not registered on the stream, yields -1, which the ranking
		// then skips.
		if (stream != null && query.hasRegisteredOnStream(stream)) {
			final AContinuousQueryStatistics statistics = query.getStatistics();
			switch (aggregationType) {
				case LATEST :
						switch (processingStepTiming) {
						case COMPUTE_IMPACTS : return statistics.getLatestComputeImpactsDuration(stream);
						case QUERY_EVALUATION : return statistics.getLatestQueryEvaluationDuration(stream);
						case PUBLICATION : return statistics.getLatestQueryUpdateNotificationDuration(stream);
						case EVENT : return statistics.getLatestQueryTotalDuration(stream);
						default: return -1L;
						}
				default :
						// Every other aggregation type uses the averages
						switch (processingStepTiming) {
						case COMPUTE_IMPACTS : return statistics.getAvgComputeImpactsDuration(stream);
						case QUERY_EVALUATION : return statistics.getAvgQueryEvaluationDuration(stream);
						case PUBLICATION : return statistics.getAvgQueryUpdateNotificationDuration(stream);
						case EVENT : return statistics.getAvgQueryTotalDuration(stream);
						default: return -1L;
						}				
			}
		}
		return -1L;
	}

	/**
	 * @return The set of streams for which continuous queries are registered
	 */
	protected abstract Set<String> getStreams();

	/**
	 * @return Number of registered continuous queries.
	 */
	public abstract int getNbOfContinuousQueries();

	/**
	 * @param positions Receives the queries info (e.g. the locations, measures and context values the continuous
	 *         query is on).
	 */
	public abstract void getQueriesInfo(List<String> positions);
}
