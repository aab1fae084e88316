package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.tech.core.internal.trove.impl.QSynchronizedIntObjectMap;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

/**
 * A generic implementation of a composite aggregates collector. It delegates to the managed
 * partitions collectors. If a partition is touched, an aggregates collector will be retrieved to
 * delegate writes to it.
 */
public abstract class APartitionedAggregateCollector implements IGlobalAggregateCollector {

  /** the transaction to retrieve partition collectors when needed */
  protected final APartitionedAggregateProviderTransaction<?> transaction;

  /** Cache of the partition collectors */
  protected TIntObjectMap<IAggregateCollector> collectors =
      new QSynchronizedIntObjectMap<>(new TIntObjectHashMap<>());

  /** An aggregates collector can be either for removals or additions. */
  protected final boolean removal;

  /**
   * Instantiates a new partitioned collector.
   *
   * @param transaction the transaction to retrieve partition collectors from
   * @param removal <code>true</code> if that collector is a removal collector, <code>false</code>
   *     otherwise
   */
  protected APartitionedAggregateCollector(
      final APartitionedAggregateProviderTransaction<? extends APartitionedAggregateCollector>
          transaction,
      final boolean removal) {
    this.transaction = transaction;
    this.removal = removal;
  }

  protected abstract void forEachCollector(TIntObjectProcedure<IAggregateCollector> procedure);

  /**
   * Gets the aggregates collector of the specified partition.
   *
   * @param targetPartitionId the id of the managed partition that we want the collector of.
   * @return the partition aggregates collector
   */
  protected IAggregateCollector getCollector(final int targetPartitionId) {
    // The map is synchronized until commit, so concurrent writers can read and fill it; two
    // threads missing the same id may both fetch a collector, and the last put wins.
    IAggregateCollector collector = this.collectors.get(targetPartitionId);
    if (collector == null) {
      final IMultiVersionAggregateProvider partition =
          transaction.getOrCreateUnderlyingPartition(targetPartitionId);
      final IAggregateProviderTransaction partitionTransaction =
          partition.getOrCreateTransaction();
      // The flag chosen at construction decides, for every partition, whether writes go to
      // removals or contributions.
      collector =
          this.removal
              ? partitionTransaction.getRemovalCollector()
              : partitionTransaction.getContributionCollector();
      this.collectors.put(targetPartitionId, collector);
    }
    return collector;
  }

  /**
   * After this call the map is no longer synchronized, so getCollector must not run concurrently
   * any more.
   */
  protected void finalizeForCommit() {
    // Switch to the non synchronized underlying map
    this.collectors = ((QSynchronizedIntObjectMap<IAggregateCollector>) this.collectors).getUnderlying();
  }


  /**
   * forEachValue stops at the first non-empty collector and returns false; an empty map counts as
   * empty.
   */
  protected boolean isEmpty(final TIntObjectMap<IAggregateCollector> collectors) {
    // return true iff all partition collectors are themselves empty
    return collectors.forEachValue(IAggregateCollector::isEmpty);
  }
}
