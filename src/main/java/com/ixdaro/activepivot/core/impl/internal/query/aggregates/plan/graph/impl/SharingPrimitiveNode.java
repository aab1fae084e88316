package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Primitive node, created when a compatible node is needed for several {@link ADependencyNode}s.
 * A sharing primitive node is a node with a larger filter so that multiple nodes can depend on it.
 *
 */
public class SharingPrimitiveNode extends PrimitiveNode {
	/**
	 * Null until setPartitioning is called; partitioning levels passed to the constructor do not
	 * set this field here.
	 */
	protected IPartitioningSnapshot partitioning;

	/**
	 * Creates a new range sharing node from an original primitive node.
	 * <ul>
	 *   <li>original node: the original {@link PrimitiveNode} to be shared,</li>
	 *   <li>partitioning levels: the levels to set on the node, if not null,</li>
	 *   <li>id: the id of the new node,</li>
	 * </ul>
	 *
	 * @param originalNode The original node to create a range sharing node for
	 * @param partitioningLevels The partitioning levels to set on this node, or null
	 * @param nodeIdentifier The unique ID to assign to the created node
	 */
	public SharingPrimitiveNode(PrimitiveNode originalNode, Collection<ILevelInfo> partitioningLevels, int nodeIdentifier) {
		super(originalNode, nodeIdentifier);
		// A null partitioningLevels leaves the levels inherited from the copied node unchanged.
		if (partitioningLevels != null) {
			setPartitioningLevels(partitioningLevels);
		}
	}

	@Override
	public void acceptVisitor(IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor, IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitRangeSharingPrimitiveNode(this, ctx);
	}

	@Override
	public IGlobalAggregateProviderVersion getSelectedProvider() {
		// A shared node has no single provider, so asking for one always fails.
		throw new IllegalStateException("One should not ask for the provider of a range-shared primitive node");
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(int locationIndex, ICubeFilter cubeFilter, PlanningGraph graph) {
		// Measures are requested only for a filter equal to this node's own filter, and none
		// otherwise.
		if (getFilter().equals(cubeFilter)) {
			return getMeasures();
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return partitioning;
	}

	public void setPartitioning(final IPartitioningSnapshot newPartitioning) {
		this.partitioning = newPartitioning;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		// Held among intermediate nodes, so it must have at least one child.
		assert !children.isEmpty();
		return graph.intermediateNodes;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " {" +
				"location=" + scopeLocation +
				", measures=" + measures +
				", filter=" + filter +
				", partitioning=" + partitioning +
				'}';
	}
}
