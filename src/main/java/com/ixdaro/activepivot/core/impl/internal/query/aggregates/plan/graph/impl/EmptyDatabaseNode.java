/*
 * Acts in the planning graph as a leaf database node that fetches no records, so parents can
 * depend on a database step that yields nothing. It requests no measures, refuses to report a
 * partitioning, and all instances share one dependency key in the graph's leaf map.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import lombok.Getter;

/**
 * Noop database node that retrieves no records.
 *
 */
public class EmptyDatabaseNode extends ADependencyNode {
	/** The measures provided by this database node */
	@Getter
	protected final Collection<IMeasureMember> measures = new HashSet<>();
	// Instance is not stateful so we can reuse it all over the place
	protected static final PlanningGraph.EmptyDatabaseDependencyKey KEY_INSTANCE = new PlanningGraph.EmptyDatabaseDependencyKey();

	/**
	 * @param nodeIdentifier the id to give to the created node
	 */
	public EmptyDatabaseNode(final int nodeIdentifier) {
		super(nodeIdentifier);
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		// Every instance returns the same key, so the leaf map can hold at most one empty database
		// node, and removal by key and node drops only the instance currently mapped.
		return KEY_INSTANCE;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
		return graph.leafNodes;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		// Callers must check for this node type before asking for a partitioning, since any call
		// throws.
		throw new UnsupportedOperationException(
				"Should not ask for the partitioning of an empty node");
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			int locationIndex,
			ICubeFilter cubeFilter,
			PlanningGraph graph) {
		return Collections.emptyList();
	}

	@Override
	public void acceptVisitor(IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> context) {
		// Dispatches to the visitor's empty-join callback, not to visitDatabaseNode.
		visitor.visitEmptyJoinNode(this, context);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{ NOOP Database Retrievals for measures : " + this.measures + "}";
	}
}
