package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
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
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.PrimitiveRangeLocationPlan;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.RangeLocationPlan;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Class able to create range sharing nodes in a {@link PlanningGraph planning graph}. */
public class PlanningGraphRangeSharingPlanner {

  /**
   * Both visitors take their ids once at class load from the shared generator, so the two ids
   * differ.
   */
  private static final int LOCATION_COLLECTING_VISITOR_ID =
      IPlanningGraphVisitor.idGenerator.getAsInt();
  private static final int RANGE_SHARING_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

  /** The graph where to create the range sharing nodes. */
  protected final PlanningGraph graph;

  /** Internal provider for measures. */
  protected final IMeasuresProvider measuresProvider;

  /** Range sharing limit given to the range location plans. */
  protected final int rangeSharingLimit;

  /** Hierarchical mapping given to the range location plans. */
  protected final IInternalHierarchicalMapping hierarchicalMapping;

  /** Plan for range sharing primitive measure computations. */
  protected final RangeLocationPlan primitivePlan;

  /** Plan for range sharing post processor computations, per post processor. */
  protected final Map<IPostProcessedMeasure, RangeLocationPlan> postProcessorPlans =
      new HashMap<>();

  public PlanningGraphRangeSharingPlanner(final ActivePivotAggregatesRetriever retriever) {
    this.graph = retriever.getPlanningGraph();
    this.measuresProvider = retriever.getMeasuresProvider();
    this.rangeSharingLimit = retriever.getRangeSharingLimit();
    this.hierarchicalMapping = retriever.getHierarchicalMapping();
    this.primitivePlan =
        new PrimitiveRangeLocationPlan(this.hierarchicalMapping, this.rangeSharingLimit);
  }

  /**
   * If relevant, apply range sharing optimization to the graph. This method mutates the {@link
   * #graph} if range sharing is used.
   */
  public void planRangeSharing() {
    final LocationCollectingVisitor candidateVisitor = new LocationCollectingVisitor();
    // First pass: only records candidate range locations into the plans and does not change the
    // graph.
    this.graph.visitFromRoots(candidateVisitor);

    // The second, graph-modifying pass runs only when the first pass registered at least one range
    // location.
    if (candidateVisitor.hasFoundEntries()) {
      // This loop over the post-processor plans has an empty body and does nothing.
      this.postProcessorPlans
          .values()
          .forEach(
              rangeLocationPlan -> {
              });

      // Second pass: replaces nodes by range sharing nodes using the plans filled by the first
      // pass.
      this.graph.visitFromRoots(new RangeSharingVisitor());
    }
  }

  /**
   * Gets or creates the {@link RangeLocationPlan} associated to the given {@link
   * IPostProcessedMeasure} measure.
   *
   * <p>Creates a new instance if there is none yet.
   *
   * @param measure The measure to get the plan from.
   * @return The required plan.
   */
  protected RangeLocationPlan getOrCreatePostProcessorRangeLocationPlan(
      final IPostProcessedMeasure measure) {
    // There is one plan per post-processed measure, created on first use with the same mapping and
    // limit as the primitive plan.
    return this.postProcessorPlans.computeIfAbsent(
        measure, m -> new RangeLocationPlan(this.hierarchicalMapping, this.rangeSharingLimit));
  }

  /** Visitor to collect candidate locations for range sharing. */
  private class LocationCollectingVisitor implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

    /** Whether some entries were found. */
    private boolean hasEntries = false;

    /**
     * Returns {@code true} if some range entries were found and registered in the range location
     * plan(s).
     *
     * @return If the visitor found any range location entries.
     */
    boolean hasFoundEntries() {
      return this.hasEntries;
    }

    @Override
    public int getClassId() {
      return LOCATION_COLLECTING_VISITOR_ID;
    }

    @Override
    public boolean beforeVisitingNode(final ADependencyNode node) {
      // Each node is collected once even when reachable through several parents.
      return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
    }

    @Override
    public SimpleNoArgsVisitorContext createContext(Object... args) {
      assert args == null || args.length == 0;
      return new SimpleNoArgsVisitorContext(this);
    }

    @Override
    public void visitRoot(final RootNode node, final SimpleNoArgsVisitorContext ctx) {
      // This pass goes from roots to children, the opposite direction from the merger.
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitPrimitiveNode(final PrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // Compute the plan using range location
      if (!node.getMeasures().isEmpty()
          && PlanningGraphRangeSharingPlanner.this.graph.canBeRangeSharedFrom(node)) {
        final IScopeLocation location = node.getScopeLocation();

        if (node.getScopeLocation().isRange()) {
          // hasEntries is set only when the plan accepts the location, not merely because a range
          // location was seen.
          if (PlanningGraphRangeSharingPlanner.this.primitivePlan.contribute(location)) {
            this.hasEntries = true;
          }
        }
      }

      // Primitive nodes are leaves, so no further visit is scheduled.
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitCachedPrimitiveNode(
        final CachedPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // A cached primitive node contributes to the same primitive plan as a plain one.
      visitPrimitiveNode(node, ctx);
    }

    @Override
    public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
      if (PlanningGraphRangeSharingPlanner.this.graph.canBeRangeSharedFrom(node)) {
        final IPostProcessedMeasure measure = node.getMeasure();
        final IScopeLocation location = node.getScopeLocation();

        // Only range locations are added to the measure's plan; other locations are still walked
        // through.
        if (location.isRange()) {
          // Get or create the location plan of the post processor computation
          final RangeLocationPlan plan =
              PlanningGraphRangeSharingPlanner.this.getOrCreatePostProcessorRangeLocationPlan(
                  measure);

          if (plan.contribute(location)) {
            this.hasEntries = true;
          }
        }
      }

      // Keep visiting the children in any case.
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitCachedPpNode(final CachedPpNode node, final SimpleNoArgsVisitorContext ctx) {
      visitPpNode(node, ctx);
    }

    @Override
    public void visitRangeSharingPrimitiveNode(
        final SharingPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // Range sharing nodes are created only by the second pass, so meeting one here means the
      // graph was planned twice.
      throw new IllegalStateException("There should not be any range sharing node at this point");
    }

    @Override
    public void visitRangeSharingPpNode(
        final SharingPpNode node, final SimpleNoArgsVisitorContext ctx) {
      throw new IllegalStateException("There should not be any range sharing node at this point");
    }

    @Override
    public void visitAggregationPrimitiveNode(
        final PrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitCachedPrimitiveAggregationNode(
        final CachedPrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitEmptyNode(final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitEmptyJoinNode(
        final EmptyDatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitDatabaseNode(final DatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitPartitioningAwarePpNode(
        PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
      visitPpNode(node, ctx);
    }
  }

  /**
   * Visitor triggering range sharing wherever possible. Uses the {@link RangeLocationPlan
   * range-location plans} computed on the graph (i.e. by {@link LocationCollectingVisitor}) to do
   * so.
   *
   * <p>This visitor modifies the graph to use range sharing as planned.
   */
  protected class RangeSharingVisitor
      implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

    @Override
    public int getClassId() {
      return RANGE_SHARING_VISITOR_ID;
    }

    @Override
    public SimpleNoArgsVisitorContext createContext(Object... args) {
      assert args == null || args.length == 0;
      return new SimpleNoArgsVisitorContext(this);
    }

    @Override
    public boolean canModifyGraph() {
      return true;
    }

    @Override
    public boolean beforeVisitingNode(final ADependencyNode node) {
      return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
    }

    @Override
    public void visitRoot(final RootNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitPrimitiveNode(final PrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // Primitive nodes are leaves, so this visit never schedules children.
      assert node.getChildren().isEmpty();

      // Compute the plan using range location
      if (!node.getMeasures().isEmpty()
          && PlanningGraphRangeSharingPlanner.this.graph.canUseRangeSharing(node)) {
        final PlanningGraph planningGraph = PlanningGraphRangeSharingPlanner.this.graph;
        final IScopeLocation location = node.getScopeLocation();
        final RangeLocationPlan plan = PlanningGraphRangeSharingPlanner.this.primitivePlan;

        // Find nearest covering range
        List<? extends IScopeLocation> nearestCoveringLocs =
            plan.getNearestCoveringLocations(location);

        // An empty or null covering list means no shared range exists, so the node stays as it is.
        if ((nearestCoveringLocs != null && !nearestCoveringLocs.isEmpty())
            && tryConvertNode(node, planningGraph, nearestCoveringLocs, plan, location)) {
          // Conversion OK.
          return;
        }
      }

      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitRangeSharingPrimitiveNode(
        final SharingPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // Fine, we're done with this node
    }

    @Override
    public void visitCachedPrimitiveNode(
        final CachedPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
      final PlanningGraph planningGraph = PlanningGraphRangeSharingPlanner.this.graph;
      final IScopeLocation location = node.getScopeLocation();

      // Can we use range sharing for this pp node?
      if (planningGraph.canUseRangeSharing(node)) {
        // Get the location plan of the post processor computation
        final RangeLocationPlan plan =
            PlanningGraphRangeSharingPlanner.this.postProcessorPlans.get(node.getMeasure());

        if (plan != null) {
          // Find nearest covering range
          final List<? extends IScopeLocation> nearestCoveringLocs =
              plan.getNearestCoveringLocations(location);

          if (nearestCoveringLocs != null
              && !nearestCoveringLocs.isEmpty()
              && tryConvertNode(node, planningGraph, nearestCoveringLocs, plan, location)) {
            // Conversion OK.
            return;
          }
        }
      }

      // Range sharing was not used for this dependency node.
      // Must keep visiting its children...
      ctx.visitNext(node.getChildren());
    }

    private static boolean tryConvertNode(
        final PrimitiveNode node,
        final PlanningGraph planningGraph,
        final List<? extends IScopeLocation> nearestCoveringLocs,
        final RangeLocationPlan plan,
        final IScopeLocation location) {
      // The nearest covering locations are tried first; only when that conversion returns null are
      // all covering locations from the plan tried.
      return planningGraph.convertToRangeSharing(node, nearestCoveringLocs) != null
          // If the nearest covering locations could not be used, try again with
          // the covering locations of this location
          || planningGraph.convertToRangeSharing(node, plan.getCoveringLocations(location)) != null;
    }

    private static boolean tryConvertNode(
        final PpNode node,
        final PlanningGraph planningGraph,
        final List<? extends IScopeLocation> nearestCoveringLocs,
        final RangeLocationPlan plan,
        final IScopeLocation location) {
      // This is the same two-step attempt as for primitive nodes, applied to a post-processor
      // node.
      return planningGraph.convertToRangeSharing(node, nearestCoveringLocs) != null
          // If the nearest covering locations could not be used, try again with
          // the covering locations of this location
          || planningGraph.convertToRangeSharing(node, plan.getCoveringLocations(location)) != null;
    }

    @Override
    public void visitRangeSharingPpNode(final SharingPpNode node, final SimpleNoArgsVisitorContext ctx) {
      // Fine, we're done with this node
    }

    @Override
    public void visitCachedPpNode(final CachedPpNode node, final SimpleNoArgsVisitorContext ctx) {
      // Cached post-processor nodes are not converted and are expected to have no children.
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitEmptyNode(final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitEmptyJoinNode(
        final EmptyDatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitAggregationPrimitiveNode(
        final PrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitCachedPrimitiveAggregationNode(
        final CachedPrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitDatabaseNode(final DatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitPartitioningAwarePpNode(
        PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
      // Partitioning-aware nodes go through the same conversion attempt as plain post-processor
      // nodes.
      visitPpNode(node, ctx);
    }
  }
}
