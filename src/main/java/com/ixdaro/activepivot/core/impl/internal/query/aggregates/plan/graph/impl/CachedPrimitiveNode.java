package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ACachedPrimitiveNode;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.Map;

/**
 * This node represents an already computed PrimitiveNode.
 * It is already a dependency of some PostProcessedNode and stores the result of the computation in
 * cache, to potentially be used by another non-cached PostProcessedNode.
 */
public class CachedPrimitiveNode extends ACachedPrimitiveNode {

	/**
	 * @param originalNode The primitive node which was not computed for this aggregation
	 * @param cachedAggregates The computed aggregates
	 * @param nodeIdentifier the id to give to the created node
	 */
	public CachedPrimitiveNode(
			final PrimitiveNode originalNode,
			final Map<IMeasureMember, ICachedAggregates> cachedAggregates,
			final int nodeIdentifier) {
		// Unlike the aggregation variant, this class keeps the dependency key defined by its base
		// class.
		super(originalNode, cachedAggregates, nodeIdentifier);
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitCachedPrimitiveNode(this, ctx);
	}

}
