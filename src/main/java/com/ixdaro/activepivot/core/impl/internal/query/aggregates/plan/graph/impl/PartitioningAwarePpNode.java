package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

/** {@link PpNode Post-processing node} which cannot be shared between different partitionings. */
public class PartitioningAwarePpNode extends PpNode {

  /**
   * The hash code is computed once and cached, which relies on all fields being final.
   */
  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class PartitioningAwarePpDependencyKey extends PlanningGraph.PpDependencyKey {
    /**
     * Added to the key so that otherwise equal post-processing nodes on different partitionings
     * produce distinct keys and are not merged.
     */
    IPartitioningSnapshot partitioning;

    public PartitioningAwarePpDependencyKey(
        final int scopeLocation,
        final ICubeFilter filter,
        final IPostProcessedMeasure measure,
        final IMeasuresProvider input,
        final IPartitioningSnapshot partitioning) {
      super(scopeLocation, filter, measure, input);
      this.partitioning = partitioning;
    }
  }

  /**
   * Creates a {@link PartitioningAwarePpNode}.
   *
   * @param scopeLocation The {@link IScopeLocation location} in the cube.
   * @param locationIndex the ordinal in the parent {@link IAggregatesRetrievalDescription}.
   * @param filter the {@link ICubeFilter context} in the cube.
   * @param measure the {@link IPostProcessedMeasure postprocessed measure}.
   * @param plugin the {@link IPostProcessor postprocessor}.
   * @param measuresProvider the {@link IMeasuresProvider top input}
   * @param partitioning the partitioning on which the node is based.
   * @param nodeIdentifier the numeric id of the node.
   */
  public PartitioningAwarePpNode(
      final IScopeLocation scopeLocation,
      final int locationIndex,
      final ICubeFilter filter,
      final IPostProcessedMeasure measure,
      final IPostProcessor plugin,
      final IMeasuresProvider measuresProvider,
      final IPartitioningSnapshot partitioning,
      final int nodeIdentifier) {
    super(scopeLocation, locationIndex, filter, measure, plugin, measuresProvider, nodeIdentifier);
    this.partitioning = partitioning;
  }

  /**
   * Creates a {@link PartitioningAwarePpNode} from a {@link PpNode}.
   *
   * @param pp the base node
   * @param partitioning the partitioning on which the node is based.
   * @param nodeIdentifier the numeric id of the node.
   */
  public PartitioningAwarePpNode(
      final PpNode pp, final IPartitioningSnapshot partitioning, final int nodeIdentifier) {
    super(
        pp.getScopeLocation(),
        pp.getLocationIndex(),
        pp.getFilter(),
        pp.measure,
        pp.postProcessor,
        pp.measuresProvider,
        nodeIdentifier);
    this.partitioning = partitioning;
    // Prefetchers from the source node are copied so the replacement keeps the same prefetching.
    this.prefetchers.putAll(pp.getPrefetchers());
  }

  @Override
  protected PlanningGraph.IDependencyKey createDependencyKey() {
    // The key uses the location index, not the scope location, as its first component.
    return new PartitioningAwarePpDependencyKey(
        this.locationIndex, this.filter, this.measure, this.measuresProvider, this.partitioning);
  }

  @Override
  public void acceptVisitor(
      final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> planningVisitor,
      final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
    planningVisitor.visitPartitioningAwarePpNode(this, ctx);
  }
}
