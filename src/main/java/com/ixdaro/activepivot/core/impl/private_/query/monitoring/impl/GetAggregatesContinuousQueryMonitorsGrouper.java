package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object to calculate statistics about all the GetAggregates continuous queries under this
 * context value.
 */
public class GetAggregatesContinuousQueryMonitorsGrouper extends
    AContinuousQueryMonitorsGrouper<GetAggregatesContinuousQueryMonitor> implements
    IMonitoredComponent {

  /**
   * The context value under which all the continuous queries are grouped.
   */
  protected final ContextGroupMonitor contextGroup;

  /**
   * Constructor.
   *
   * @param contextGroup the context value to use
   */
  public GetAggregatesContinuousQueryMonitorsGrouper(
      ContextGroupMonitor contextGroup) {
    // The grouper keeps no copy of the monitors. Every call below reads the context group's
    // current state, so results follow registrations as they change.
    this.contextGroup = contextGroup;
  }

  @Override
  public Map<String, GetAggregatesContinuousQueryMonitor> getMonitoredChildren() {
    // This is the context group's own map, not a snapshot, so callers see later additions and
    // removals.
    return contextGroup.getContinuousGAQMonitors();
  }

  @Override
  public int getNbOfContinuousQueries() {
    return contextGroup.getNbOfContinuousQueries();
  }

  @Override
  protected Set<String> getStreams() {
    return contextGroup.getRegisteredStreams();
  }

  @Override
  public void getQueriesInfo(List<String> list) {
    // This appends to the caller's list and never clears it, so one list can gather info across
    // several groupers. An empty monitor map leaves the list unchanged.
    for (GetAggregatesContinuousQueryMonitor gaq : contextGroup.getContinuousGAQMonitors().values()) {
      list.add(gaq.getQueryInfo());
    }
  }

}
