package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.DatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.IPlanningGraphVisitor;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PartitioningAwarePpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPrimitiveNode;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Last step of the planning of a {@link PlanningGraph}: selects the aggregate provider of each
 * primitive node, then the partitioning each node is computed with.
 *
 * <ul>
 *   <li>A primitive node is computed with the partitioning of its provider (or the adaptive one
 *       chosen by {@link AdaptivePartitioningSelector}).
 *   <li>A post-processor node is partitioned only if its post-processor is an
 *       {@link IPartitionedPostProcessor}, with the partitioning of one of its children whose fields
 *       all belong to the levels the post-processor accepts to be partitioned on
 *       ({@link IPostProcessor#setPartitioningLevels}); otherwise it is not partitioned.
 *   <li>A range sharing node has the partitioning of the node it shares its range with.
 *   <li>An aggregation node keeps the partitioning of its retrieval unless a field of it is on a
 *       hierarchy handled by one of its aggregation procedures.
 *   <li>The output of a database node is not partitioned.
 * </ul>
 */
public class PlanningGraphPartitioningPicker {

  /** Class id of {@link ProviderSelectorVisitor}. */
  public static final int PROVIDER_SELECTOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

  /** Class id of {@link AdaptivePartitioningSelector}. */
  public static final int ADAPTIVE_PARTITIONING_SELECTOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

  /** The graph whose nodes get their providers and partitionings. */
  protected final PlanningGraph graph;

  /** For each level of the cube that can partition a provider, the partitioning field of its values. */
  protected TObjectIntMap<ILevelInfo> levelsToPartitioningFields;

  /** The nodes whose partitioning is already set. */
  protected final Set<ADependencyNode> partitioned = new HashSet<>();

  /**
   * @param graph the graph to complete
   */
  public PlanningGraphPartitioningPicker(final PlanningGraph graph) {
    this.graph = graph;
  }

  /**
   * Selects the providers, then the partitionings of the nodes of the graph.
   */
  public void perform() {
    // Providers come first: a primitive node is computed with the partitioning of its provider.
    new ProviderSelectorVisitor(this.graph).visit(this.graph);

    final ActivePivotAggregatesRetriever retriever = this.graph.getRetriever();
    // Only the keys of the identity mapping are kept, as the fields that can partition.
    final TIntSet fields = new TIntHashSet(retriever.getPartitioningFieldsIdentityMapping().keys());
    this.levelsToPartitioningFields =
        computeLevelsToPartitioningFieldsMap(retriever.getHierarchicalMapping(), fields);

    final List<ADependencyNode> nodes = new ArrayList<>(this.graph.getLeafNodes().values());
    nodes.addAll(this.graph.getIntermediateNodes().values());

    // The partitioning levels come first: the adaptive partitioning reads them.
    for (final ADependencyNode node : nodes) {
      // The partitioning of a PartitioningAwarePpNode is part of its key, so its post-processor is
      // not asked for levels.
      if (node instanceof PpNode ppNode && !(node instanceof PartitioningAwarePpNode)) {
        setPostProcessorPartitioningLevels(ppNode);
      }
    }
    for (final ADependencyNode node : nodes) {
      // Sharing primitive nodes are skipped: they take the partitioning of the node they share
      // their range with.
      if (node instanceof PrimitiveNode primitiveNode && !(node instanceof SharingPrimitiveNode)) {
        primitiveNode.setPartitioningLevels(collectParentsPartitioningLevels(primitiveNode));
      } else if (node instanceof DatabaseNode databaseNode) {
        databaseNode.setPartitioningLevels(List.of());
      }
    }

    // Runs after both loops above, since the adaptive selection reads the partitioning levels they
    // set.
    if (AdaptivePartitioningSelector.isRequired(this.graph)) {
      AdaptivePartitioningSelector.apply(
          this.graph,
          this.levelsToPartitioningFields,
          retriever.getActivePivot().getPartitioningManager());
    }

    for (final ADependencyNode node : nodes) {
      pickPartitioning(node);
    }
  }

  /**
   * Asks the post-processor of the node the levels it can be partitioned on. The levels of a
   * post-processor that is not partitioned are all forbidden.
   */
  protected void setPostProcessorPartitioningLevels(final PpNode node) {
    final IPostProcessor postProcessor = node.getPostProcessor();
    final List<ILevelInfo> levels = new ArrayList<>();
    if (postProcessor instanceof IPartitionedPostProcessor) {
      // The post-processor fills the empty list with the levels it accepts.
      postProcessor.setPartitioningLevels(node.getScopeLocation(), levels);
      node.setForbiddenPartitioningLevels(List.of());
    } else {
      // Every level that can partition a provider is forbidden; the node keeps an empty list of
      // partitioning levels.
      node.setForbiddenPartitioningLevels(new ArrayList<>(this.levelsToPartitioningFields.keySet()));
    }
    node.setPartitioningLevels(levels);
  }

  /**
   * @return the partitioning levels of the post-processor nodes depending on the node, restricted
   *     to the levels that can partition a provider
   */
  protected Collection<ILevelInfo> collectParentsPartitioningLevels(final ADependencyNode node) {
    // Several parents may name the same level; the set keeps one copy, in the order first met.
    final Set<ILevelInfo> levels = new LinkedHashSet<>();
    for (final ADependencyNode parent : node.getParents()) {
      // Parents without partitioning levels (null) add nothing.
      if (parent instanceof PpNode ppNode && ppNode.getPartitioningLevels() != null) {
        for (final ILevelInfo level : ppNode.getPartitioningLevels()) {
          // Levels without a partitioning field cannot partition a provider and are dropped.
          if (this.levelsToPartitioningFields.containsKey(level)) {
            levels.add(level);
          }
        }
      }
    }
    return new ArrayList<>(levels);
  }

  /**
   * Sets the partitioning of a node, after the ones of its children.
   */
  protected void pickPartitioning(final ADependencyNode node) {
    // The graph can share a child between several parents, so each node is handled once; a node
    // already in the set is skipped, and its partitioning is left as first set.
    if (!this.partitioned.add(node)) {
      return;
    }
    // Children are set first, because the parent reads their partitionings through partitioningOf.
    for (final ADependencyNode child : node.getChildren()) {
      pickPartitioning(child);
    }
    if (node instanceof SharingPpNode sharingPpNode) {
      sharingPpNode.setPartitioning(firstChildPartitioning(node));
    } else if (node instanceof PartitioningAwarePpNode) {
      // Its partitioning is part of its key.
    } else if (node instanceof PpNode ppNode) {
      ppNode.setPartitioning(pickPostProcessorPartitioning(ppNode));
    } else if (node instanceof SharingPrimitiveNode sharingNode) {
      sharingNode.setPartitioning(firstChildPartitioning(node));
    } else if (node instanceof PrimitiveAggregationNode aggregationNode) {
      aggregationNode.setPartitioning(pickAggregationPartitioning(aggregationNode));
    } else if (node instanceof DatabaseNode databaseNode) {
      // The output of a database node is not partitioned, so its middle partitioning is NONE with
      // an empty map.
      databaseNode.setMiddlePartitioning(PartitioningSnapshot.NONE, new QIntIntHashMap());
    }
  }

  /**
   * @return the partitioning of a child of the post-processor node whose fields are all on levels
   *     the post-processor can be partitioned on, the one with the most partitions;
   *     {@link PartitioningSnapshot#NONE} if there is none
   */
  protected IPartitioningSnapshot pickPostProcessorPartitioning(final PpNode node) {
    // Without a partitioned post-processor or with no accepted level, the node is not partitioned,
    // whatever its children.
    if (!(node.getPostProcessor() instanceof IPartitionedPostProcessor)
        || node.getPartitioningLevels() == null
        || node.getPartitioningLevels().isEmpty()) {
      return PartitioningSnapshot.NONE;
    }
    final TIntSet allowedFields = new TIntHashSet();
    for (final ILevelInfo level : node.getPartitioningLevels()) {
      // Levels the cube cannot partition on add no field.
      if (this.levelsToPartitioningFields.containsKey(level)) {
        allowedFields.add(this.levelsToPartitioningFields.get(level));
      }
    }
    IPartitioningSnapshot best = PartitioningSnapshot.NONE;
    for (final ADependencyNode child : node.getChildren()) {
      final IPartitioningSnapshot candidate = partitioningOf(child);
      // The comparison is strict, so on equal partition counts the earlier child wins; e.g.
      // children with max partition ids 3, 7 and 7 give the first one with 7.
      if (candidate != null
          && candidate != PartitioningSnapshot.NONE
          && allowedFields.containsAll(candidate.getAlgorithm().getPartitioningFields())
          && candidate.getMaxPartitionId() > best.getMaxPartitionId()) {
        best = candidate;
      }
    }
    return best;
  }

  /**
   * @return the partitioning of the retrieval of the aggregation node, unless one of its fields is
   *     on a hierarchy handled by an aggregation procedure of the node
   */
  protected IPartitioningSnapshot pickAggregationPartitioning(final PrimitiveAggregationNode node) {
    // An aggregation node without a retrieval node, or whose retrieval has no partitioning, is not
    // partitioned.
    final IPartitioningSnapshot underlying =
        node.getRetrievalNode() == null ? null : partitioningOf(node.getRetrievalNode());
    if (underlying == null || underlying == PartitioningSnapshot.NONE) {
      return PartitioningSnapshot.NONE;
    }
    final TIntSet forbiddenFields = new TIntHashSet();
    for (final IAnalysisAggregationProcedure<?> procedure : node.getAggregationProcedures()) {
      for (final IHierarchy hierarchy : procedure.getHandledHierarchies()) {
        for (final ILevelInfo level : hierarchy.getLevels()) {
          if (this.levelsToPartitioningFields.containsKey(level)) {
            forbiddenFields.add(this.levelsToPartitioningFields.get(level));
          }
        }
      }
    }
    // A single forbidden field drops the whole partitioning; e.g. a retrieval on fields {2, 5}
    // with a procedure handling the hierarchy of the level read from field 5 gives NONE.
    for (final int field : underlying.getAlgorithm().getPartitioningFields()) {
      if (forbiddenFields.contains(field)) {
        return PartitioningSnapshot.NONE;
      }
    }
    return underlying;
  }

  /** @return the partitioning of the first child that has one, {@link PartitioningSnapshot#NONE} if none */
  protected IPartitioningSnapshot firstChildPartitioning(final ADependencyNode node) {
    for (final ADependencyNode child : node.getChildren()) {
      final IPartitioningSnapshot partitioning = partitioningOf(child);
      // Only null (an empty node, or one that cannot report a partitioning) moves on to the next
      // child; a child whose partitioning is NONE stops the search and NONE is returned.
      if (partitioning != null) {
        return partitioning;
      }
    }
    return PartitioningSnapshot.NONE;
  }

  /** @return the partitioning of the node, {@code null} if it has none */
  protected static IPartitioningSnapshot partitioningOf(final ADependencyNode node) {
    // Empty nodes never carry a partitioning.
    if (node instanceof EmptyNode || node instanceof EmptyDatabaseNode) {
      return null;
    }
    try {
      return node.getPartitioning();
    } catch (final IllegalStateException | UnsupportedOperationException e) {
      return null;
    }
  }

  /**
   * Maps the levels of a hierarchical mapping to the partitioning fields their values are read from.
   *
   * @param hierarchicalMapping the mapping of the levels of a provider
   * @param availablePartitioningFields the fields (indexes in the record format of the cube feed)
   *     that can partition
   * @return for each standard level of the mapping whose field is available, that field
   */
  public static TObjectIntMap<ILevelInfo> computeLevelsToPartitioningFieldsMap(
      final IInternalHierarchicalMapping hierarchicalMapping,
      final TIntSet availablePartitioningFields) {
    final TObjectIntMap<ILevelInfo> levelsToFields = new TObjectIntHashMap<>();
    // Only standard coordinates are mapped; c is both the coordinate index and the key of its
    // level info.
    for (int c = 0; c < hierarchicalMapping.getStandardCoordinateCount(); c++) {
      final int field = hierarchicalMapping.getFactSelectionField(c).position();
      if (availablePartitioningFields.contains(field)) {
        levelsToFields.put(hierarchicalMapping.getLevelInfo(c), field);
      }
    }
    return levelsToFields;
  }
}
