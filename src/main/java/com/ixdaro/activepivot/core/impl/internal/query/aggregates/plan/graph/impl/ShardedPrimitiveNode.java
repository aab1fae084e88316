package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import lombok.Getter;

/**
 * Generates getters for measures and selectedProvider.
 */
@Getter
public class ShardedPrimitiveNode extends ARetrievalNode {

	/**
	 * Collection of measures to retrieve. Here the measures to retrieve from this node are
	 * fixed as they can be computed at the moment of the node's creation.
	 */
	protected final Collection<IMeasureMember> measures = new HashSet<>();

	/** The partial provider we asked to our child at query plan building. */
	private final PartialAggregateProviderVersion selectedProvider;

	/**
	 * Creates a sharded primitive node from a primitive node and a selected partial provider.
	 *
	 * @param originalNode The original node whose location, filter and measures are copied
	 * @param nodeIdentifier The unique ID to assign to the created node
	 * @param partialProvider The provider that we asked to our child at query plan building
	 */
	public ShardedPrimitiveNode(PrimitiveNode originalNode, int nodeIdentifier, PartialAggregateProviderVersion partialProvider) {
		// Takes the original node's location, location index and filter, so the sharded node
		// covers the same scope.
		super(originalNode.getScopeLocation(), originalNode.getLocationIndex(), originalNode.getFilter(), nodeIdentifier);
		// Only a snapshot of the original measures at creation; later changes to the original node
		// are not seen here.
		this.measures.addAll(originalNode.getMeasures());
		this.selectedProvider = partialProvider;
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		// The provider name is part of the key, so one location and filter can have a separate
		// node for each partial provider.
		return new PlanningGraph.ShardedPrimitiveDependencyKey(locationIndex, filter, selectedProvider.getName());
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		// Stored among the leaves, so it must not have children when this is asked.
		assert children.isEmpty();
		return graph.getLeafNodes();
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		// The partitioning comes from the selected partial provider rather than from the node
		// itself.
		return selectedProvider.getPartitioningSnapshot();
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(int locationIndex, ICubeFilter cubeFilter, PlanningGraph graph) {
		// Requests nothing from children; as a leaf it retrieves its measures directly.
		return Collections.emptyList();
	}

	@Override
	public void acceptVisitor(final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor, final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitShardedPrimitiveNode(this, ctx);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("location", scopeLocation)
				.append("measures", this.getMeasures())
				.append("filter", filter)
				.append("partitioning", this.getPartitioning())
				.append("selectedProvider", this.getSelectedProvider().getName())
				.toString();
	}

}
