/*
 * A primitive planning node whose measures are read from a map of cached aggregates, keyed by
 * measure. It reports no partitioning, throws if asked for a provider, and sits in the graph's
 * leaf-node map.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;

import java.util.Map;

/** A primitive node whose measures are all served from cached aggregates. */
public abstract class ACachedPrimitiveNode extends PrimitiveNode {

	/** The cached aggregates, per measure. */
	protected final Map<IMeasureMember, ICachedAggregates> cachedAggregates;

	protected ACachedPrimitiveNode(
				PrimitiveNode originalNode,
				Map<IMeasureMember, ICachedAggregates> cachedAggregates,
				int nodeIdentifier) {
		super(originalNode, nodeIdentifier);
		// Only the counts are compared, so a map with the right size but other keys still passes,
		// and only when assertions are enabled.
		assert cachedAggregates.size() == originalNode.getMeasures().size() :
				"All measures must be cached: " + cachedAggregates.keySet();
		// The map is kept as given, not copied, so later changes by the caller show through
		// getCachedAggregates.
		this.cachedAggregates = cachedAggregates;
	}

	@Override
	public IGlobalAggregateProviderVersion getSelectedProvider() {
		// Any caller that asks for a provider must first exclude cached nodes, or it gets this
		// exception.
		throw new IllegalStateException(
				"One should not ask for the provider of a cached primitive node");
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return PartitioningSnapshot.NONE;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
		// A cached node must have no children by this point, which is why it belongs with the
		// graph's leaf nodes.
		assert children.isEmpty();
		return graph.getLeafNodes();
	}

	public Map<IMeasureMember, ICachedAggregates> getCachedAggregates() {
		return cachedAggregates;
	}

}
