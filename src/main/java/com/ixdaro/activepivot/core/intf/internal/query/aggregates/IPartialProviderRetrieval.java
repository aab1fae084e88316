package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

/**
 * Retrieval for a partial aggregates provider.
 */
public interface IPartialProviderRetrieval extends IAggregatesRetrieval {
  /**
   * @return the name of the queried partial aggregates provider.
   */
  String getPartialProviderName();
}
