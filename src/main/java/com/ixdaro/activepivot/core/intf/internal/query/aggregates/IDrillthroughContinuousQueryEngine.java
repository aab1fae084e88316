/*
 * Interface for registering and unregistering drillthrough continuous queries, with a check for
 * whether the engine holds none.
 */
package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughContinuousQuery;

public interface IDrillthroughContinuousQueryEngine {

  void register(IDrillthroughContinuousQuery dcq);

  void unregister(IDrillthroughContinuousQuery dcq);

  boolean isEmpty();
}
