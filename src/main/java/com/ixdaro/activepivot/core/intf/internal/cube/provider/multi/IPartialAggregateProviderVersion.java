package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderVersion;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Aggregate provider version storing <b>a targeted subset of the MemberPath <-> Chunk Coordinate
 * space</b> in one delegate or partial bitmap provider version.
 */
public interface IPartialAggregateProviderVersion
    extends IAggregateProviderVersion, IPartialProvider {

  /**
   * Get partitioning of provider.
   *
   * @return the partitioning.
   */
  IPartitioning getPartitioning();

}
