package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A partitioned aggregate provider behaves in the same manner as a not-partitioned one but it
 * splits the input records into multiple partitions following specific rules.
 *
 * @param <V> The type of version for this aggregate provider.
 * @param <B> The type of base aggregate provider for this aggregate provider.
 */
public abstract class APartitionedAggregateProviderVersion<
        V extends APartitionedAggregateProviderVersion<V, B>, B extends APartitionedAggregateProviderBase>
    extends AGlobalAggregateProviderVersion<V, B> {

  /**
   * The collection of internal aggregate provider version associated to the partitions of this
   * version. Can contain {@code null} values.
   */
  protected final ISquashableAggregateProviderVersion[] partitions;

  /**
   * The snapshot of the partitioning scheme that this partitioned aggregate provider relies on to
   * partition its input records data.
   */
  protected final IPartitioningSnapshot partitioningSnapshot;

  /**
   * Creates an {@link APartitionedAggregateProviderVersion}.
   *
   * @param initialEpoch The initial epoch of this aggregate provider version.
   * @param base The base aggregate provider of this version.
   */
  protected APartitionedAggregateProviderVersion(IEpoch initialEpoch, B base) {
    super(initialEpoch, base);
    // The partition versions are the most recent ones of the base at the time this version is
    // created.
    this.partitions = createPartitions(base);
    this.partitioningSnapshot = PartitioningSnapshot.from(base.getPartitioning(),
        base.maxPartitionId);
  }

  /**
   * Creates an {@link APartitionedAggregateProviderVersion} for version derivation.
   *
   * @param epoch The epoch of this version.
   * @param base The base aggregate provider of this version.
   * @param hierarchies The hierarchies of this version.
   * @param partitions The partitions of this version.
   * @param partitioningSnapshot The partitioning snapshot of this version.
   */
  protected APartitionedAggregateProviderVersion(
      IEpoch epoch,
      B base,
      List<? extends IHierarchyVersion> hierarchies,
      ISquashableAggregateProviderVersion[] partitions,
      IPartitioningSnapshot partitioningSnapshot) {
    super(epoch, base, hierarchies);
    this.partitions = partitions;
    this.partitioningSnapshot = partitioningSnapshot;
  }

  /**
   * Collects the most recent versions of the partitions of the given base aggregate provider.
   *
   * @param base The base aggregate provider.
   * @return The created array, with {@code null} for the partitions absent from the base.
   */
  protected static ISquashableAggregateProviderVersion[] createPartitions(
      APartitionedAggregateProviderBase base) {
    final AtomicReferenceArray<IMultiVersionAggregateProvider> basePartitions =
        base.partitions;

    // The array has the same length as the base array, so index i is partition id i. Slots of
    // absent partitions stay null.
    final int numBasePartitions = basePartitions.length();
    final ISquashableAggregateProviderVersion[] partitions =
        new ISquashableAggregateProviderVersion[numBasePartitions];
    for (int i = 0; i < numBasePartitions; ++i) {
      IMultiVersionAggregateProvider basePartition = basePartitions.get(i);
      if (basePartition != null) {
        partitions[i] = basePartition.getMostRecentVersion();
      }
    }
    return partitions;
  }

  @Override
  public IPartitioningSnapshot getPartitioningSnapshot() {
    return this.partitioningSnapshot;
  }

  @Override
  public long getCardinality() {
    long cardinality = 0;

    // Null slots are absent partitions and add nothing. With no partitions the cardinality is 0.
    for (final ISquashableAggregateProviderVersion partition : this.partitions) {
      if (partition != null) {
        cardinality += partition.getCardinality();
      }
    }

    return cardinality;
  }

  @Override
  public void markAsDiscarded() {
    for (final ISquashableAggregateProviderVersion partition : this.partitions) {
      if (partition != null) {
        partition.markAsDiscarded();
      }
    }
  }

  protected abstract V asVersion();

  @Override
  public void squash(
      @Nullable final ISquashableAggregateProviderVersion versionBefore,
      @Nullable
          final Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
    // The cast is only dereferenced after versionBefore has been checked for null.
    @SuppressWarnings("unchecked")
    final V before = (V) versionBefore;
    for (int i = 0; i < this.partitions.length; ++i) {
      final ISquashableAggregateProviderVersion partitionAfter = this.partitions[i];
      final ISquashableAggregateProviderVersion partitionBefore;
      // The earlier version may hold fewer partitions. Indexes beyond its length count as having
      // no earlier partition.
      if (versionBefore != null && before.partitions.length > i) {
        partitionBefore = before.partitions[i];
      } else {
        partitionBefore = null;
      }

      if (partitionAfter != null || partitionBefore != null) {
        // If a partition exists now, it is squashed against its earlier version (possibly null).
        // If it exists only in the earlier version, everything after that one is squashed. If both
        // are null, nothing happens.
        if (partitionAfter != null) {
          partitionAfter.squash(partitionBefore, null);
        } else {
          partitionBefore.squashAllAfter();
        }
      }
    }

    // This runs only after every partition has been squashed.
    this.updateAfterSquash(before, new ATransactionalVersion.Transition<>(this.asVersion()));
  }

  @Override
  public void squashAllAfter() {
    for (final ISquashableAggregateProviderVersion partition : this.partitions) {
      if (partition != null) {
        partition.squashAllAfter();
      }
    }
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
        new DefaultMemoryStatistic.Builder()
            .withName("PartialProvider")
            .withCreatorClasses(getClass())
            .withAttribute("type", getType())
            .withAttribute("providerId", this.base.getId());
    for (int i = 0; i < this.partitions.length; ++i) {
      ISquashableAggregateProviderVersion partition = this.partitions[i];
      if (partition != null) {
        AMemoryStatistic partitionStats =
            partition.getMemoryStatistic(blockIdsCollector);
        IStatisticAttribute partitionIdAttr =
            partitionStats.getAttribute("partitionId");
        // Each partition statistic is tagged with its index as partitionId. An existing tag is
        // expected to match that index.
        if (partitionIdAttr == null) {
          partitionStats
              .getAttributes()
              .put("partitionId", new IntegerStatisticAttribute(i));
        } else {
          assert partitionIdAttr.asInt() == i;
        }
        builder.withChild(partitionStats);
      }
    }
    return builder.build();
  }
}
