/*
 * A post-processor node copied from an existing PpNode under a new identifier, kept among the
 * graph's intermediate nodes and dispatched to the visitor's range-sharing post-processor
 * callback. It reports its measure as requested only for the exact filter it was built with.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Post processor node, created when there is a compatible node for sharing computations.
 *
 */
public class SharingPpNode extends PpNode {

	public SharingPpNode(PpNode originalNode, int nodeIdentifier) {
		super(originalNode, nodeIdentifier);
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		// The node is expected to have children before it is placed in the intermediate map; the
		// assertion checks this only when assertions are enabled.
		assert !children.isEmpty();
		return graph.intermediateNodes;
	}

	@Override
	public void acceptVisitor(IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor, IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitRangeSharingPpNode(this, ctx);
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(int locationIndex, ICubeFilter cubeFilter, PlanningGraph graph) {
		// Only a request whose filter equals this node's filter gets the single measure; any other
		// filter gets an empty list.
		if (getFilter().equals(cubeFilter)) {
			return Collections.singletonList(measure);
		} else {
			return Collections.emptyList();
		}
	}

}
