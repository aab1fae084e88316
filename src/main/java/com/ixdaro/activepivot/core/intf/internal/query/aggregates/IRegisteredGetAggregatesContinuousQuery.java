package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;

/**
 * Wrapper for a registered continuous query, exposing the version at which it was registered.
 */
public interface IRegisteredGetAggregatesContinuousQuery {

  /** @return the underlying continuous query. */
  public IGetAggregatesContinuousQuery getContinuousQuery();

  /** @return the version at which the query was registered. */
  public long getRegistrationVersionId();
}
