/*
 * Registers the built-in continuous query engine implementations under short keys, each with a
 * description, for lookup through the plugin registry.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.SynchronousAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/** List of the built-in plugins of type {@link IAggregatesContinuousQueryEngine}. */
public class AggregatesContinuousQueryEngineExtendedPlugin
    extends ExtendedPlugin< IAggregatesContinuousQueryEngine > {

  /** Constructor. Adds known plugins. */
  public AggregatesContinuousQueryEngineExtendedPlugin() {
    // Key SYNC maps to the synchronous engine class.
    add("SYNC",
        "Synchronous continuous query engine",
        SynchronousAggregatesContinuousQueryEngine.class);
    // CONFLATE matches the type that ConflatingAggregatesContinuousQueryEngine.getType returns.
    add("CONFLATE",
        "Conflating continuous query engine",
        ConflatingAggregatesContinuousQueryEngine.class);
  }
}
