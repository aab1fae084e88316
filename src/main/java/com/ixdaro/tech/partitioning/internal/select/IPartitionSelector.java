package com.ixdaro.tech.partitioning.internal.select;

import gnu.trove.set.TIntSet;

import java.util.Map;

/**
 * AndPartitionSelector chains implementations, passing one selector's result as the next
 * selector's input.
 */
public interface IPartitionSelector {
  /**
   * Provides a filtered version of the given {@link TIntSet} based on an internal strategy.
   *
   * @param availablePartitions set of available partitions
   * @param queryProperties query parameters
   * @return subset of {@code availablePartitions}
   */
  TIntSet getPartitionsToRunOn(
      TIntSet availablePartitions, Map<String, Object> queryProperties);
}
