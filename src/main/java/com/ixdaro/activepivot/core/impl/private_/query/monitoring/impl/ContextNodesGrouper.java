package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StreamNode;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.List;
import java.util.Map;

/**
 * Utility class to get the {@link ContextNode context nodes} associated to a particular stream.
 *
 * @param <EventT> The type of the events processed by the stream.
 */
public class ContextNodesGrouper<EventT>
    extends AMonitorsGrouper<ContextNode<EventT>> implements IMonitoredComponent {

  /** Lists the available query timings the plugin can record. */
  protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = {
    ProcessingStepTiming.EVENT, ProcessingStepTiming.PLAN_RETRIEVALS
  };

  /** The graph leading to the observed context nodes. */
  protected final StreamNode<EventT> stream;

  /**
   * Ctor.
   *
   * @param stream The graph leading to the observed context nodes.
   */
  public ContextNodesGrouper(StreamNode<EventT> stream) {
    this.stream = stream;
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    // The name must match getNbOfContextNodes for the attribute to resolve to that getter.
    return List.of(new Property("NbOfContextNodes"));
  }

  @Override
  public Map<String, ContextNode<EventT>> getMonitoredChildren() {
    return this.stream.getContextNodes();
  }

  public int getNbOfContextNodes() {
    return this.stream.getNbOfContextNodes();
  }

  @Override
  protected long getChildDuration(
      ContextNode<EventT> child,
      TimingAggregationType aggregationType,
      ProcessingStepTiming processingStepTiming) {
    ContextNodeStatistics statistics = child.getStatistics();
    // Every aggregation type other than LATEST falls back to the averages.
    switch (aggregationType) {
      case LATEST:
        switch (processingStepTiming) {
          case EVENT:
            return statistics.getLatestEventDuration();
          case PLAN_RETRIEVALS:
            return statistics.getLatestPlanRetrievalsDuration();
          default:
            // -1 marks a step this grouper has no timing for; only EVENT and PLAN_RETRIEVALS are
            // listed in PROCESSING_STEP_TIMINGS.
            return -1;
        }
      default:
        switch (processingStepTiming) {
          case EVENT:
            return statistics.getAvgEventDuration();
          case PLAN_RETRIEVALS:
            return statistics.getAvgPlanRetrievalsDuration();
          default:
            return -1;
        }
    }
  }

  @Override
  protected String getComponentType() {
    return "context groups";
  }

  @Override
  protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
    // The shared array is returned as is, so a caller changing it changes the steps for every
    // instance.
    return PROCESSING_STEP_TIMINGS;
  }
}
