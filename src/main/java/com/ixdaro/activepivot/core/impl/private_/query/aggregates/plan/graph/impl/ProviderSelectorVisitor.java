/*
 * Walks a planning graph from its leaves and picks, for each primitive node, the aggregate
 * provider that will compute it; every other node kind is left unchanged. The choice is made among
 * the retriever's partial providers from the node's scope location, its filter intersected with
 * the security context values, its measures and the cube hierarchies, and falls back to the full
 * provider when none fits. A feature flag decides whether one provider or a set of providers is
 * selected. When a set holds several providers, the graph itself is asked for an unsharded
 * primitive node, so this visitor may change the graph.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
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
import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.Collection;

/**
 * Selects, for each primitive node of the planning graph, the aggregate provider that will
 * compute its aggregates.
 */
class ProviderSelectorVisitor implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

  /** Selects the partial providers able to answer a primitive node. */
  protected final IPartialProviderSelector selector;

  /**
   * Source of the partial providers, the full provider, the context values and the cube
   * hierarchies used in every selection; it is taken from the graph in the constructor.
   */
  protected final ActivePivotAggregatesRetriever retriever;

  /**
   * Graph on which this visitor is called. It is used to call {@link
   * PlanningGraph#getOrCreateUnshardedPrimitiveNode} when several partial providers are selected.
   */
  protected final PlanningGraph graph;

  public ProviderSelectorVisitor(PlanningGraph graph) {
    this.retriever = graph.getRetriever();
    // The selector comes from the retriever, so this line must run after the retriever is
    // assigned.
    this.selector = retriever.getPartialProviderSelector();
    this.graph = graph;
  }

  /**
   * Visit the graph given as a parameter.
   *
   * @param planningGraph Graph to visit.
   */
  public void visit(PlanningGraph planningGraph) {
    // Traversal starts at the leaves; each primitive node then queues its parents through
    // ctx.visitNext.
    planningGraph.visitFromLeaves(this);
  }

  @Override
  public boolean canModifyGraph() {
    // True because the multi-provider path can add nodes through
    // getOrCreateUnshardedPrimitiveNode.
    return true;
  }

  @Override
  public int getClassId() {
    return PlanningGraphPartitioningPicker.PROVIDER_SELECTOR_ID;
  }

  @Override
  public SimpleNoArgsVisitorContext createContext(Object... args) {
    // Any arguments are ignored; the context only holds this visitor.
    return new SimpleNoArgsVisitorContext(this);
  }

  @Override
  public boolean beforeVisitingNode(ADependencyNode node) {
    // markVisited is only evaluated when the default check passes, because of the short-circuit.
    return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
  }

  @Override
  public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
    // The flag is read on each primitive node visit, not once per graph.
    if (FeatureFlagUtils.Features.MULTIPLE_PARTIAL_PROVIDERS.isEnabled()) {
      experimentalVisitPrimitiveNode(node, ctx);
    } else {
      legacyVisitPrimitiveNode(node, ctx);
    }
  }

  private void legacyVisitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
    // Here select returns at most one provider, or null when no partial provider matches; the
    // result is cast to the concrete partial provider version.
    PartialAggregateProviderVersion selectedPartialProvider =
        (PartialAggregateProviderVersion)
            this.selector.select(
                this.retriever.getPartialProviders().values(),
                node.getScopeLocation(),
                CubeFilterUtil.intersectWithSecurity(
                    node.getFilter(), this.retriever.getContextValues()),
                node.getMeasures(),
                this.retriever.getActivePivot().getHierarchies());
    // A null selection, for example when no partial provider covers the node's measures, falls
    // back to the full provider, so the node always gets a provider on this path.
    IGlobalAggregateProviderVersion provider =
        selectedPartialProvider != null ? selectedPartialProvider : this.retriever.getFullProvider();
    node.setSelectedProvider(provider);
    // Parents are queued only after the provider is set on this node.
    ctx.visitNext(node.getParents());
  }

  private void experimentalVisitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
    // selectSet can return any number of partial providers, and the count picks one of the three
    // branches below.
    Collection<IPartialAggregateProviderVersion> selectedPartialProviders =
        this.selector.selectSet(
            this.retriever.getPartialProviders().values(),
            node.getScopeLocation(),
            CubeFilterUtil.intersectWithSecurity(
                node.getFilter(), this.retriever.getContextValues()),
            node.getMeasures(),
            this.retriever.getActivePivot().getHierarchies());
    if (selectedPartialProviders.isEmpty()) {
      // Zero matches: same fallback to the full provider as the single-provider path.
      node.setSelectedProvider(this.retriever.getFullProvider());
    } else if (selectedPartialProviders.size() == 1) {
      // Exactly one match, for example a single partial provider: it is used directly, as in the
      // single-provider path.
      node.setSelectedProvider(
          (PartialAggregateProviderVersion) selectedPartialProviders.iterator().next());
    } else {
      // Two or more matches, for example two partial providers that each cover part of the data:
      // no provider is set on this node; the graph gets or creates an unsharded primitive node
      // built from the whole set.
      this.graph.getOrCreateUnshardedPrimitiveNode(node, selectedPartialProviders);
    }
    ctx.visitNext(node.getParents());
  }

  /**
   * Unlike visitPrimitiveNode, this and the following visits neither set a provider nor call
   * ctx.visitNext.
   */
  @Override
  public void visitRangeSharingPrimitiveNode(
      SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitCachedPrimitiveAggregationNode(
      CachedPrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitDatabaseNode(DatabaseNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitAggregationPrimitiveNode(
      PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  @Override
  public void visitEmptyJoinNode(EmptyDatabaseNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }

  /**
   * Partitioning-aware post-processor nodes keep their current state as well.
   */
  @Override
  public void visitPartitioningAwarePpNode(
      PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
    // Nothing to do
  }
}
