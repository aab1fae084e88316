package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Common implementations for things like monitoring children grouping and stuff
 *
 * @param <ChildT> The type of the children monitors
 */
public abstract class AMonitorsGrouper<ChildT extends IMonitoredComponent>
    implements IMonitoredComponent {

  /** The list of operations implemented by this monitoring item */
  protected static final List<IOperationInfo> availableOperations;

  static {
    // Filled once in the static block and then wrapped read-only, so every instance shares one
    // list that cannot be modified.
    final List<IOperationInfo> _availableOperations = new ArrayList<>();
    // The name, parameter name and types must match getTopKAsString(int) so the monitoring layer
    // can call it by name.
    _availableOperations.add(
        new OperationInfo(
            "getTopKAsString",
            "Calculate the top K",
            new String[] {"topK"},
            new Class<?>[] {int.class},
            String.class));
    availableOperations = Collections.unmodifiableList(_availableOperations);
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return availableOperations;
  }

  @Override
  public IStatistics getStatistics() {
    // This grouper exposes no statistics of its own; only its children are monitored.
    return null;
  }

  @Override
  public Map<String, ChildT> getMonitoredChildren() {
    // Defaults to no children, in which case doCalculateTopK returns at once and the holder stays
    // empty.
    return Collections.emptyMap();
  }

  public String getTopKAsString(int topK) {
    // A non-positive K returns a message instead of throwing, since the result goes to a
    // string-based operation.
    if (topK <= 0) {
      return "K must be a positive integer";
    }
    return this.getTopK(topK).toString();
  }

  /**
   * Get the topK (best values of all durations).
   *
   * @param topK topK, must be positive
   * @return the holder of the top K results
   */
  public TopKResultHolder getTopK(int topK) throws IllegalArgumentException {
    if (topK <= 0) {
      throw new IllegalArgumentException("topK should be positive: " + topK);
    }
    final TopKResultHolder resultHolder = new TopKResultHolder(this.getComponentType(), topK);
    // Every aggregation type is combined with every available step, so one holder gets results for
    // each pair.
    for (final TimingAggregationType aggregationType : TimingAggregationType.values()) {
      for (final ProcessingStepTiming processingStepTiming : getAvailableProcessingStepTiming()) {
        doCalculateTopK(resultHolder, topK, aggregationType, processingStepTiming);
      }
    }
    return resultHolder;
  }

  /**
   * Get the topK (best values of all durations) for one {@link ProcessingStepTiming}.
   *
   * @param topK topK, must be positive
   * @param processingStepTiming Step for which to compute the topK.
   * @return the holder of the top K results
   */
  public TopKResultHolder getTopK(int topK, ProcessingStepTiming processingStepTiming)
      throws IllegalArgumentException {
    if (topK <= 0) {
      throw new IllegalArgumentException("topK should be positive: " + topK);
    }
    final TopKResultHolder resultHolder = new TopKResultHolder(this.getComponentType(), topK);
    for (final TimingAggregationType aggregationType : TimingAggregationType.values()) {
      doCalculateTopK(resultHolder, topK, aggregationType, processingStepTiming);
    }
    return resultHolder;
  }

  /**
   * Calculate the topK (best values of all durations) for a particular aggregation type and a
   * particular {@link ProcessingStepTiming}.
   *
   * @param topK topK, must be positive
   * @param aggregationType Type of aggregation to use for the computation.
   * @param processingStepTiming Step for which to compute the topK.
   * @return the holder of the top K results
   */
  public TopKResultHolder getTopK(
      int topK,
      TimingAggregationType aggregationType,
      ProcessingStepTiming processingStepTiming)
      throws IllegalArgumentException {
    if (topK <= 0) {
      throw new IllegalArgumentException("topK should be positive: " + topK);
    }
    final TopKResultHolder resultHolder = new TopKResultHolder(this.getComponentType(), topK);
    doCalculateTopK(resultHolder, topK, aggregationType, processingStepTiming);
    return resultHolder;
  }

  protected abstract ProcessingStepTiming[] getAvailableProcessingStepTiming();

  protected abstract String getComponentType();

  protected abstract long getChildDuration(
      ChildT childTiming,
      TimingAggregationType aggregationType,
      ProcessingStepTiming processingStepTiming);

  /**
   * Children reporting a negative duration are left out of the ranking, so a pair may contribute
   * fewer than topK entries.
   */
  protected void doCalculateTopK(
      TopKResultHolder topKResultHolder,
      int topK,
      TimingAggregationType aggregationType,
      ProcessingStepTiming processingStepTiming) {
    final Map<String, ChildT> children = getMonitoredChildren();
    // With no children, nothing is contributed for this pair.
    if (children.isEmpty()) {
      return;
    }

    // A new sorter is used for each aggregation type and step pair, so rankings never mix.
    final TopKSorter sorter = new TopKSorter(topK);
    for (Map.Entry<String, ChildT> entry : children.entrySet()) {
      final long duration = getChildDuration(entry.getValue(), aggregationType, processingStepTiming);
      if (duration >= 0) {
        sorter.add(entry.getKey(), duration);
      }
    }
    topKResultHolder.contributeResult(aggregationType, processingStepTiming, sorter.getSortedList());
  }
}
