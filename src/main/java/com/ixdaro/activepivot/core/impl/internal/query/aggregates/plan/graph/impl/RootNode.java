package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Node representing the entry point of a plan.
 *
 * <p>There are two kind of root node:
 *
 * <ul>
 *   <li>The super root, which requests no measures
 *   <li>Roots for a non-empty collection of measures to retrieve.
 * </ul>
 *
 */
public class RootNode extends ADependencyNode {
	/** Since the root node is never stored in a map, a constant key is used. */
	private static final PlanningGraph.IDependencyKey UNUSED_KEY = new PlanningGraph.IDependencyKey() {};

	/** Collection of measures to retrieve. Empty for the super root. */
	protected final Collection<IMeasureMember> measures;

	/**
	 * The collection is kept as given, so callers pass either a fresh copy or an immutable empty
	 * list.
	 */
	private RootNode(Collection<IMeasureMember> measures, int nodeIdentifier) {
		super(nodeIdentifier);
		this.measures = measures;
	}

	public static RootNode superRoot(int nodeIdentifier) {
		return new RootNode(Collections.emptyList(), nodeIdentifier);
	}

	/**
	 * Null or empty input is rejected, because only the super root may have no measures.
	 */
	public static  RootNode rootFor(Collection<? extends IMeasureMember> measures, int nodeIdentifier) {
		if (measures == null || measures.isEmpty()) {
			throw new IllegalStateException("Empty list of measures to retrieve");
		}
		// Copies the input, so later changes to the caller's collection do not reach this root.
		return new RootNode(new ArrayList<>(measures), nodeIdentifier);
	}

	@Override
	public boolean belongsToGraph() {
		return true;
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		// Every root shares this one key, since roots are never looked up by key.
		return UNUSED_KEY;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		// Any code path that would store or look up a root in the graph maps fails here.
		throw new UnsupportedOperationException("Root node is not stored into any map");
	}

	@Override
	public void acceptVisitor(IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor, IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitRoot(this, ctx);
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return PartitioningSnapshot.NONE;
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(int locationIndex, ICubeFilter cubeFilter, PlanningGraph graph) {
		// The arguments are ignored; a root requests the same measures from every child.
		return measures;
	}

	@Override
	public String toString() {
		if (measures.isEmpty()) {
			return "SuperRoot";
		}
		return "Root for " + measures;
	}

	@Override
	public void addDependency(ADependencyNode childNode) {
		super.addDependency(childNode);
		// Whatever a root depends on directly is flagged as top level, and loses the flag again
		// when it is removed.
		childNode.setTopLevel(true);
	}

	@Override
	public void removeDependency(ADependencyNode childNode) {
		super.removeDependency(childNode);
		childNode.setTopLevel(false);
	}

}
