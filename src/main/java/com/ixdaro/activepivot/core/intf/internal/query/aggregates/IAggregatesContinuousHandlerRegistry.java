package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;

import java.util.Map;
import java.util.Set;

/** Registry of {@link IAggregatesContinuousHandler}. Offers read-only access to the handlers. */
public interface IAggregatesContinuousHandlerRegistry {
  /**
   * Returns an unmodifiable view of the internal cache of handlers and dependencies relations. Each
   * key of the map is a dependency name that can be any kind (datastore schema table, hierarchy,
   * level...). A value of the map is a set of {@link IAggregatesContinuousHandler} indicating that
   * they use this dependency.
   *
   * @return an unmodifiable map of dependencies on handlers.
   */
  Map<String, Set<IAggregatesContinuousHandler<?>>> getHandlersDependencies();

  /**
   * Returns an unmodifiable view of the internal cache of handlers and dependencies relations. Each
   * key of the map is a dependency name that can be any kind (datastore schema table, hierarchy,
   * level...). A value of the map is a set of {@link IAggregatesContinuousHandlerInfo} indicating
   * that they use this dependency.
   *
   * @return an unmodifiable map of dependencies on handlers.
   */
  Map<String, Set<IAggregatesContinuousHandlerInfo>> getHandlersInfoDependencies();

  /**
   * Finds the handler matching the given info if any.
   *
   * @param handlerInfo the info
   * @return the handler matching the given info or null
   */
  IAggregatesContinuousHandler<?> getHandler(IAggregatesContinuousHandlerInfo handlerInfo);

  /**
   * Initializes the additional handlers required by the given measures provider.
   *
   * @param measuresProvider the measures provider
   * @param queryEngine the relevant query engine
   * @return the additional handlers info by dependency name
   */
  Map<String, Set<IAggregatesContinuousHandlerInfo>> initAdditionalHandlers(
      IMeasuresProvider measuresProvider, IAggregatesContinuousQueryEngine queryEngine);
}
