package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ACachedPrimitiveNode;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.Map;

/**
 * This node represents an already computed PrimitiveAggregationNode.<br>
 * It is already a dependency of some PpNodes and stores the result of the computation in cache, to
 * potentially be used by other downstream PostProcessedNodes.
 */
public class CachedPrimitiveAggregationNode extends ACachedPrimitiveNode {

	/**
	 * @param originalNode The primitive node which was not computed for this aggregation
	 * @param cachedAggregates The computed aggregates
	 * @param nodeIdentifier the id to give to the created node
	 */
	public CachedPrimitiveAggregationNode(
			final PrimitiveNode originalNode,
			final Map<IMeasureMember, ICachedAggregates> cachedAggregates,
			final int nodeIdentifier) {
		// Everything except the visitor dispatch and the dependency key is inherited from the
		// shared cached primitive base.
		super(originalNode, cachedAggregates, nodeIdentifier);
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitCachedPrimitiveAggregationNode(this, ctx);
	}

	/**
	 * The key is built from the location index and the filter only, so two nodes that share both
	 * collide in the holding map whatever their cached aggregates.
	 */
	@Override
	public PlanningGraph.IDependencyKey createDependencyKey() {
		return new PlanningGraph.PrimitiveAggregationDependencyKey(locationIndex, filter);
	}

}
