/*
 * Walks a planning graph from its roots and replaces primitive and post-processing nodes with
 * cached counterparts when the aggregates cache can supply their results. The inner visitor uses
 * the planner's shared graph and cache. Before handling a node it marks it visited, so a node
 * reached from several parents is processed at most once. A primitive node is converted only when
 * every measure passes the cache's shouldCacheMeasure test and a cached aggregate exists for each
 * one. A post-processing node with a cache hit stops the descent; on a miss its children are
 * queued. Range-sharing nodes throw, so optimizeWithCache must run before range-sharing
 * optimizations.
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
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache planner that works on any planning graph.
 */
public class PlanningGraphCachePlanner {
  /**
   * Class id shared by every CacheVisitor instance, taken once from the visitor id generator when
   * the class loads.
   */
  private static final int APPLY_CACHE_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

  protected final PlanningGraph graph;
  protected final IAggregatesCache<ICachedAggregates> cache;

  public PlanningGraphCachePlanner(
      final PlanningGraph graph,
      final IAggregatesCache<ICachedAggregates> cache) {
    this.graph = graph;
    this.cache = cache;
  }

  /**
   * Modifies the graph in place through convertToCache; there is no return value.
   */
  public void optimizeWithCache() {
    this.graph.visitFromRoots(new CacheVisitor());
  }

  protected class CacheVisitor implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

    @Override
    public int getClassId() {
      return APPLY_CACHE_ID;
    }

    /**
     * Returns true because the visit methods call convertToCache, which replaces nodes while the
     * graph is being walked.
     */
    @Override
    public boolean canModifyGraph() {
      return true;
    }

    @Override
    public SimpleNoArgsVisitorContext createContext(final Object... args) {
      // The context takes no arguments; with assertions enabled, a non-empty argument array fails
      // here.
      assert args == null || args.length == 0;
      return new SimpleNoArgsVisitorContext(this);
    }

    @Override
    public boolean beforeVisitingNode(ADependencyNode node) {
      // Because of the short-circuit, markVisited is only called when the default check passes;
      // the node is skipped if either check returns false.
      return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
    }

    @Override
    public void visitRoot(
        final RootNode node,
        final SimpleNoArgsVisitorContext ctx) {
      // The root holds no aggregates of its own, so it only queues its children.
      ctx.visitNext(node.getChildren());
    }

    @Override
    public void visitPrimitiveNode(
        final PrimitiveNode node,
        final SimpleNoArgsVisitorContext ctx) {
      // check all measures are cacheable
      for (IMeasureMember measure : node.getMeasures()) {
        // One uncacheable measure leaves the whole node unchanged: with measures A (cacheable) and
        // B (not cacheable), the method returns here before any cache lookup.
        if (!PlanningGraphCachePlanner.this.cache.shouldCacheMeasure(measure)) {
          return;
        }
      }

      // Null means at least one measure had no cached aggregate, or the node has no measures.
      final Map<IMeasureMember, ICachedAggregates> cachedAggregates =
          collectCachedMeasures(node);

      if (cachedAggregates != null) {
        PlanningGraphCachePlanner.this.graph.convertToCache(node, cachedAggregates);
      }
      // Primitive nodes are leaves here, so nothing is queued after a possible conversion.
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitAggregationPrimitiveNode(
        final PrimitiveAggregationNode aggregationNode,
        final SimpleNoArgsVisitorContext ctx) {
      // check all measures are cacheable
      for (IMeasureMember measure : aggregationNode.getMeasures()) {
        if (!PlanningGraphCachePlanner.this.cache.shouldCacheMeasure(measure)) {
          return;
        }
      }

      final Map<IMeasureMember, ICachedAggregates> cachedAggregates =
          collectCachedMeasures(aggregationNode);

      if (cachedAggregates != null) {
        PlanningGraphCachePlanner.this.graph.convertToCache(aggregationNode, cachedAggregates);
      }
      // Children are queued whether or not the node was converted.
      ctx.visitNext(aggregationNode.getChildren());
    }

    /**
     * Lookup is all or nothing, so partial hits never produce a conversion: with measures {A, B},
     * A found and B missing, it returns null at B. An empty measure collection also yields null
     * rather than an empty map.
     */
    protected Map<IMeasureMember, ICachedAggregates> collectCachedMeasures(PrimitiveNode node) {
      final Map<IMeasureMember, ICachedAggregates> cachedAggregates = new HashMap<>();

      PlanningGraph graph = PlanningGraphCachePlanner.this.graph;
      final IScopeLocation scopeLocation = node.getScopeLocation();
      for (final IMeasureMember measure : node.getMeasures()) {
        ICachedAggregates cachedAggregate = graph.getCachedAggregates(scopeLocation, measure, node.getFilter());
        if (cachedAggregate == null) {
          return null;
        }
        cachedAggregates.put(measure, cachedAggregate);
      }

      return cachedAggregates.isEmpty() ? null : cachedAggregates;
    }

    @Override
    public void visitRangeSharingPrimitiveNode(
        final SharingPrimitiveNode node,
        final SimpleNoArgsVisitorContext ctx) {
      // Reaching a range-sharing node means the optimizations were applied in the wrong order, so
      // processing stops with an exception.
      throw new UnsupportedOperationException(
          "Cache must be applied before range-sharing optimizations. Cannot process this node " + node);
    }

    @Override
    public void visitCachedPrimitiveNode(
        final CachedPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
      // nothing to do here
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitCachedPrimitiveAggregationNode(
        final CachedPrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
      // nothing to do here
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
      final PlanningGraph planningGraph = PlanningGraphCachePlanner.this.graph;

      final IScopeLocation scopeLocation = node.getScopeLocation();
      // Only the first measure is looked up, so the node must have at least one measure; otherwise
      // iterator().next() throws NoSuchElementException.
      final ICachedAggregates cachedAggregate = planningGraph.getCachedAggregates(scopeLocation, node.getMeasures().iterator().next(), node.getFilter());




      // On a hit, the node becomes a cached leaf and its dependencies are not visited; on a miss,
      // the descent continues into its children.
      if (cachedAggregate != null) {
        final CachedPpNode cacheNode = planningGraph.convertToCache(node, cachedAggregate);
        assert cacheNode.getChildren().isEmpty();
      } else {
        ctx.visitNext(node.getChildren());
      }
    }

    @Override
    public void visitRangeSharingPpNode(
        final SharingPpNode node, final SimpleNoArgsVisitorContext ctx) {
      throw new UnsupportedOperationException(
          "Cache must be applied before range-sharing optimizations. Cannot process this node " + node);
    }

    @Override
    public void visitCachedPpNode(
        final CachedPpNode node, final SimpleNoArgsVisitorContext ctx) {
      // nothing to do here
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitEmptyNode(
        final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
      // nothing to do here
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitEmptyJoinNode(
        final EmptyDatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      // nothing to do here
      assert node.getChildren().isEmpty();
    }

    /**
     * A database node is a leaf that the cache cannot replace, so it is left as it is.
     */
    @Override
    public void visitDatabaseNode(
        final DatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
      // we can't apply the cache on a DatabaseNode
      assert node.getChildren().isEmpty();
    }

    @Override
    public void visitPartitioningAwarePpNode(
        final PartitioningAwarePpNode node,
        final SimpleNoArgsVisitorContext ctx) {
      // A partitioning-aware node is treated exactly like a plain PpNode: the same first-measure
      // lookup and the same conversion.
      visitPpNode(node, ctx);
    }
  }
}
