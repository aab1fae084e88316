package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * A retrieval node which requests no measures.<br>
 * An {@link EmptyNode} <strong>does not declare any partitioning</strong>.
 *
 */
public class EmptyNode extends ARetrievalNode {

	/**
	 * Created empty and returned as a live mutable set by getMeasures, so callers may add measures
	 * to it directly.
	 */
	protected final Collection<IMeasureMember> measures = new HashSet<>();

	/**
	 * @param scopeLocation A given scope location
	 * @param locationIndex Internal index of the location.
	 * @param filter Immutable filter to apply on the parent tree retrieval.
	 * @param nodeIdentifier the id to give to the created node
	 */
	public EmptyNode(
			final IScopeLocation scopeLocation,
			final int locationIndex,
			final ICubeFilter filter,
			final int nodeIdentifier) {
		super(scopeLocation, locationIndex, filter, nodeIdentifier);
	}

	@Override
	public Collection<IMeasureMember> getMeasures() {
		return this.measures;
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		// The key uses the location index and the filter only, so at most one empty node is kept
		// per location and filter in the leaf map.
		return new PlanningGraph.DependencyKey(this.locationIndex, this.filter);
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
		return graph.leafNodes;
	}

	/**
	 * No partitioning is declared, as the class documentation states, so any request for one fails
	 * and callers must handle this node type separately.
	 */
	@Override
	public IPartitioningSnapshot getPartitioning() {
		throw new UnsupportedOperationException("Should not ask for the partitioning of an empty node");
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			int locationIndex,
			ICubeFilter cubeFilter,
			PlanningGraph graph) {
		return Collections.emptyList();
	}

	@Override
	public void acceptVisitor(
			final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> context) {
		visitor.visitEmptyNode(this, context);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ "{location="
				+ this.scopeLocation
				+ ", filter="
				+ this.filter
				+ "}";
	}
}
