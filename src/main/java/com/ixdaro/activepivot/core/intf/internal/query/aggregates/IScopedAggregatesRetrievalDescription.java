package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;

/**
 * Extension of {@link IAggregatesRetrievalDescription} for {@link IScopeLocation IScopeLocations}.
 */
public interface IScopedAggregatesRetrievalDescription extends IAggregatesRetrievalDescription {

  /**
   * The return type is narrowed, so callers get the scoped location without casting.
   */
  @Override
  public IScopeLocation getLocation();
}
