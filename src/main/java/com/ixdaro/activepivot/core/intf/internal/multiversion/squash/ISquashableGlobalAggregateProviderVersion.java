/*
 * Combines the squashable aggregate provider version API with the global aggregate provider
 * version API under one type.
 */
package com.ixdaro.activepivot.core.intf.internal.multiversion.squash;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;

/**
 * {@link ISquashableVersion} dedicated to global aggregate providers.
 */
public interface ISquashableGlobalAggregateProviderVersion
    extends ISquashableAggregateProviderVersion, IGlobalAggregateProviderVersion {

  /**
   * Narrowed so that walking the version chain stays within global squashable versions, with no
   * cast at each step.
   */
  @Override
  ISquashableGlobalAggregateProviderVersion getNext();
}
