package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.DatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finalize the planning of intermediate nodes in a graph.
 *
 */
public class PlanningGraphFinalizerPlanner {

	/**
	 * Graph being planned.
	 */
	private final PlanningGraph _graph;

	/**
	 * Constructor.
	 *
	 * @param graph Graph to plan
	 */
	public PlanningGraphFinalizerPlanner(final PlanningGraph graph) {
		this._graph = graph;
	}

	/**
	 * Finalizes every primitive aggregation node of the graph: keeps only the procedures known by the cube, plans
	 * the database retrievals of its join measures and the underlying primitive node of its aggregated measures.
	 */
	public void finalizeAggregationNodesPlanning() {

		for (final ADependencyNode iNode : this._graph.getIntermediateNodes().values()) {
			if (iNode instanceof PrimitiveAggregationNode) {
				final PrimitiveAggregationNode aggregationNode = (PrimitiveAggregationNode) iNode;

				/* determine its related measures and procedures */
				final Collection<IJoinMeasure> joinMeasures = new ArrayList<>();
				final Collection<IMeasureMember> primitiveMeasures = new ArrayList<>();
				for (final IMeasureMember measure : aggregationNode.getMeasures()) {
					if (measure instanceof IJoinMeasure) {
						joinMeasures.add((IJoinMeasure) measure);
					} else if (measure instanceof IAggregatedMeasure) {
						primitiveMeasures.add(measure);
					}
				}

				final List<IAnalysisAggregationProcedure<?>> procedures =
						new LinkedList<>(this._graph.getRetriever().getActivePivot().getAnalysisAggregationProcedures());
				procedures.retainAll(aggregationNode.getAggregationProcedures());
				// The node's collection is refilled in place rather than replaced, so later calls
				// that read getAggregationProcedures() see the filtered set.
				aggregationNode.getAggregationProcedures().clear();
				aggregationNode.getAggregationProcedures().addAll(procedures);

				this.planDatabaseRetrievals(aggregationNode, aggregationNode.getAggregationProcedures(), joinMeasures);

				/* Now it's time to plan the underlying nodes */
				this.planUnderlyingPrimitiveNode(aggregationNode, primitiveMeasures);

				/* include the aggregation node in the global plan */
				aggregationNode.includingPpPlan();
			}
		}
	}

	/**
	 * Create underlying database nodes for each join procedure dependencies of an aggregation node.
	 *
	 * @param aggregationNode The aggregation node which will need data from connected procedures
	 * @param aggregationProcedures List of procedures to get data from
	 * @param joinMeasures Set of join measures to retrieve
	 */
	@SuppressWarnings("unchecked")
	protected void planDatabaseRetrievals(final PrimitiveAggregationNode aggregationNode,
		final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
		final Collection<IJoinMeasure> joinMeasures) {
		/* Compute the node filter, restricted by the security filters of the context */
		final IContext context = this._graph.getRetriever().getActivePivot().getContext();
		final AllFilters allFilters = CubeFilterUtil.intersectWithSecurity(aggregationNode.getFilter(), context);

		final Map<String, IAnalysisAggregationProcedure<?>> mapping = this._graph.getMeasureProcedureMapping();

		for (final IAnalysisAggregationProcedure<?> procedure : aggregationProcedures) {
			// A join measure belongs to a procedure only when the mapping holds that exact
			// procedure instance; an unmapped measure matches no procedure and is never passed on.
			final Set<IJoinMeasure> relatedMeasures = joinMeasures.stream()
					.filter(measure -> mapping.get(measure.getName()) == procedure).collect(Collectors.toSet());
			final Map<String, DatabasePrefetchRequest> requestMap = this._graph
					.getDatabasePrefetches(procedure, aggregationNode.getPrefetchLocation(), allFilters, relatedMeasures);

			for (final Map.Entry<String, DatabasePrefetchRequest> entry : requestMap.entrySet()) {
				final DatabasePrefetchRequest request = entry.getValue();

				/* There is maybe no field and measure to retrieve, this is OK, we just ignore this request */
				final boolean isEmpty =
						request == null || (request.fields.isEmpty() && request.measures.isEmpty());
				if (isEmpty) {
					continue;
				}

				for (final IJoinMeasure measure : request.measures) {
					// The graph may return measures beyond those asked for; any measure not mapped
					// to this procedure rejects the whole request, and the message lists every
					// offending measure together with the ones the procedure exposes.
					if (mapping.get(measure.getName()) != procedure) {
						final Collection<IAggregatedMeasure> badMeasures = request.measures.stream()
								.filter(m -> mapping.get(m.getName()) != procedure).collect(Collectors.toSet());
						final Collection<String> possibleMeasures =
								procedure.getDescription().getJoinMeasures().stream()
										.map(IBasicAggregatedMeasureDescription::getName).collect(Collectors.toList());
						throw new IllegalArgumentException(
								"Cannot add measures into datastore prefetch that are not exposed by the procedure creating the prefetch."
										+ "For request " + request + ", the following measures should not be added: "
										+ badMeasures + "." + "Measures supported by the procedure: "
										+ possibleMeasures);
					}
				}

				// Equal requests can share one database node; updateDatabaseNode then merges this
				// request into it, so the node may serve several aggregation nodes.
				final DatabaseNode databaseNode = this._graph.getOrCreateDatabaseNode(request);
				this._graph.updateDatabaseNode(databaseNode, request);
				aggregationNode.addDependency(databaseNode);
				final String prefetchId = entry.getKey();
				// putIfAbsent keeps the first request recorded for a prefetch id, so a repeated id
				// from another pass does not overwrite it; the stored request is the node's merged
				// one, not the local one.
				aggregationNode.getDatabaseRequests().computeIfAbsent(procedure, ignored -> new HashMap<>())
						.putIfAbsent(prefetchId, databaseNode.getRequest());
			}
		}
	}

	/**
	 * Create a primitive node as a sub aggregation of an aggregation node.
	 *
	 * @param aggregationNode Aggregation parent.
	 * @param primitiveMeasures Primitive measures to includes to the node.
	 */
	protected void planUnderlyingPrimitiveNode(final PrimitiveAggregationNode aggregationNode,
	                                           final Collection<IMeasureMember> primitiveMeasures) {

		final Iterator<IMeasureMember> measureIt = primitiveMeasures.iterator();
		// With no primitive measure, contributors.COUNT is used, so the aggregation node still
		// depends on a primitive node over its underlying scope.
		final IMeasureMember underlyingMeasure = measureIt.hasNext() ?
				measureIt
						.next() :
				this._graph.getRetriever().getMeasuresProvider().getMeasure("contributors.COUNT");
		final IScopeLocation scope = aggregationNode.getUnderlyingScope();
		final EmptyNode emptyNode = this._graph
				.getEmptyNode(this._graph.mapLocation(scope), aggregationNode.getUnderlyingFilter());
		// Looking up the empty node with the mapped location and underlying filter finds the
		// placeholder for this scope; removing it before adding the primitive node keeps the node
		// from waiting on both.
		if (null != emptyNode) {
			/* The empty node dependency is replaced by the primitive node below */
			aggregationNode.removeDependency(emptyNode);
		}

		// Only the first measure takes part in getting or creating the primitive node; the rest
		// are added to it afterwards, so nodes for the same scope and filter can end up holding
		// the union of measures from several aggregation nodes.
		final PrimitiveNode primitiveNode =
				this._graph.getOrCreatePrimitiveNode(scope, aggregationNode.getUnderlyingFilter(), underlyingMeasure);
		aggregationNode.addDependency(primitiveNode);

		// The iterator already stands past the first measure when one existed, so that measure is
		// never added twice.
		while (measureIt.hasNext()) {
			primitiveNode.getMeasures().add(measureIt.next());
		}
	}

}
