/*
 * Walks a planning graph from its roots and turns each node into a retrieval contributed to an
 * execution plan owned by the retriever. For each node, a visit method picks or creates an
 * ExecutionPlan, whose partitioning is inherited from the plan held in the Context. It then
 * collects the measures that the previously visited node asked of this node and calls the matching
 * contribute method. When a contribution yields retrievals and the node has children, the new
 * retrievals, plan and node are written into the Context's three argument slots before the
 * children are visited. Cached, empty and database visits assert they have no children.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.PostProcessedMeasure;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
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
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ShardedPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.UnshardedPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AggregatesRetrievalCreator;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ShardedExecutionPlan;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Visitor creating the execution plan associated to a scope planning graph.
 *
 */
public class PlanningGraphExecutionPlanner implements IPlanningGraphVisitor<PlanningGraphExecutionPlanner.Context> {

	/**
	 * Computed once when the class loads, from idGenerator, and returned by getClassId, so every
	 * planner instance reports the same id.
	 */
	private static final int VISITOR_ID = idGenerator.getAsInt();

	/**
	 * {@link ActivePivotAggregatesRetriever} for which the plan is created.
	 */
	protected final ActivePivotAggregatesRetriever retriever;

	/**
	 * When true, visitPpNode and visitRangeSharingPpNode pass true for their top-node argument on
	 * every node, not only on the graph's top nodes.
	 */
	private final boolean cacheIntermediateNodes;

	/**
	 * @param retriever
	 *            {@link ActivePivotAggregatesRetriever} for which the plan is created
	 */
	public PlanningGraphExecutionPlanner(final ActivePivotAggregatesRetriever retriever) {
		this.retriever = retriever;
		// The feature flag is read once here, so an existing planner keeps the value it saw at
		// construction.
		this.cacheIntermediateNodes = FeatureFlagUtils.Features.CACHE_INTERMEDIATE_MEASURES.isEnabled();
	}

	@Override
	public int getClassId() {
		return VISITOR_ID;
	}

	/**
	 * Plans the retrieval of the aggregates for the scopes in the given graph, starting from its roots.
	 *
	 * @param graph
	 *            the graph on which the retrieval has to be planned
	 * @param parents
	 *            array of the parent retrievals
	 */
	public void planExecution(final PlanningGraph graph, ISubTask<?>[] parents) {
		// The parents array and a trailing null are forwarded as extra arguments to
		// visitFromRoots, which drives the visit methods below starting from the graph's roots.
		graph.visitFromRoots(graph.getRoots(), this, parents, null);
	}

	/**
	 * Primitive-style nodes are planned against the underlying provider of the retriever's default
	 * measures provider, not a provider taken from the node.
	 */
	protected ExecutionPlan getPlanForPrimitiveRetrieval(final ExecutionPlan parentPlan, final ICubeFilter filter) {
		return getOrCreateExecutionPlan(
				parentPlan,
				filter,
				retriever.getDefaultMeasuresProvider().getUnderlying());
	}

	/**
	 * Uses the same underlying default provider as getPlanForPrimitiveRetrieval, but resolves a
	 * sharded plan, which also needs the node's filter and selected provider.
	 */
	protected ShardedExecutionPlan getPlanForShardedPrimitiveNode(
			final ExecutionPlan parentPlan,
			final ShardedPrimitiveNode node) {
		return getOrCreateShardedExecutionPlan(
				parentPlan,
				node,
				retriever.getDefaultMeasuresProvider().getUnderlying());
	}

	protected ExecutionPlan getOrCreateExecutionPlan(
			final ExecutionPlan parentPlan,
			final ICubeFilter filter,
			final IInternalMeasuresProvider measuresProvider) {
		// Partitioning is propagated from the parent plan; without a parent plan, plans are non-partitioned.
		if (parentPlan != null) {
			return retriever.getOrCreateExecutionPlan(parentPlan.getPartitioning(), filter, measuresProvider);
		}
		// Plans created without a parent use the four-argument overload with a trailing true flag,
		// which the parented path does not pass.
		return retriever.getOrCreateExecutionPlan(
				PartitioningSnapshot.NONE,
				filter,
				measuresProvider,
				true);
	}

	/**
	 * Sharded plans are looked up by the parent's partitioning, the node's filter, the name of its
	 * selected provider and the measures provider.
	 */
	protected ShardedExecutionPlan getOrCreateShardedExecutionPlan(
			final ExecutionPlan parentPlan,
			final ShardedPrimitiveNode node,
			final IInternalMeasuresProvider measuresProvider) {
		// A sharded node reached without a plan in the context fails here with an
		// IllegalStateException instead of falling back to a non-partitioned plan.
		if (parentPlan == null) {
			throw new IllegalStateException("Sharded nodes must have a parent execution plan.");
		}
		return retriever.getOrCreateShardedExecutionPlan(
				parentPlan.getPartitioning(),
				node.getFilter(),
				node.getSelectedProvider().getName(),
				measuresProvider);
	}

	@Override
	public void visitRoot(final RootNode node, final Context ctx) {
		// A root contributes nothing itself. Its children are visited with the context arguments
		// left as they are.
		ctx.visitNext(node.getChildren());
	}

	@Override
	public void visitPrimitiveNode(final PrimitiveNode node, final Context ctx) {
		final PlanningGraph graph = retriever.getPlanningGraph();
		final IScopeLocation location = node.getScopeLocation();
		// A plain primitive node only contributes. Unlike the unsharded variant, it never reads a
		// planning result and never descends, which the assertion below enforces.
		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final Collection<? extends IMeasureMember> filteredDependencies = filterPrimitiveDependencies(ctx, node);
		plan.contributePrimitiveRetrieval(
				ctx.getRetrievals(),
				location,
				node.getMeasures(),
				node.getSelectedProvider(),
				node.getPartitioning(),
				graph.isTopNode(node),
				filteredDependencies);
		assert node.getChildren().isEmpty();
	}

	@Override
	public void visitShardedPrimitiveNode(final ShardedPrimitiveNode node, final Context ctx) {
		final PlanningGraph graph = retriever.getPlanningGraph();
		final IScopeLocation location = node.getScopeLocation();
		// Same flow as visitPrimitiveNode, but on a sharded plan. Any children of the node are not
		// visited from here.
		final ShardedExecutionPlan plan = getPlanForShardedPrimitiveNode(ctx.getExecutionPlan(), node);
		final Collection<? extends IMeasureMember> filteredDependencies = filterPrimitiveDependencies(ctx, node);
		plan.contributePrimitiveRetrieval(
				ctx.getRetrievals(),
				location,
				node.getMeasures(),
				node.getSelectedProvider(),
				node.getPartitioning(),
				graph.isTopNode(node),
				filteredDependencies);
	}

	@Override
	public void visitUnshardedPrimitiveNode(final UnshardedPrimitiveNode node, final Context ctx) {
		final PlanningGraph graph = retriever.getPlanningGraph();
		final IScopeLocation location = node.getScopeLocation();
		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final Collection<? extends IMeasureMember> filteredDependencies = filterPrimitiveDependencies(ctx, node);
		// The unsharded contribution returns a planning result, which decides whether this node's
		// children are planned.
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> planningResult = plan.contributeUnshardedPrimitiveRetrieval(
				ctx.getRetrievals(),
				location,
				node.getMeasures(),
				node.getPartitioning(),
				graph.isTopNode(node),
				filteredDependencies);
		// If the result is null or has no exec retrievals, the whole subtree below this node is
		// skipped. Otherwise the children are planned under the returned plan, with the returned
		// retrievals as their parents.
		if (planningResult != null && planningResult.getExecRetrievals() != null) {
			final Set<ADependencyNode> children = node.getChildren();
			if (!children.isEmpty()) {
				ctx.visitNext(children, planningResult.getExecRetrievals(), planningResult.getExecPlan(), node);
			}
		}
	}

	/**
	 * Filters out join measures, post-processed measures and count measures that are not among the measures of the
	 * node.
	 */
	protected Collection<? extends IMeasureMember> filterPrimitiveDependencies(final Context ctx, final ARetrievalNode node) {
		// Starts from the measures that the last visited node requested at this node's location
		// and filter, already restricted to this node's measures by the Context.
		Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, retriever.getPlanningGraph());
		// Join measures and post-processed measures are then dropped. A count measure is kept only
		// when it is one of the node's measures. For example, requested {A, J, P}, where J is a
		// join measure and P is post-processed, yields [A]. The result is a List built from a Set,
		// so its order is not fixed.
		dependencies = dependencies.stream()
				.filter(m -> !((m instanceof IJoinMeasure) || (m instanceof PostProcessedMeasure)))
				.filter(m -> !MeasuresUtil.isCountMeasure(m.getName()) || node.getMeasures().contains(m))
				.collect(Collectors.toList());
		return dependencies;
	}

	@Override
	public void visitAggregationPrimitiveNode(
			final PrimitiveAggregationNode node,
			final Context ctx) {
		// Unlike the plain primitive visits, dependencies here are not passed through
		// filterPrimitiveDependencies, so join and post-processed measures requested by the last
		// node are kept.
		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final PlanningGraph graph = retriever.getPlanningGraph();
		final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, graph);
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> planningResult =
				plan.contributePrimitiveAggregationRetrieval(
						ctx.getRetrievals(),
						node.getScopeLocation(),
						node.getPrefetchLocation(),
						node.getUnderlyingScope(),
						node.getMeasures(),
						node.getAggregationProcedures(),
						node.getDatabaseRequests(),
						node.getPartitioning(),
						dependencies,
						graph.isTopNode(node));
		// Unlike the other descending visits, children are not checked for emptiness before
		// descending. The assertion states that a successful aggregation contribution always has
		// children to feed.
		if (planningResult != null && planningResult.getExecRetrievals() != null) {
			final Set<ADependencyNode> children = node.getChildren();
			assert !node.getChildren().isEmpty();
			ctx.visitNext(
					children,
					planningResult.getExecRetrievals(),
					planningResult.getExecPlan(),
					node);
		}
	}

	@Override
	public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, Context ctx) {
		final Collection<? extends IMeasureMember> measures = node.getMeasures();
		// contract is to not have range sharing set to true
		// but no measures, in order not to be a useless range sharing node
		assert !measures.isEmpty();

		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final PlanningGraph graph = retriever.getPlanningGraph();
		// As in the aggregation visit, the dependencies keep join and post-processed measures
		// because filterPrimitiveDependencies is not applied.
		final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, graph);
		final IScopeLocation location = node.getScopeLocation();
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> planningResult = plan
				.contributeRangeSharingPrimitiveRetrieval(
						ctx.getRetrievals(),
						location,
						node.getMeasures(),
						node.getPartitioning(),
						graph.isTopNode(node),
						dependencies);
		// Descends only when the contribution produced exec retrievals and the node has children.
		if (planningResult != null && planningResult.getExecRetrievals() != null) {
			final Set<ADependencyNode> children = node.getChildren();
			if (!children.isEmpty()) {
				ctx.visitNext(
						children,
						planningResult.getExecRetrievals(),
						planningResult.getExecPlan(),
						node);
			}
		}
	}

	@Override
	public void visitCachedPrimitiveNode(final CachedPrimitiveNode node, final Context ctx) {
		final Collection<? extends IMeasureMember> measures = node.getMeasures();
		assert !measures.isEmpty();
		// A cached primitive node serves its cached aggregates directly, so it is always a leaf.
		// Its dependencies go through the same type filtering as the plain primitive visits.
		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final Collection<? extends IMeasureMember> validPrimitiveDependencies = filterPrimitiveDependencies(ctx, node);
		final IScopeLocation location = node.getScopeLocation();
		plan.contributeCachedPrimitiveRetrieval(
				ctx.getRetrievals(),
				location,
				node.getMeasures(),
				node.getCachedAggregates(),
				validPrimitiveDependencies);
		assert node.getChildren().isEmpty();
	}

	@Override
	public void visitCachedPrimitiveAggregationNode(final CachedPrimitiveAggregationNode node, final Context ctx) {
		final Collection<? extends IMeasureMember> measures = node.getMeasures();
		assert !measures.isEmpty();
		// The cached aggregation variant keeps the dependencies unfiltered by type, matching
		// visitAggregationPrimitiveNode rather than visitCachedPrimitiveNode.
		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final PlanningGraph graph = retriever.getPlanningGraph();
		final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, graph);

		final IScopeLocation location = node.getScopeLocation();
		plan.contributeCachedPrimitiveAggregationRetrieval(
				ctx.getRetrievals(),
				location,
				node.getMeasures(),
				node.getCachedAggregates(),
				dependencies);
		assert node.getChildren().isEmpty();
	}

	@Override
	public void visitPpNode(PpNode node, Context ctx) {
		// The parents are read from the context before any plan is created, so the retrievals
		// contributed here hang under the sub-tasks of the node visited before.
		final ISubTask<?>[] parents = ctx.getRetrievals();
		final ExecutionPlan parentPlan = ctx.getExecutionPlan();
		final IPostProcessedMeasure measure = node.getMeasure();
		// Post-processed nodes use their own measures provider, not the default underlying one
		// used for primitive nodes. The partitioning still comes from the parent plan when there
		// is one.
		final ExecutionPlan plan = getOrCreateExecutionPlan(
				parentPlan,
				node.getFilter(),
				node.getMeasuresProvider());
		final PlanningGraph graph = retriever.getPlanningGraph();
		final IScopeLocation location = node.getScopeLocation();
		final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, graph);
		// The top-node argument is true when intermediate caching is enabled or when the node is a
		// top node of the graph. The node's prefetchers and the dependencies requested by the last
		// node are passed along with it.
		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> planningResult = plan.contributePostProcessedRetrieval(
				parents,
				location,
				measure,
				node.getPostProcessor(),
				node.getPartitioning(),
				node.getPrefetchers(),
				cacheIntermediateNodes || retriever.getPlanningGraph().isTopNode(node),
				dependencies);
		if (planningResult != null && planningResult.getExecRetrievals() != null) {
			final Set<ADependencyNode> children = node.getChildren();
			if (!children.isEmpty()) {
				ctx.visitNext(
						children,
						planningResult.getExecRetrievals(),
						planningResult.getExecPlan(),
						node);
			}
		}
	}

	@Override
	public void visitRangeSharingPpNode(SharingPpNode node, Context ctx) {
		final ISubTask<?>[] parents = ctx.getRetrievals();
		final ExecutionPlan parentPlan = ctx.getExecutionPlan();
		final PlanningGraph graph = retriever.getPlanningGraph();
		final IScopeLocation location = node.getScopeLocation();
		final IPostProcessedMeasure measure = node.getMeasure();
		final ExecutionPlan plan = getOrCreateExecutionPlan(
				parentPlan,
				node.getFilter(),
				node.getMeasuresProvider());
		// Range-sharing post-processed retrievals are contributed without dependencies or
		// prefetchers, unlike visitPpNode. The top-node argument is built in the same way.
		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> planningResult = plan.contributeRangeSharingPostProcessedRetrieval(
				parents,
				location,
				measure,
				node.getPostProcessor(),
				node.getPartitioning(),
				cacheIntermediateNodes || graph.isTopNode(node));
		// Children are planned under the returned plan only when exec retrievals were produced and
		// the node has children.
		if (planningResult != null && planningResult.getExecRetrievals() != null) {
			final Set<ADependencyNode> children = node.getChildren();
			if (!children.isEmpty()) {
				ctx.visitNext(
						children,
						planningResult.getExecRetrievals(),
						planningResult.getExecPlan(),
						node);
			}
		}
	}

	@Override
	public void visitCachedPpNode(CachedPpNode node, Context ctx) {
		final ISubTask<?>[] parents = ctx.getRetrievals();
		final ExecutionPlan parentPlan = ctx.getExecutionPlan();
		final IPostProcessedMeasure measure = node.getMeasure();

		// The plan is still resolved through the node's own measures provider, even though the
		// retrieval only replays the node's cached result.
		final ExecutionPlan plan = getOrCreateExecutionPlan(
				parentPlan,
				node.getFilter(),
				node.getMeasuresProvider());
		final IScopeLocation location = node.getScopeLocation();
		plan.contributeCachedPostProcessedRetrieval(
				parents,
				location,
				measure,
				node.getPostProcessor(),
				node.getCachedResult());
		// A cached post-processed node is a leaf, so nothing below it is planned.
		assert node.getChildren().isEmpty();
	}

	@Override
	public void visitEmptyNode(EmptyNode node, Context ctx) {
		// An empty node still goes through a primitive plan, so its empty retrieval is registered
		// with the same parents and dependencies as a real primitive retrieval would be.
		final ExecutionPlan plan = getPlanForPrimitiveRetrieval(ctx.getExecutionPlan(), node.getFilter());
		final PlanningGraph graph = retriever.getPlanningGraph();
		final IScopeLocation location = node.getScopeLocation();
		final Collection<? extends IMeasureMember> dependencies = ctx.getFilteredDependencies(node, graph);
		final ISubTask<?>[] parents = ctx.getRetrievals();
		plan.contributeEmptyRetrieval(parents, location, node.getMeasures(), dependencies);
		assert node.getChildren().isEmpty();
	}

	@Override
	public void visitEmptyJoinNode(EmptyDatabaseNode node, Context ctx) {
		final ISubTask<?>[] parents = ctx.getRetrievals();
		final ExecutionPlan parentPlan = ctx.getExecutionPlan();
		// The parent plan is dereferenced without a null check. An empty database node must
		// therefore be reached below a node that has put a plan into the context.
		retriever.contributeEmptyDatabaseRetrieval(parents, node, parentPlan.getPartitioning());
		assert node.getChildren().isEmpty();
	}

	@Override
	public void visitDatabaseNode(DatabaseNode node, Context ctx) {
		final ISubTask<?>[] parents = ctx.getRetrievals();
		final ExecutionPlan parentPlan = ctx.getExecutionPlan();
		// Both the parent plan's partitioning and the node's own partitioning are passed, so the
		// retriever receives both when it contributes the database retrieval. The same
		// precondition on a non-null parent plan applies.
		retriever.contributeDatabaseRetrieval(
				parents,
				node.getRequest(),
				node,
				parentPlan.getPartitioning(),
				node.getPartitioning());
		assert node.getChildren().isEmpty();
	}

	@Override
	public Context createContext(Object... args) {
		// The varargs given to the traversal become the Context's default argument values.
		return new Context(this, args);
	}

	@Override
	public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, Context ctx) {
		// Partitioning-aware nodes are planned exactly like ordinary post-processed nodes. This
		// relies on PartitioningAwarePpNode being a PpNode.
		visitPpNode(node, ctx);
	}

	/**
	 * Holds three argument slots: 0 for the parent retrievals, 1 for the current execution plan,
	 * and 2 for the last visited node, whose requested measures define each child's dependencies.
	 */
	protected static class Context extends IGraphVisitor.AVisitorContextWithArgs<ADependencyNode> {

		public Context(PlanningGraphExecutionPlanner visitor, Object[] defaultArgs) {
			// The count of 3 must match the slots read by getRetrievals, getExecutionPlan and
			// getFilteredDependencies.
			super(visitor, 3, defaultArgs);
		}

		public void visitNext(
				final Collection<? extends ADependencyNode> nodes,
				final ISubTask<?>[] retrievals,
				final ExecutionPlan plan,
				final ADependencyNode lastNode) {
			// All three slots are set before the base visitNext is called, so the child visits
			// read this node's retrievals, plan and identity through the getters.
			args[0] = retrievals;
			args[1] = plan;
			args[2] = lastNode;
			visitNext(nodes);
		}

		public ISubTask<?>[] getRetrievals() {
			return (ISubTask<?>[]) this.args[0];
		}

		public ExecutionPlan getExecutionPlan() {
			return (ExecutionPlan) this.args[1];
		}

		public Collection<? extends IMeasureMember> getFilteredDependencies(ARetrievalNode node, PlanningGraph graph) {
			// The last node in slot 2 is asked which measures it requests at this node's location
			// index and filter. Only those among this node's measures are kept, collected into a
			// Set so duplicates collapse. For example, requested {A, B, C} against node measures
			// {B, C, D} gives {B, C}. Slot 2 must hold an ADependencyNode when this is called.
			return ((ADependencyNode) this.args[2])
					.getRequestedMeasures(node.getLocationIndex(), node.getFilter(), graph)
					.stream()
					.filter(node.getMeasures()::contains)
					.collect(Collectors.toSet());
		}
	}
}
