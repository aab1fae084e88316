package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.AggregationNodeParts;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.RootNode;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.LocationBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.AppendOnlyCollection;
import com.ixdaro.tech.core.internal.util.ListUtil;

import gnu.trove.map.TIntObjectMap;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Initial planning of the {@link ADependencyNode nodes} of a {@link PlanningGraph}.
 *
 */
public class PlanningGraphInitialPlanner {

	/** Graph to build. */
	private final PlanningGraph graph;

	/**
	 * Creates a planner for the given graph.
	 *
	 * @param graph graph to build
	 */
	public PlanningGraphInitialPlanner(final PlanningGraph graph) {
		this.graph = graph;
	}

	/**
	 * Creates the plan for the given {@link IAggregatesRetrievalDescription}.
	 *
	 * @param retrievalDescription descriptions of the retrievals to plan
	 * @param measuresProvider the measures provider
	 */
	public void planRetrievals(
			final Collection<? extends IAggregatesRetrievalDescription> retrievalDescription,
			final IInternalMeasuresProvider measuresProvider) {
		retrievalDescription.forEach((retrieval) -> {
			final RootNode root = this.graph.addRootNode(retrieval);
			this.planRetrieval(root, retrieval, measuresProvider);
		});
	}

	/**
	 * Creates the plan for a given {@link IAggregatesRetrievalDescription}.
	 *
	 * @param parent parent node of what will be planned
	 * @param retrievalDescription description of the retrieval to plan
	 * @param measuresProvider the measures provider
	 */
	@SuppressWarnings("restriction")
	protected void planRetrieval(
		final ADependencyNode parent,
		final IAggregatesRetrievalDescription retrievalDescription,
		final IInternalMeasuresProvider measuresProvider) {
		final ILocation location = checkRetrievalLocation(retrievalDescription);
		
		final ICubeFilter filter = retrievalDescription.getFilter();

		final List<IMeasureMember> measures = new ArrayList<>(retrievalDescription.getMeasures());

		// Plan join measures last
		measures.sort(Comparator.comparingInt(m -> m instanceof IJoinMeasure ? 1 : 0));

		for (final IMeasureMember measure : measures) {
			// A null measure is rejected with the location and the requesting node, instead of
			// failing later inside planning.
			if (measure == null) {
				throw new IllegalArgumentException(
						"Null measure to retrieve. Asked for location " + location + " by " + parent);
			}

			if (measure instanceof final IPostProcessedMeasure ppMeasure) {
				// Post-processed measures use the given provider only when it defines the measure
				// as an additional one; otherwise its underlying provider supplies the
				// post-processor.
				final IInternalMeasuresProvider ppMeasuresProvider = getMeasuresProvider(ppMeasure, measuresProvider);
				final IPostProcessor pp = ppMeasuresProvider.getPostProcessor(ppMeasure);
				this.planPpMeasure(parent, location, ppMeasure, pp, ppMeasuresProvider, filter);
			} else {
				this.planPrimitiveMeasure(parent, location, measure, filter, measuresProvider);
			}
		}
	}

	protected void planPpMeasure(
			final ADependencyNode parent,
			final ILocation location,
			final IPostProcessedMeasure measure,
			final IPostProcessor postProcessor,
			final IMeasuresProvider measuresProvider,
			final ICubeFilter filter) {

		final int locationIndex = this.graph.mapLocation(location);

		// A location the graph cannot map produces no node, and the parent gets no dependency for
		// this measure.
		if (locationIndex < 0) {
			// the location could not be mapped, skip that measure.
			return;
		}

		// fetch or create the post-processor node
		final PpNode node = getOrCreatePpNode(
				parent,
				this.graph.getScopeLocation(locationIndex),
				filter,
				measure,
				postProcessor,
				measuresProvider);
		parent.addDependency(node);
	}

	public PpNode getOrCreatePpNode(
			final ADependencyNode parent,
			final IScopeLocation location,
			final ICubeFilter filter,
			final IPostProcessedMeasure measure,
			final IPostProcessor postProcessor,
			final IMeasuresProvider measuresProvider) {
		final int locId = this.graph.mapLocation(location);
		// try fetching the node
		PpNode node = this.graph.getPostProcessorNode(locId, filter, measure, measuresProvider);
		// Nodes are shared by location index, filter, measure and provider, so the same
		// post-processor asked by several parents is planned once.
		if (node != null) {
			// Node already exists, nothing more to do
			return node;
		}
		// create a PPNode
		return this.graph.createPpNode(parent, location, filter, measure, postProcessor, measuresProvider, this::planPrefetchers);
	}

	protected void planPrefetchers(final PpNode node, final IPostProcessor postProcessor) {
		final IScopeLocation scopeLocation = node.getScopeLocation();
		final ICubeFilter filter = node.getFilter();
		for (final IPrefetcher<?> prefetcher : postProcessor.getPrefetchers()) {
			final Collection<? extends IPrefetchRequest<?>> prefetchRetrievalDescriptions = computePrefetchRequests(prefetcher, scopeLocation, filter);

			// update the node with the result of the prefetch computation
			node.recordPrefetches(prefetcher.getName(), prefetchRetrievalDescriptions);

			// plan the prefetch
			prefetchRetrievalDescriptions.forEach(retrieval -> this.planRetrieval(node, retrieval, node.getMeasuresProvider()));
		}
	}

	protected Collection<? extends IPrefetchRequest<?>> computePrefetchRequests(
			final IPrefetcher<?> prefetcher,
			final ILocation location,
			final ICubeFilter filter) {
		final IContext ctx = this.graph.getRetriever().getActivePivot().getContext();

		// Temporarily set the given filter in the context while computing the prefetches.
		final ICubeFilter prevFilter = CubeFilter.setInContext(ctx, filter);
		try {
			return prefetcher.computePrefetches(location, filter);
		} finally {
			CubeFilter.setInContext(ctx, prevFilter);
		}
	}

	protected void planPrimitiveMeasure(
			final ADependencyNode parent,
			final ILocation location,
			final IMeasureMember measure,
			final ICubeFilter filter,
			final IInternalMeasuresProvider measuresProvider) {

		final int locationIndex = this.graph.mapLocation(location);

		if (locationIndex < 0) {
			// the location could not be mapped, skip that measure.
			return;
		}
		final IScopeLocation scope = this.graph.getScopeLocation(locationIndex);

		// check for any existing node
		final EmptyNode existingEmptyNode = this.graph.getEmptyNode(locationIndex, filter);
		if (existingEmptyNode != null) {
			// Node already exists, nothing more to do but adding the measure to the empty node
			parent.addDependency(existingEmptyNode);
			existingEmptyNode.getMeasures().add(measure);
		} else {
			final IHierarchicalMapping hierarchicalMapping = this.graph.getRetriever().getHierarchicalMapping();
			final IActivePivotContext context = this.graph.getRetriever().getActivePivot().getContext();
			// Security filters are intersected with the query filter so that analysis coordinates
			// found in either one are taken into account.
			final AllFilters allFilters = CubeFilterUtil.intersectWithSecurity(filter, context);
			final ICubeFilter securityAndFilters = allFilters.getSecurityAndFilter();
			final TIntObjectMap<InternalLocationUtil.HasAnalysisLevelCoordinatesResult> presentAnalysisHierarchies = InternalLocationUtil.collectExpressedAnalysisHierarchies(
					scope.getCleansedLocation(),
					CubeFilter.getUnderlyingSubCube(securityAndFilters),
					allFilters.getOr(),
					hierarchicalMapping);
			final boolean hasAnalysisCoordinates = !presentAnalysisHierarchies.isEmpty();

			// Without analysis coordinates a plain non-join measure is read by a primitive node;
			// join measures always go through the aggregation path.
			if (!hasAnalysisCoordinates && !(measure instanceof IJoinMeasure)) {
				final PrimitiveNode node = this.graph.getOrCreatePrimitiveNode(scope, filter, measure);
				parent.addDependency(node);

			} else {
				// Aggregation nodes are keyed by location index and filter only, so measures at
				// the same place share one node.
				final PlanningGraph.IDependencyKey key = new PlanningGraph.PrimitiveAggregationDependencyKey(locationIndex, filter);
				final PrimitiveAggregationNode existingNode = this.graph.getNode(
						key,
						this.graph.getIntermediateNodes(),
						PrimitiveAggregationNode.class);
				if (existingNode == null) {
					// There is no existing aggregation node, create a brand new one.
					planNewAggregationNode(parent, scope, measure, filter, measuresProvider, allFilters, presentAnalysisHierarchies);
				} else {
					// An aggregation node already exists. Plan harder to also put this measure on it.
					planExistingAggregationNode(parent, existingNode, measure, measuresProvider, allFilters);
				}

				// For debugging purposes.
				assert this.graph.getNode(key, this.graph.getIntermediateNodes(), PrimitiveAggregationNode.class) != null
						|| this.graph.getEmptyNode(locationIndex, filter) != null :
						"No primitive node created for {scope: " + scope + ", filter: " + filter + ", measure: " + measure;
			}
		}

	}

	/**
	 * Plans the retrieval of the given measure at the given scope and filter when there is no existing {@link
	 * PrimitiveAggregationNode} that could be used for it. So this creates a new {@link PrimitiveAggregationNode} node
	 * except in some degenerated cases.
	 *
	 * @param parent The parent of the node which spawned the request of the measure.
	 * @param scope The location desired by the parent.
	 * @param measure The measure requested at this scope.
	 * @param filter The filter desired by the parent.
	 * @param measuresProvider The measure providers to use for the measure.
	 * @param allFilters The filters for this query.
	 * @param presentAnalysisHierarchies All the analysis hierarchies that have non-all coordinates in the scope or the
	 *                                   filter. Edited in place to remove the handled coordinates by applicable
	 *                                   procedures.
	 */
	protected void planNewAggregationNode(
			final ADependencyNode parent,
			final IScopeLocation scope,
			final IMeasureMember measure,
			final ICubeFilter filter,
			final IInternalMeasuresProvider measuresProvider,
			final AllFilters allFilters,
			final TIntObjectMap<InternalLocationUtil.HasAnalysisLevelCoordinatesResult> presentAnalysisHierarchies) {
		// If we are here, we want to create a new PrimitiveAggregationNode.

		final List<IAnalysisAggregationProcedure<?>> allProcedures = this.graph.getRetriever().getActivePivot().getAnalysisAggregationProcedures();

		final AggregationNodeParts aggregationNodeParts = collectAggregationNodeParts(allProcedures, scope, allFilters, measure);

		// Remove the coordinates handled by the applicable procedures from the coordinate map so that we know what must
		// be projected below
		final HashSet<Integer> allAnalysisHierarchyIndexes = new HashSet<>();
		presentAnalysisHierarchies.forEachKey(ordinal -> allAnalysisHierarchyIndexes.add(ordinal - 1));
		// Hierarchies handled by the applicable procedures are dropped from the map, so what
		// remains are the analysis hierarchies that must be projected below this node.
		aggregationNodeParts.forEachProcedure(proc -> {
			for (IHierarchy hierarchy : proc.getHandledHierarchies()) {
				presentAnalysisHierarchies.remove(hierarchy.getOrdinal());
			}
		});

		final IJoinMeasure joinMeasure = aggregationNodeParts.joinMeasure();
		final IMeasureMember nodeMeasure;
		final ADependencyNode emptyJoinNode;
		// A join measure is kept on the aggregation node only when some procedure applies;
		// otherwise there is nothing to aggregate and the node reads through a plain database join
		// instead.
		if (joinMeasure == null || aggregationNodeParts.hasAggregationProcedures()) {
			emptyJoinNode = null;
			nodeMeasure = joinMeasure;
		} else {
			// No possible aggregation. Simplify to a database join.
			nodeMeasure = null;
			final PlanningGraph.DependencyKey key = new PlanningGraph.PrimitiveDependencyKey(this.graph.mapLocation(scope), filter);
			final PrimitiveNode node = this.graph.getNode(key, PrimitiveNode.class);
			// An existing primitive node for the same scope and filter is reused as the join
			// source; only when there is none is an empty database node created for the join
			// measure.
			emptyJoinNode = Objects.requireNonNullElseGet(node, () -> this.graph.getOrCreateEmptyDatabaseNode(joinMeasure));
		}
		// Create a node only if the data to be aggregated by the node is available at the top level of all projected analysis hierarchies.

		final boolean allAtTopLevel = presentAnalysisHierarchies.forEachValue(depth -> depth == InternalLocationUtil.HasAnalysisLevelCoordinatesResult.TOP_LEVEL);
		// The remaining hierarchies must all be expressed only at their top level; otherwise the
		// data cannot be projected and the measure falls back to an empty node.
		if (allAtTopLevel) {
			final PrimitiveAggregationNode aggregationNode = this.graph.getOrCreatePrimitiveAggregationNode(scope, filter, nodeMeasure);
			parent.addDependency(aggregationNode);
			if (emptyJoinNode != null) {
				aggregationNode.addDependency(emptyJoinNode);
			}
			// Procedures and scopes are set before the planning root is created and the
			// dependencies planned, because those dependencies are planned at the node's
			// underlying scope and filter.
			aggregationNodeParts.forEachProcedure(aggregationNode.getAggregationProcedures()::add);
			aggregationNode.updateScopes(aggregationNodeParts, this.graph, allProcedures);
			aggregationNode.setSubCubeFilter(filter, graph);
			aggregationNode.setPlanningRoot(this.graph.createAggregationPlanningNode());
			planAggregationNodeDependencies(aggregationNode, aggregationNodeParts.standardMeasures(), measuresProvider);
			// The underlying measures are kept so that a later change of procedures can replan all
			// of them from scratch.
			aggregationNode.getUnderlyingMeasures().addAll(aggregationNodeParts.standardMeasures());
		} else {
			// The data to be aggregated is not available at the top level of each projected analysis hierarchy in this scope.
			// Use an empty node in the parent instead.
			final EmptyNode emptyNode = this.graph.getOrCreateEmptyNode(scope, filter, measure);
			parent.addDependency(emptyNode);
		}
	}

	/**
	 * Plans the retrieval of the given measure at the given scope and filter when there is already an existing {@link
	 * PrimitiveAggregationNode} that can be used for it.
	 *
	 * @param parent The parent of the node which spawned the request of the measure.
	 * @param existingNode The existing node for the scope and filter to be updated.
	 * @param measure The measure requested at this scope.
	 * @param measuresProvider The measure providers to use for the measure.
	 * @param allFilters The filters for this query.
	 */
	protected void planExistingAggregationNode(
			final ADependencyNode parent,
			final PrimitiveAggregationNode existingNode,
			final IMeasureMember measure,
			final IInternalMeasuresProvider measuresProvider,
			final AllFilters allFilters) {
		// An aggregation node already exists. Plan harder to also put this measure on it.

		// give the existing node to the parent
		parent.addDependency(existingNode);

		// Adding the node as a dependency comes first so that the parent is linked even when the
		// measure is already planned.
		if (existingNode.getMeasures().contains(measure)) {
			// That measure is already planned for this node. Nothing more to do.
			return;
		}

		// A non-join measure needs no procedure recomputation; it is just added to the retrieved
		// measures.
		if (!(measure instanceof IJoinMeasure)) {
			// This is just a simple measure to add in the list of measures to retrieve. That was easy.
			existingNode.getMeasures().add(measure);
			return;
		}
		// Recall all the procedures involved in that measure so that we recompute the applicable scope updates.
		// Then if these use different procedures than before, update the node.
		// Otherwise, we don't need to do more than registering the new dependencies.

		// The measures to be treated directly.
		final Collection<IMeasureMember> standardMeasures = new HashSet<>();
		for (final IMeasureMember m : existingNode.getMeasures()) {
			if (!(m instanceof IJoinMeasure)) {
				standardMeasures.add(m);
			}
		}

		// The procedure that used to compute the current measure in the node.
		final IAnalysisAggregationProcedure<?> measureProcedure = (IAnalysisAggregationProcedure<?>) graph.getMeasureProcedureMapping().get(measure.getName());
		// The procedures that need to be considered for the child measure.
		final List<? extends IAnalysisAggregationProcedure<?>> proceduresToConsider = collectProcedureAndDependencies(measureProcedure);
		final AggregationNodeParts parts = collectAggregationNodeParts(
				proceduresToConsider,
				existingNode.getPrefetchLocation(),
				allFilters,
				measure);
		// When no procedure applies to the measure, the existing node is left unchanged and the
		// measure is not added to it.
		if (parts.hasAggregationProcedures()) {
			// Use the parts of the node to add to that existing node, otherwise nothing will be added to that node.
			existingNode.getMeasures().add(measure);
			parts.forEachProcedure(existingNode.getAggregationProcedures()::add);
			standardMeasures.addAll(parts.standardMeasures());
			existingNode.getUnderlyingMeasures().addAll(parts.standardMeasures());
			// The result tells whether the prefetch scope changed; if it did, everything planned
			// under the node was planned for the old scope.
			final boolean changedPrefetch = existingNode.updateScopes(parts, graph, proceduresToConsider);
			if (changedPrefetch) {
				// The procedure to use for the measure have changed.
				// This changes the measures retrieved by the retrieval in this node.
				// We need to update the dependencies of this node. Fully.
				// So we just remove everything under that node, first let's get the set of measures for which we need to create dependencies.

				final PrimitiveAggregationNode.AggregationPlanningNode previousPlanningNode = existingNode.getPlanningRoot();
				// A fresh planning root is installed before replanning so that the new
				// dependencies do not mix with the old ones, which are removed only afterwards.
				existingNode.setPlanningRoot(graph.createAggregationPlanningNode());

				standardMeasures.addAll(existingNode.getUnderlyingMeasures());
				planAggregationNodeDependencies(existingNode, standardMeasures, measuresProvider);

				// Old children are removed after the new ones are planned, so nodes shared by both
				// plans are still linked when the old tree is removed.
				previousPlanningNode.recursivelyRemoveChildrenFromGraph(graph);
			} else {
				// Create the post-processors dependencies of the node if some measures haven't been used yet, do nothing otherwise.
				standardMeasures.removeAll(existingNode.getMeasures());
				planAggregationNodeDependencies(existingNode, standardMeasures, measuresProvider);
			}
		}
	}

	/**
	 * Plans the dependencies of the given {@link PrimitiveAggregationNode aggregationNode}. Plan {@link IPostProcessor}
	 * or just add those into {@link PrimitiveAggregationNode#getMeasures() the underlying aggregation measures}.
	 *
	 * @param aggregationNode The node to plan the measures of.
	 * @param measures The list of measures to treat.
	 * @param measuresProvider The measures provider to use for the measures.
	 */
	protected void planAggregationNodeDependencies(
			final PrimitiveAggregationNode aggregationNode,
			final Collection<IMeasureMember> measures,
			final IInternalMeasuresProvider measuresProvider) {
		// Create the post-processors dependencies of the node if some measures haven't been used yet, do nothing otherwise.
		for (final IMeasureMember standardMeasure : measures) {

			if (standardMeasure instanceof IPostProcessedMeasure) {
				final IPostProcessedMeasure ppMeasure = (IPostProcessedMeasure) standardMeasure;
				final IInternalMeasuresProvider ppProvider = getMeasuresProvider(ppMeasure, measuresProvider);
				planPpMeasure(
						aggregationNode.getPlanningRoot(),
						aggregationNode.getUnderlyingScope(),
						ppMeasure,
						ppProvider.getPostProcessor(ppMeasure),
						ppProvider,
						aggregationNode.getUnderlyingFilter());
			} else {
				aggregationNode.getMeasures().add(standardMeasure);
			}
		}
	}

	/**
	 * Collects the measures to treat on the node and merges the scopes to retrieve.
	 *
	 * @param aggregationProcedures The procedures to be used for the request, in the order they appear in the query.
	 * Cannot be null.
	 * @param scope The scope needed by the node as a base.
	 * @param allFilters The filters used for the query.
	 * @param measure The measure added to the node.
	 * @return The parts to add to the node.
	 */
	protected AggregationNodeParts collectAggregationNodeParts(
			final List<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
			final IScopeLocation scope,
			final AllFilters allFilters,
			final IMeasureMember measure) {
		// Update members to retrieve, and prefetch location by looking back in the AggregationProcedure (backward) and assemble them to retrieve them
		final List<IAnalysisAggregationProcedure<?>> primitiveBasedProcedures = new ArrayList<>();
		final List<IAnalysisAggregationProcedure<?>> ppBasedProcedures = new ArrayList<>();
		final List<IMeasureMember> standardMeasures = new ArrayList<>();
		final IJoinMeasure joinMeasure = computeJoinMeasure(measure, standardMeasures);
		final IScopeLocation prefetchLocationToReturn;
		if (!aggregationProcedures.isEmpty()) {
			final IActivePivotVersion pivot = graph.getRetriever().getActivePivot();
			// The append-only wrapper lets procedures add the underlying measures they need to the
			// standard measures without removing the one already requested.
			final Collection<IMeasureMember> measureCollector =
					new AppendOnlyCollection<>(standardMeasures);
			final ILocationBuilder prefetchBuilder =
					LocationBuilder.createLocationBuilder(scope.getCleansedLocation(), ILocationBuilder.OperationFlag.EXPAND);

			// Procedures are walked from last to first so that each one widens the prefetch scope
			// and adds the underlying measures needed by the procedures after it, working back
			// towards the raw data.
			final Iterator<? extends IAnalysisAggregationProcedure<?>> it = ListUtil.reverseIterator(aggregationProcedures);
			while (it.hasNext()) {
				final IAnalysisAggregationProcedure<?> ah = it.next();
				final HierarchyIdentifier[] usedHierarchies = Stream.concat(ah.getHandledHierarchies()
						.stream()
						.map(h -> h.getHierarchyInfo().getIdentifier()), ah.getDescription()
						.getUnderlyingLevels()
						.stream()
						.map(LevelIdentifier::getHierarchy))
						.distinct()
						.toArray(HierarchyIdentifier[]::new);
				// Every hierarchy a procedure handles or reads underlying levels from must carry
				// no OR filter; the check runs before the scope is built so that a conflicting
				// filter fails before any scope change.
				allFilters.ensureNoOrOn(usedHierarchies);
				// Update scope
				final boolean impacted = ah.buildRequestScope(
						prefetchBuilder, allFilters.getSecurityAndFilter(), joinMeasure, pivot, measureCollector);
				// Only procedures that changed the request scope are kept, split by whether they
				// need post-processed measures, because the two kinds are planned separately on
				// the node.
				if (impacted) {
					if (ah.getRequiredMeasures().stream().anyMatch(IPostProcessedMeasure.class::isInstance)) {
						ppBasedProcedures.add(ah);
					} else {
						primitiveBasedProcedures.add(ah);
					}
				}
			}
			// Procedures may only add primitive or post-processed measures; a join measure added
			// here would have no node able to plan it.
			checkConsistencyOfStandardMeasures(scope, standardMeasures);
			// The widened location is cleansed and mapped again so that the parts carry a scope
			// location known to the graph, shared with other nodes at the same place.
			final ILocation prefetchLocation = prefetchBuilder.buildCleansed(this.graph.getRetriever().getHierarchicalMapping());
			final int locationIndex = this.graph.mapLocation(prefetchLocation);
			prefetchLocationToReturn = this.graph.getScopeLocation(locationIndex);
		} else {
			// With no procedures the node simply retrieves at the parent's scope.
			prefetchLocationToReturn = scope;
		}
		return new AggregationNodeParts(
				joinMeasure,
				prefetchLocationToReturn,
				primitiveBasedProcedures,
				ppBasedProcedures,
				standardMeasures);
	}

	private static void checkConsistencyOfStandardMeasures(IScopeLocation scope, List<IMeasureMember> standardMeasures) {
		for (IMeasureMember standardMeasure : standardMeasures) {
			if (standardMeasure instanceof IJoinMeasure) {
				final Collection<IMeasureMember> badMeasures = standardMeasures.stream()
						.filter(IJoinMeasure.class::isInstance)
						.toList();
				throw new IllegalArgumentException(
						"Aggregation procedures can only add primitive or post-processed measures as underlying for mapping. "
								+ "For location " + scope + ", the following were erroneously added: " + badMeasures);
			}

		}
	}

	@Nullable
	private static IJoinMeasure computeJoinMeasure(final IMeasureMember measure, final List<IMeasureMember> standardMeasures) {
		// A join measure is returned apart and not added to the standard measures; at most one
		// join measure exists per call.
		if (measure instanceof final IJoinMeasure joinMeasure) {
			return joinMeasure;
		} else {
			// Any other measure is added to the standard measures.
			standardMeasures.add(measure);
			return null;
		}
	}

	/**
	 * Collect the list of procedures to re-use to compute a simple measure.
	 *
	 * @param procedure The procedure currently used to compute that measure.
	 * @return The list of procedures that need to be considered, in the order they appear on the query plan.
	 */
	protected List<IAnalysisAggregationProcedure<?>> collectProcedureAndDependencies(final IAnalysisAggregationProcedure<?> procedure) {
		final List<IAnalysisAggregationProcedure<?>> procedures =
				this.graph.getRetriever().getActivePivot().getAnalysisAggregationProcedures();

		// Keep the procedures up to and including the given one.
		final int index = procedures.indexOf(procedure);
		// The procedure must be one of the pivot's procedures; the sublist keeps it and all before
		// it, in query plan order, e.g. index 2 gives the first three procedures.
		assert index >= 0;
		// The sublist is a view of the pivot's list and is only read here.
		return procedures.subList(0, index + 1);
	}

	private ILocation checkRetrievalLocation(final IAggregatesRetrievalDescription retrievalDesc)
			throws IxdaRoRuntimeException {
		final ILocation location = retrievalDesc.getLocation();
		// Check the dimension of the location.
		final int numHiers = this.graph.getRetriever().getActivePivot().getHierarchies().size() - 1;
		if (location.getHierarchyCount() != numHiers) {
			throw new IxdaRoRuntimeException(location + " does not have the same number of hierarchies (" +
					location.getHierarchyCount() +
					" hierarchies) as the pivot (" +
					numHiers +
					"hierarchies).");
		}
		return location;
	}

	private static IInternalMeasuresProvider getMeasuresProvider(
			final IPostProcessedMeasure measure,
			final IInternalMeasuresProvider measuresProvider) {
		// Additional measures belong to this provider; all others are resolved one level down.
		if (measuresProvider.isAdditionalMeasure(measure.getName())) {
			return measuresProvider;
		} else {
			return measuresProvider.getUnderlying();
		}
	}

	@FunctionalInterface
	public interface PrefetcherPlanner {
		void plan(PpNode node, IPostProcessor postProcessor);
	}
}
