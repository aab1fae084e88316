package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.Collection;

/**
 * Indicates that a planning node has a set of forbidden partitioning levels.
 *
 */
public interface IHavePartitioningAndForbiddenLevels extends IHavePartitioningLevels {

  /**
   * Levels on which we must NOT partition since we would break the calculation logic at the
   * corresponding location. For a partition members on this level, the aggregated value may not
   * respect the calculation logic at the location.
   */
  Collection<ILevelInfo> getForbiddenPartitioningLevels();

  /**
   * Sets the levels that partitioning must avoid at this node's location.
   */
  void setForbiddenPartitioningLevels(final Collection<ILevelInfo> forbiddenPartitioningLevels);
}
