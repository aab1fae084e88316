/*
 * A retrieval node that sits above child retrieval nodes and presents them as one: its measures
 * and partitioning are not stored but read from its children. Each such read takes the first child
 * as reference and throws if any child differs. It is keyed by location index and filter only,
 * held among the intermediate nodes, and dispatched to the visitor's unsharded-primitive callback.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collection;
import java.util.Map;

public class UnshardedPrimitiveNode extends ARetrievalNode {

	public UnshardedPrimitiveNode(
			final IScopeLocation scopeLocation,
			final int locationIndex,
			final ICubeFilter filter,
			final int nodeIdentifier) {

		super(scopeLocation, locationIndex, filter, nodeIdentifier);
	}

	@Override
	public Collection<IMeasureMember> getMeasures() {
		// The first child's measures are the reference; with no children, iterator().next() throws
		// NoSuchElementException, so children must be attached before this is called.
		final Collection<IMeasureMember> measures = ((ARetrievalNode) getChildren().iterator().next()).getMeasures();

		// Every child must have equal measures; for example, one child with {A, B} and another
		// with {A} raises the exception.
		if (!getChildren().stream().allMatch(c -> ((ARetrievalNode) c).getMeasures().equals(measures))) {
			throw new IxdaRoRuntimeException(
					"All children of an UnshardedPrimitiveNode should have the same set of measures."
			);
		}

		return measures;
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		// Unlike the sharded key, this key carries no provider name, only location index and
		// filter.
		return new PlanningGraph.UnshardedPrimitiveDependencyKey(locationIndex, filter);
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
		return graph.intermediateNodes;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		// Same reference-and-check pattern as getMeasures, applied to the children's partitioning
		// snapshots.
		final IPartitioningSnapshot partitioning = getChildren().iterator().next().getPartitioning();

		if (!getChildren().stream().allMatch(c -> c.getPartitioning().equals(partitioning))) {
			throw new IxdaRoRuntimeException(
					"All children of an UnshardedPrimitiveNode should have the same partitioning."
			);
		}

		return partitioning;
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			final int locationIndex,
			final ICubeFilter cubeFilter,
			final PlanningGraph graph) {

		// The arguments are ignored: every request gets the full measure set, and the consistency
		// check runs again.
		return getMeasures();
	}

	@Override
	public String toString() {
		// Because this calls getMeasures and getPartitioning, printing a node with no children or
		// with mismatched children throws.
		return new ToStringBuilder(this)
				.append("location", scopeLocation)
				.append("measures", this.getMeasures())
				.append("filter", filter)
				.append("partitioning", this.getPartitioning())
				.append("children", children)
				.toString();
	}

	@Override
	public void acceptVisitor(
			final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitUnshardedPrimitiveNode(this, ctx);
	}
}
