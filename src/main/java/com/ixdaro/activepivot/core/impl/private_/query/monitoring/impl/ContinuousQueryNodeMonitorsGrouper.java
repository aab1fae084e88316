package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link AContinuousQueryMonitorsGrouper} for continuous query monitors from the same query node.
 *
 */
public class ContinuousQueryNodeMonitorsGrouper
    extends AContinuousQueryMonitorsGrouper<ContinuousQueryNodeMonitor>
    implements IMonitoredComponent {

  /** Monitored {@link ContextNode context node}. */
  protected final ContextNode<?> contextNode;

  /**
   * Creates a grouper for the continuous query monitors of the given context node.
   *
   * @param contextNode the context node
   */
  public ContinuousQueryNodeMonitorsGrouper(final ContextNode<?> contextNode) {
    this.contextNode = contextNode;
  }

  @Override
  public Map<String, ContinuousQueryNodeMonitor> getMonitoredChildren() {
    // Children are read live from the context node on each call, so the grouper holds no copy that
    // could go stale.
    return this.contextNode.getContinuousGAQMonitors();
  }

  @Override
  public int getNbOfContinuousQueries() {
    return this.contextNode.getNbOfContinuousQueries();
  }

  @Override
  protected Set<String> getStreams() {
    // A context node belongs to one stream, hence a singleton set.
    return Collections.singleton(this.contextNode.getStreamType());
  }

  @Override
  public void getQueriesInfo(final List<String> list) {
    // Appends to the caller's list in the map's iteration order; nothing is cleared first.
    for (final ContinuousQueryNodeMonitor gaq : this.contextNode.getContinuousGAQMonitors().values()) {
      list.add(gaq.getQueryInfo());
    }
  }
}
