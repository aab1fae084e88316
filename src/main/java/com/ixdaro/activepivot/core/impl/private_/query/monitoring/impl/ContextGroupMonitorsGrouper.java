/*
 * Groups the per-context-group monitors of one continuous query engine under a single monitored
 * component, reading them from the engine on each call instead of keeping its own map. Children
 * are keyed "Context-" followed by the group id. Group ranking uses the latest event processing
 * duration. The top-K text first ranks context groups, then appends each ranked group's own top
 * five continuous queries by their latest event duration. Collecting query info walks every group
 * monitor while the engine's subscription read lock is held.
 */
package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import gnu.trove.map.TIntObjectMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When {@link AAggregatesContinuousQueryEngine} engines are monitored, this class regroup all the
 * {@link ContextGroupMonitor} derived from a engine.
 */
public class ContextGroupMonitorsGrouper extends AMonitorsGrouper<ContextGroupMonitor>
    implements IMonitoredComponent {

  /**
   * Event timing is the only processing step this grouper reports as available.
   */
  protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS =
      {ProcessingStepTiming.EVENT};

  protected final AAggregatesContinuousQueryEngine queryEngine;

  public ContextGroupMonitorsGrouper(final AAggregatesContinuousQueryEngine queryEngine) {
    this.queryEngine = queryEngine;
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    return List.of(new Property("NbOfContextGroups"));
  }

  @Override
  public Map<String, ContextGroupMonitor> getMonitoredChildren() {
    // key is built from the id of the context group
    final Map<String, ContextGroupMonitor> children = new HashMap<>();
    // A new map is filled on each call from the engine's monitor map; the lambda returns true so
    // Trove keeps iterating over every entry. For example, group id 3 becomes the key "Context-3".
    this.queryEngine.getContextGroupMonitors().forEachEntry((key, value) -> {
      children.put("Context-" + key, value);
      return true;
    });
    return children;
  }

  public int getNbOfContextGroups() {
    return this.queryEngine.getRegistry().getNbOfContextGroups();
  }

  /**
   * Only the LATEST aggregation of the EVENT step yields a measured duration; any other
   * combination falls through to -1.
   */
  @Override
  protected long getChildDuration(final ContextGroupMonitor child, final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) {
    final ContextGroupStatistics statistics = child.getStatistics();
    switch (aggregationType) {
      case LATEST -> {
        switch (processingStepTiming) {
          case EVENT -> {
            return statistics.getLatestEventDuration().getTiming();
          }
        }
      }
    }
    return -1;
  }

  @Override
  protected String getComponentType() {
    return "context groups";
  }

  @Override
  public String getTopKAsString(int topK) {
    // A non-positive K returns a message instead of throwing, so the caller still gets printable
    // text.
    if (topK <= 0) {
      return "K must be a positive integer";
    }
    final StringBuilder sb = new StringBuilder();
    final TopKResultHolder topKContextResultHolder = new TopKResultHolder(getComponentType(), topK);
    doCalculateTopK(
        topKContextResultHolder,
        topK,
        TimingAggregationType.LATEST,
        ProcessingStepTiming.EVENT);
    sb.append(topKContextResultHolder)
        .append("-----------------------------------------------\n");
    // The context ranking computed above drives the per-group query listing that follows.
    getTopKGAQsOrderedByContext(sb, topKContextResultHolder);
    return sb.toString();
  }

  protected void getTopKGAQsOrderedByContext(
      final StringBuilder sb,
      final TopKResultHolder topKContext) {
    // With no ranked context group, nothing more is appended after the separator.
    if (topKContext.getNbResult() == 0) {
      return;
    }
    // fetch the top k GAQs of the top k context groups
    final TIntObjectMap<ContextGroupMonitor> contextGroups = this.queryEngine.getContextGroupMonitors();
    final TimingAggregationType aggregationType = TimingAggregationType.LATEST;
    final Map<String, List<TimingWithIdentifier>> topContextGroups =
        topKContext.getByProcessingStep(aggregationType, ProcessingStepTiming.EVENT);
    // The ranking was computed for a single aggregation and step, so one bucket is expected; the
    // loop below reads it under the key "default".
    assert topContextGroups.size() == 1;
    // The header hard-codes 5, matching the per-group limit passed to getTopKGAQ below, whatever
    // topK was requested.
    sb.append(String.format(
        "Top %d %s with the longest %s %s\n",
        5,
        "continuous GAQs",
        aggregationType,
        "total event processing time ordered by their context group"
    ));
    for (final TimingWithIdentifier topContextGroupTiming : topContextGroups.get("default")) {
      // The ranked identifier is reduced to its plugin key, which is parsed as an int to look up
      // the group monitor; a non-numeric key makes Integer.valueOf throw NumberFormatException.
      final String contextGroupId = ContinuousQueryMonitoringUtil.getPluginKey(topContextGroupTiming.getIdentifier());
      final ContextGroupMonitor contextGroup = contextGroups.get(Integer.valueOf(contextGroupId));
      sb.append(String.format("%s: %s\n", "Context", contextGroupId))
          .append(contextGroup.getTopKGAQ(
              5,
              aggregationType,
              ProcessingStepTiming.EVENT));
    }
    sb.append("-----------------------------------------------\n");
  }

  /**
   * Update the given list with the info of the {@link IGetAggregatesContinuousQuery} of all the context groups
   *
   * @param list list to update with continuous queries informations
   *
   * @see GetAggregatesContinuousQueryMonitorsGrouper#getQueriesInfo(List)
   * @see ContextGroupMonitor#getUnderlyingContinuousQueriesInfo(List)
   */
  public void getUnderlyingContinuousQueriesInfo(List<String> list) {
    // The read lock spans the whole traversal and is released in the finally block even if a
    // group's collection throws.
    this.queryEngine.acquireReadLockSubscriptions();
    try {
      this.queryEngine.getContextGroupMonitors().forEachValue(
          contextGroupMonitor -> {
            contextGroupMonitor.getUnderlyingContinuousQueriesInfo(list);
            return true;
          }
      );
    } finally {
      this.queryEngine.releaseReadLockSubscriptions();
    }
  }

  @Override
  protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
    return PROCESSING_STEP_TIMINGS;
  }
}
