/*
 * Merges the plain primitive nodes of one planning graph with the primitive aggregation nodes
 * built on the same primitive key, so that both end up sharing a node. mergePrimitives walks the
 * graph once, starting at the leaves, with a Merger visitor. Every visit method hands the node's
 * parents to the context, so the walk always climbs toward the roots. Only the plain-primitive and
 * aggregation-primitive visits act. They look up the matching node in the graph's intermediate or
 * leaf node maps and call mergeNodesIfNeeded, which changes the graph while it is being walked.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.DatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.IPlanningGraphVisitor;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PartitioningAwarePpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.RootNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SimpleNoArgsVisitorContext;

/** Class able to merge primitives belonging to the same {@link PlanningGraph graph}. */
public class PlanningGraphPrimitiveMerger {

  /**
   * Drawn once from the shared generator when the class is initialised, so every Merger instance
   * reports this same id from getClassId.
   */
  private static final int MERGER_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

  /** The graph where to perform the merges. */
  protected final PlanningGraph graph;

  /**
   * Constructor.
   *
   * @param graph The graph where to perform the merges.
   */
  public PlanningGraphPrimitiveMerger(final PlanningGraph graph) {
    this.graph = graph;
  }

  /** Merges all {@link #graph}'s primitives together (some will simply share the same node). */
  public void mergePrimitives() {
    // A fresh visitor is built on each call, and the walk starts at the leaves, so primitive nodes
    // are met before the nodes that depend on them.
    this.graph.visitFromLeaves(new Merger());
  }

  /** Visitor browsing the graph from the leaves to the roots to perform merges. */
  protected class Merger implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {
    @Override
    public int getClassId() {
      return MERGER_VISITOR_ID;
    }

    @Override
    public SimpleNoArgsVisitorContext createContext(Object... args) {
      // The context takes no arguments; this check only runs when assertions are enabled.
      assert args == null || args.length == 0;
      return new SimpleNoArgsVisitorContext(this);
    }

    @Override
    public boolean canModifyGraph() {
      // Must be true, because both primitive visits call mergeNodesIfNeeded in the middle of the
      // walk.
      return true;
    }

    @Override
    public boolean beforeVisitingNode(ADependencyNode node) {
      // The && short-circuits, so markVisited is only called when the default check passes, and
      // the node is visited only if both return true.
      return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
    }

    @Override
    public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
      // Builds the aggregation key from this node's primitive key; the cast throws
      // ClassCastException if the node's key is not a PrimitiveDependencyKey.
      final PlanningGraph.IDependencyKey key =
          PlanningGraph.PrimitiveAggregationDependencyKey.createFrom(
              (PlanningGraph.PrimitiveDependencyKey) node.getDependencyKey());

      // Yields null when no intermediate node has this key; otherwise the cast assumes the entry
      // is a PrimitiveAggregationNode.
      final PrimitiveAggregationNode aggregationNode =
          (PrimitiveAggregationNode)
              PlanningGraphPrimitiveMerger.this.graph.getIntermediateNodes().get(key);
      if (aggregationNode != null) {
        // An aggregation node exists for the same primitives as this node, so we can merge them.
        PlanningGraphPrimitiveMerger.this.graph.mergeNodesIfNeeded(node, aggregationNode);
      }

      // The walk continues upward whether or not a merge happened.
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitAggregationPrimitiveNode(
        PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
      // This is the reverse lookup: from the aggregation node's underlying primitive key into the
      // leaf nodes. Whichever node of the pair is met first, the merge gets the primitive node
      // first and the aggregation node second.
      final PlanningGraph.IDependencyKey primitiveKey = node.getUnderlyingPrimitiveKey();

      final PrimitiveNode basicNode =
          (PrimitiveNode) PlanningGraphPrimitiveMerger.this.graph.getLeafNodes().get(primitiveKey);

      if (basicNode != null) {
        // We found a PrimitiveNode for the underlying primitive key.
        PlanningGraphPrimitiveMerger.this.graph.mergeNodesIfNeeded(basicNode, node);
      }

      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitRangeSharingPrimitiveNode(
        final SharingPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // Nothing to do.
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitCachedPrimitiveNode(
        final CachedPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // Nothing to do.
      ctx.visitNext(node.getParents());
    }

    /**
     * Passes the walk on to the parents without touching the node.
     */
    @Override
    public void visitCachedPrimitiveAggregationNode(
        final CachedPrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
      // Nothing to do.
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitRangeSharingPpNode(
        final SharingPpNode node, final SimpleNoArgsVisitorContext ctx) {
      // Nothing to do.
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitCachedPpNode(final CachedPpNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitDatabaseNode(final DatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitEmptyNode(final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitEmptyJoinNode(
        final EmptyDatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getParents());
    }

    @Override
    public void visitPartitioningAwarePpNode(
        PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
      // Partitioning-aware post-processor nodes are handled exactly like plain ones, which means a
      // pass-through to their parents.
      visitPpNode(node, ctx);
    }
  }
}
