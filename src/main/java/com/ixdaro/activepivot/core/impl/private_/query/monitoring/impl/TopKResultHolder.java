package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class wrapping the results of a "Top K" timing analysis for a specific component type in a
 * {@link AAggregatesContinuousQueryEngine}.
 *
 */
public class TopKResultHolder {

	/** Default key as a {@link String} for the internal map linking future {@link String} keys to
	 * the Top K of a component of the monitoring grouper.*/
	public static final String DEFAULT_KEY = "default";
	/** Top K results by aggregation type, processing step and key. */
	protected final Map<TimingAggregationType, Map<ProcessingStepTiming, Map<String, List<TimingWithIdentifier>>>> topKResult =
			new HashMap<>();
	/** Type of the component monitored. */
	protected final String componentType;
	/** The size of the Top K. */
	protected final int topK;

	/**
	 * Results of a Top K on the timing of the different components of a
	 * {@link AAggregatesContinuousQueryEngine}.
	 *
	 * @param componentType The type of the components.
	 * @param topK          The size of the top K.
	 */
	public TopKResultHolder(final String componentType, final int topK) {
		this.componentType = componentType;
		this.topK = topK;
	}

	/**
	 * Add a Top K result of a specific processing step / type of aggregation to the
	 * {@link TopKResultHolder}.
	 *
	 * @param aggregationType     type of aggregation of the analyzed timing.
	 * @param processingStepTiming type of processing step of the analyzed timing.
	 * @param topKComponents       timings of the Top K components.
	 */
	public void contributeResult(
			final TimingAggregationType aggregationType,
			final ProcessingStepTiming processingStepTiming,
			final List<TimingWithIdentifier> topKComponents) {
		this.contributeResult(
				aggregationType,
				processingStepTiming,
				DEFAULT_KEY,
				topKComponents);
	}

	/**
	 * Add a Top K result of a specific processing step / type of aggregation to the
	 * {@link TopKResultHolder}.
	 *
	 * @param aggregationType     type of aggregation of the analyzed timing.
	 * @param processingStepTiming type of processing step of the analyzed timing.
	 * @param key                  The category key of the result.
	 * @param topKComponents       timings of the Top K components.
	 */
	public void contributeResult(
			final TimingAggregationType aggregationType,
			final ProcessingStepTiming processingStepTiming,
			final String key,
			final List<TimingWithIdentifier> topKComponents) {
		// Inner maps are created on first use; contributing again for the same type, step and key
		// replaces the earlier list.
		this.topKResult.computeIfAbsent(aggregationType,
				k -> new HashMap<>()).computeIfAbsent(
						processingStepTiming,
						k -> new HashMap<>()).put(key, topKComponents);
	}

	@Override
	public String toString() {
		return buildOutput(0);
	}

	/**
	 * Return a {@link Map} of contributions for the provided aggregation type.
	 * 
	 * @param aggregationType type of aggregation we want to focus on.
	 * @return The {@link Map} of contributions for this aggregation type.
	 */
	public Map<ProcessingStepTiming, Map<String, List<TimingWithIdentifier>>> getByAggregationType(
			final TimingAggregationType aggregationType) {
		// Returns null if nothing was contributed for this aggregation type.
		return topKResult.get(aggregationType);
	}

	/**
	 * Return a {@link Map} of contributions for the provided aggregation type and processing step.
	 * 
	 * @param aggregationType     type of aggregation we want to focus on.
	 * @param processingStepTiming processing step we want to focus on.
	 * @return The {@link Map} of contributions for this aggregation type and processing step.
	 */
	public Map<String, List<TimingWithIdentifier>> getByProcessingStep(
			final TimingAggregationType aggregationType,
			final ProcessingStepTiming processingStepTiming) {
		// Throws NullPointerException if the aggregation type has no contributions at all.
		return getByAggregationType(aggregationType).get(processingStepTiming);
	}

	/**
	 * Build the string for the result of a Top K.
	 *
	 * @param nbBaseIndentation base number of tabs for the joint.
	 * @return the string giving the content of the result.
	 */
	public String buildOutput(final int nbBaseIndentation) {
		final StringBuilder sb = new StringBuilder();
		// The HashMap iteration order is unspecified, so section order in the output can vary
		// between runs.
		this.topKResult.forEach(
				(aggregationType, byAggregationType) -> byAggregationType.forEach(
						(processingStepTiming, byProcessingStep) -> {
							sb.append(ContinuousQueryMonitoringUtil.indent(nbBaseIndentation))
									.append(
											ContinuousQueryMonitoringUtil.makeTopKTitle(
													topK,
													componentType,
													aggregationType,
													processingStepTiming));
							// Keys are only shown when a step has several of them, so a single
							// DEFAULT_KEY result is printed without its key line.
							final boolean includeKey = byProcessingStep.size() > 1;
							byProcessingStep.forEach(
									(key, result) -> {
										if (includeKey) {
											sb.append(ContinuousQueryMonitoringUtil.indent(nbBaseIndentation + 1))
													.append(key)
													.append(System.lineSeparator());
											sb.append(
													ContinuousQueryMonitoringUtil.makeTopKString(
															nbBaseIndentation + 2,
															result));
										} else
											sb.append(
													ContinuousQueryMonitoringUtil.makeTopKString(
															nbBaseIndentation + 1,
															result));
									});
						}));
		return sb.toString();
	}

	/**
	 * Return the number of contributions in this result holder.
	 * 
	 * @return The number of contributions in this result holder.
	 */
	public int getNbResult() {
		// Counts the lists, not their entries: two keys under one step count as 2 whatever the
		// list sizes are.
		long count = this.topKResult.values().stream()
				.map(Map::values)
				.flatMap(Collection::stream)
				.map(Map::values)
				.mapToLong(Collection::size).sum();
		// Throws ArithmeticException if the count does not fit in an int.
		return Math.toIntExact(count);
	}
}
