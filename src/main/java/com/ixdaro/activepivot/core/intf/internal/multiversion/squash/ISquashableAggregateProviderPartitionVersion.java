package com.ixdaro.activepivot.core.intf.internal.multiversion.squash;

import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * {@link ISquashableVersion} dedicated to the aggregate retrieval on a {@link IPartition}.
 *
 */
public interface ISquashableAggregateProviderPartitionVersion
    extends ISquashableVersion<ISquashableAggregateProviderPartitionVersion>,
        IDiscardableVersion,
        IInternalMemoryMonitored {

  /** @return The wrapped {@link ISquashableAggregateProviderVersion} of this partition. */
  ISquashableAggregateProviderVersion getUnderlying();

  /**
   * Sets the wrapped {@link ISquashableAggregateProviderVersion} of this partition.
   *
   * @param underlying Underlying partition.
   */
  void setUnderlying(ISquashableAggregateProviderVersion underlying);

  /** @return The thread pool for the aggregates retrieval of this partition. */
  IMixedWorkloadPool getThreadPool();

  /** Closes the partition and any partition coming next. */
  void squashAllAfter();

  /**
   * Memory is reported entirely by the wrapped aggregate provider version, so getUnderlying must
   * be set before statistics are collected or this call fails on null.
   */
  @Override
  default AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
    // The same collector is passed through unchanged, so block ids already seen by the caller are
    // shared with the underlying version.
    return getUnderlying().getMemoryStatistic(blockIdsCollector);
  }

  /**
   * Should only be used by partition liveness monitors to close very old partitions. Avoid using in
   * query path!
   */
  int getPartitionId();
}
