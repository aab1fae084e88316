package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;

import gnu.trove.map.TIntObjectMap;

/**
 * Aggregate provider specific interface for a holder that supports non trivial partitioning of
 * contributions for load balancing.
 *
 */
public interface IAdvancedPartitioned {

  /**
   * Split the incoming records into per partition sub-groups. This version efficiently splits the
   * records into sub-groups thanks to an in-place sorting.
   *
   * <p>This version differs from
   * {@link #partitionContributions(IAggregatedContributionHolder records)} as it fits for raw leaf
   * records
   * Indeed, given the one record overhead, we cannot tolerate to generate one sub-group per record
   * (beyond the type heap overhead, the potential parallelism would be equivalent to the sequential
   * one)
   *
   * @param contributionHolder Contributions to split in per partitions {@link IGlobalContributionHolder}
   * @return The per partition result
   */
  TIntObjectMap<IGlobalContributionHolder> partitionContributions(
      IGlobalContributionHolder contributionHolder);

  /**
   * Split the incoming records into sub-groups whose length approximate the target throughput.
   *
   * <p>To handle an uneven
   * distribution of partition key, several sub-groups can be created for a same partition.
   *
   * <p>To reduce the insertion cost, the records are internally sorted first on their partition key
   * (IO linear) and then, only a subset of the records are inserted into sub-groups.
   *
   * <p>This version differs from
   * {@link #partitionContributions(IGlobalContributionHolder records)} as it fits for aggregated
   * records It also reshuffle the records on-the-fly in memory rather than sorting them.
   *
   * @param contributionHolder Contributions to split in per partition {@link IAggregatedContributionHolder}
   * @return The per partition result
   */
  TIntObjectMap<IAggregatedContributionHolder> partitionContributions(
      IAggregatedContributionHolder contributionHolder);

  /**
   * Idem as {@link #partitionContributions(IAggregatedContributionHolder)} but specialized for
   * records to remove.
   *
   * @param removeHolder Removals to split in per partition {@link AggregateRemoveWhereHolder}
   * @return The per partition result
   */
  TIntObjectMap<AggregateRemoveWhereHolder> partitionRemoveWhere(AggregateRemoveWhereHolder removeHolder);
}
