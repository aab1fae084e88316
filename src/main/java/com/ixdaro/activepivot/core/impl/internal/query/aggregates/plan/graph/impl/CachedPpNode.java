/*
 * Represents a post-processed result that is already computed and held as cached aggregates, so
 * the planning graph can attach it as a leaf instead of planning its computation again. It keeps
 * the location, filter, measure and post-processor it hands to PpNode. It asks for no measures,
 * declares no partitioning and is stored among the graph's leaf nodes, and visitors reach it
 * through visitCachedPpNode.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * This node represents an already computed PostProcessed node. It is already a dependency of some
 * PostProcessedNode and stores the result of the computation in cache, to potentially be used by
 * another non-cached PostProcessedNode.
 */
public class CachedPpNode extends PpNode {

	/** Computed aggregates (for inputs of the join) */
	protected final ICachedAggregates cachedResult;

	public CachedPpNode(
			final IScopeLocation scopeLocation,
			final int locationIndex,
			final IPostProcessedMeasure mdxMeasure,
			final IPostProcessor postProcessor,
			final IMeasuresProvider measuresProvider,
			final ICubeFilter filter,
			final ICachedAggregates cachedResult,
			final int nodeIdentifier) {
		super(
				scopeLocation,
				locationIndex,
				filter,
				mdxMeasure,
				postProcessor,
				measuresProvider,
				nodeIdentifier);
		// A missing cached result fails here with a NullPointerException, so getCachedResult never
		// returns null for a constructed node.
		this.cachedResult = Objects.requireNonNull(cachedResult, "The cached result cannot be null");
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			int locationIndex,
			ICubeFilter cubeFilter,
			PlanningGraph graph) {
		// The result is already held, so nothing is requested for it, whatever location, filter or
		// graph is passed.
		return Collections.emptyList();
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		// Returns the shared PartitioningSnapshot.NONE value rather than one derived from the
		// location or filter.
		return PartitioningSnapshot.NONE;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
		// Checked only when assertions are enabled: the node must have no children, matching its
		// place in the leaf map, from which recursivelyRemoveFromGraph removes it by key only
		// while that key still maps to this node.
		assert children.isEmpty();
		return graph.leafNodes;
	}

	/**
	 * @return the {@link #cachedResult}
	 */
	public ICachedAggregates getCachedResult() {
		return this.cachedResult;
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitCachedPpNode(this, ctx);
	}

}
