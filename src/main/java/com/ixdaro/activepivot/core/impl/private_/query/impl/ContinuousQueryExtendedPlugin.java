/*
 * Registers three continuous query implementation classes in the extended plugin under string keys
 * with descriptions, mirroring three of the keys used for attached queries.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.query.impl.GetAggregatesContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * {@link ExtendedPlugin} for the {@link IContinuousQuery}.
 *
 */
public class ContinuousQueryExtendedPlugin extends ExtendedPlugin<IContinuousQuery<?, ?>> {

  /** Constructor. */
  public ContinuousQueryExtendedPlugin() {
    super();

    // Add some of the main continuous queries implementations
    add("DRILLTHROUGH", "Drillthrough continuous query",
        DrillthroughContinuousQuery.class);
    add("GET_AGGREGATES", "GetAggregates continuous query",
        GetAggregatesContinuousQuery.class);
    add("MULTI_GET_AGGREGATES",
        "MultiGetAggregates notification continuous query",
        MultiGetAggregatesNotificationContinuousQuery.class);
  }
}
