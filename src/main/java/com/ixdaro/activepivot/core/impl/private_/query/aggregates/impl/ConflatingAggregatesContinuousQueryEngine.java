package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;

import jakarta.annotation.Nullable;

import java.util.Properties;

/**
 * A continuous query engine that conflates similar events in order to execute less
 * aggregates retrieval queries.
 */
public class ConflatingAggregatesContinuousQueryEngine extends AAggregatesContinuousQueryEngine {

  /**
   * Constructor.
   *
   * @param pivot Pivot to use
   * @param properties Configuration properties
   */
  public ConflatingAggregatesContinuousQueryEngine(IInternalMultiVersionActivePivot pivot, @Nullable Properties properties) {
    // The policy wraps a conflation engine bound to the same pivot. The superclass is expected to
    // call setEngine on it, which links the conflated events back to this engine.
    super(pivot, new ConflatingEventPolicy(new ConflationEventEngine(pivot)), properties);
  }

  @Override
  public String getType() {
    // Must stay equal to the key used in AggregatesContinuousQueryEngineExtendedPlugin.
    return "CONFLATE";
  }

}
