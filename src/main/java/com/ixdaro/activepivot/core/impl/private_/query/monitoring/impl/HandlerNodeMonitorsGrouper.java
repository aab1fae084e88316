/*
 * Exposes one HandlerNodeMonitor child per continuous handler registered on the wrapped
 * ContextNode, keyed by "Handler-" plus the handler's plugin key. The count and the children are
 * read from the context on every call, so nothing is cached here.
 */
package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Groups the {@link HandlerNodeMonitor} of a given {@link ContextNode}.
 */
public class HandlerNodeMonitorsGrouper
    extends AContinuousHandlerMonitorsGrouper<HandlerNodeMonitor>
    implements IMonitoredComponent {

  /** The associated context. */
  protected final ContextNode<?> context;

  /**
   * The constructor.
   *
   * @param context The associated context.
   */
  public HandlerNodeMonitorsGrouper(final ContextNode<?> context) {
    this.context = context;
  }

  @Override
  public int getNbOfContinuousHandlers() {
    // Comes straight from the context, not from the children map, so it can exceed that map's size
    // when plugin keys repeat.
    return this.context.getNbOfRegisteredHandlers();
  }

  @Override
  public Map<String, HandlerNodeMonitor> getMonitoredChildren() {
    // LinkedHashMap keeps the context's handler order. A repeated plugin key overwrites the
    // earlier entry, so the later handler's monitor wins.
    final Map<String, HandlerNodeMonitor> children = new LinkedHashMap<>();
    for (IAggregatesContinuousHandlerInfo handlerInfo :
        this.context.getRegisteredHandlers()) {
      children.put(
          "Handler-"
              + handlerInfo.getPluginKey(),
          this.context.getHandlerMonitor(handlerInfo));
    }
    return children;
  }
}
