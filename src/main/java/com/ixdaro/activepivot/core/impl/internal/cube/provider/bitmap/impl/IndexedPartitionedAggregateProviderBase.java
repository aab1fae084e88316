package com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AggregateProviderHolderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.HierarchicalMapping;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.APartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The base of a partitioned indexed (leaf or bitmap) aggregate provider: each partition is an
 * indexed aggregate provider, created on demand in the NUMA pool of its partition.
 */
public class IndexedPartitionedAggregateProviderBase extends APartitionedAggregateProviderBase
    implements IPivotBaseTreeRewriting<IndexedPartitionedAggregateProviderBase> {

  /**
   * Constructor.
   *
   * @param parts the parts of the aggregate provider (definition, mapping, coordinate...)
   * @param context the context of the creation of the aggregate provider
   */
  public IndexedPartitionedAggregateProviderBase(
      final AggregateProviderCreationParts parts, final AggregateProviderCreationContext context) {
    super(parts, context);
  }

  /**
   * The provider is partitioned as the cube feed is, on the fields of the feed that the provider
   * holds.
   */
  @Override
  protected IPartitioning createPartitioningFromSession(
      final IHierarchicalMapping mapping,
      final IPivotSelectionSession pivotSelectionSession,
      final IPartitioningManager partitioningManager) {
    // The cast requires the mapping to be an internal hierarchical mapping. The feed's
    // partitioning is translated through a mapping derived from that same cube view.
    return partitioningManager.createTranslatedPartitioning(
        pivotSelectionSession.getCubeStreamedView().getPartitioning(),
        createMappingFromView(
            (IInternalHierarchicalMapping) mapping, pivotSelectionSession.getCubeStreamedView()),
        true);
  }

  /**
   * Builds the base of the provider on the new structure of the cube, holding the rewritten
   * partitions of this one.
   */
  @Override
  public IndexedPartitionedAggregateProviderBase rewriteBase(
      final IPivotMultiVersionRewriteContext context) {
    // The cast fails unless the context is a PivotMultiVersionRewriteContext.
    final PivotMultiVersionRewriteContext pivotContext = (PivotMultiVersionRewriteContext) context;
    // The mapping is rebuilt from the new hierarchies and selection session rather than taken from
    // this base.
    IInternalHierarchicalMapping newMapping =
        HierarchicalMapping.fromSession(
            pivotContext.getNewHierarchies(),
            pivotContext.getNewSelectionSession(),
            pivotContext.getDictionaryProvider());
    // A partial provider is restricted again on the rebuilt mapping. A full provider keeps the
    // whole mapping.
    if (this.providerDefinition instanceof IPartialProviderDefinition partialDefinition) {
      newMapping = AggregateProviderHolderBase.computeRestrictedMapping(newMapping, partialDefinition);
    }
    final IndexedPartitionedAggregateProviderBase base =
        new IndexedPartitionedAggregateProviderBase(
            new AggregateProviderCreationParts(
                this.coordinate,
                this.providerDefinition,
                newMapping,
                pivotContext.getNewHierarchies()),
            pivotContext.getAggregateProviderContext());
    // The partition id bound is carried over before rewritePartitions fills the new base.
    base.maxPartitionId = this.maxPartitionId;
    rewritePartitions(base, context);
    return base;
  }

  /**
   * Describes the NUMA pool each created partition is in.
   *
   * @param poolCount the number of NUMA pools
   * @return for each pool, the partitions in it
   */
  public String getNumaConfiguration(final int poolCount) {
    // TreeMap lists pools by ascending id, and partition ids are added in ascending order. For
    // example, with 2 pools and created partitions 0, 1 and 3, where 0 and 3 sit in pool 0, the
    // result is "2 NUMA pools, pool 0: partitions [0, 3], pool 1: partitions [1]". Pools with no
    // created partition are left out, and poolCount is only printed, never checked against
    // getPoolId.
    final Map<Integer, List<Integer>> partitionsByPool = new TreeMap<>();
    for (int p = 0; p < this.partitions.length(); p++) {
      if (this.partitions.get(p) != null) {
        partitionsByPool.computeIfAbsent(getPoolId(p), k -> new ArrayList<>()).add(p);
      }
    }
    final StringBuilder sb = new StringBuilder();
    sb.append(poolCount).append(" NUMA pools");
    partitionsByPool.forEach(
        (pool, partitionIds) -> sb.append(", pool ").append(pool).append(": partitions ").append(partitionIds));
    return sb.toString();
  }
}
