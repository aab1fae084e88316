package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import jakarta.annotation.Nonnull;

import java.util.Collection;

/**
 * Indicates that a planning node has a set of preferred partitioning levels.
 *
 */
public interface IHavePartitioningLevels {

  /**
   * Levels that we would like to use for partitioning since we may then be able to use range sharing
   * for the corresponding hierarchy at the corresponding location. We will order partition members
   * on one of those levels.
   */
  @Nonnull
  Collection<ILevelInfo> getPartitioningLevels();

  /**
   * Replaces the preferred partitioning levels; the getter is declared non-null, so callers should
   * not pass null.
   */
  void setPartitioningLevels(final Collection<ILevelInfo> partitioningLevels);
}
