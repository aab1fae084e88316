package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrievalExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Collects primitive retrieval queries to describe them later.
 *
 */
public class PrimitiveRetrievalAccumulator
		implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

	/** ID of primitive retrieval accumulator visitor. */
	private static final int PRIMITIVE_QUERY_ACCUMULATOR_VISITOR_ID =
			IPlanningGraphVisitor.idGenerator.getAsInt();
	/**
	 * Filled in leaf-first order; only primitive and cached primitive nodes add entries, and the
	 * list is never cleared here.
	 */
	@Getter
	private final List<IPrimitiveRetrievalExporter.PrimitiveRetrieval> buffer = new ArrayList<>();

	/**
	 * Measures with these names are dropped from every collected retrieval before the empty check.
	 */
	private static final Set<String> NATIVE_MEASURE_TO_IGNORE =
			Set.of("contributors.COUNT", "update.TIMESTAMP");

	@Override
	public int getClassId() {
		return PRIMITIVE_QUERY_ACCUMULATOR_VISITOR_ID;
	}

	/**
	 * Collects all primitive retrieval queries of a given planning graph.
	 *
	 * It will do so in a traversal starting from the leaves.
	 *
	 * @param graph the planning graph to traverse
	 */
	public void visit(PlanningGraph graph) {
		graph.visitFromLeaves(this, createContext());
	}

	@Override
	public SimpleNoArgsVisitorContext createContext(Object... args) {
		return new SimpleNoArgsVisitorContext(this);
	}

	@Override
	public boolean beforeVisitingNode(ADependencyNode node) {
		// The node is visited only if the default check passes and markVisited accepts it, so a
		// node reached through several parents is counted once.
		return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
	}

	private void visitNode(final PrimitiveNode node) {
		final Set<String> measureToAccumulate = node.getMeasures()
				.stream()
				.map(IOlapElement::getName)
				.collect(Collectors.toSet());
		// This works on a fresh set built from the stream, so the node's own measures are left
		// unchanged.
		measureToAccumulate.removeAll(NATIVE_MEASURE_TO_IGNORE);

		// A node that requested only ignored measures adds no retrieval at all.
		if (measureToAccumulate.isEmpty()) {
			return;
		}
		// The location is passed as an array copy, so a later change to the node's location does
		// not alter the recorded retrieval.
		final var query = new IPrimitiveRetrievalExporter.PrimitiveRetrieval(
				node.getScopeLocation().arrayCopy(),
				CubeFilter.getUnderlyingSubCube(node.getFilter()),
				measureToAccumulate);

		this.buffer.add(query);
	}

	@Override
	public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
		visitNode(node);
	}

	@Override
	public void visitCachedPrimitiveNode(
			CachedPrimitiveNode node,
			SimpleNoArgsVisitorContext ctx) {
		// Cached primitive nodes are recorded exactly like plain primitive nodes.
		visitNode(node);
	}

	@Override
	public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitCachedPrimitiveAggregationNode(
			final CachedPrimitiveAggregationNode node,
			final SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitCachedPpNode(
			final CachedPpNode node,
			final SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitDatabaseNode(DatabaseNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}

	@Override
	public void visitEmptyJoinNode(EmptyDatabaseNode node, SimpleNoArgsVisitorContext ctx) {
		/* Nothing to do */
	}
}
