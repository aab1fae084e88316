package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/** Base class for all the nodes contained in the {@link PlanningGraph}. */
public abstract class ADependencyNode
		implements
			IGraphVisitor.IVisitableNode<ADependencyNode, IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>>> {
	/** Unique identifier of the node. */
	@Getter
	private final int nodeIdentifier;
	/**
	 * Parent nodes (ie the nodes depending on this one).
	 */
	@Getter
	protected final Set<ADependencyNode> parents = new HashSet<>();

	/**
	 * Child nodes (ie the nodes this one depends on).
	 */
	@Getter
	protected final Set<ADependencyNode> children = new HashSet<>();

	/**
	 * States if the aggregation represented by this graph node corresponds to a query result or not.
	 * If this node is not at top level, the result of this aggregation will be used as an
	 * intermediary value to later compute one or more top level aggregation(s).
	 */
	@Setter(value = AccessLevel.PROTECTED)
	private boolean isTopLevel = false;

	/**
	 * Number of times this node has been visited.
	 */
	protected int visitCount = 0;
	/** key which defines this node, created lazily */
	private PlanningGraph.IDependencyKey dependencyKey;

	protected ADependencyNode(final int nodeIdentifier) {
		this.nodeIdentifier = nodeIdentifier;
	}

	/**
	 * Gets the key defining this node, creating it on first access.
	 *
	 * @return the key that defines this node
	 */
	public PlanningGraph.IDependencyKey getDependencyKey() {
		// The key is computed once and reused, so the fields createDependencyKey reads must be set
		// before the first call and not change afterwards, or the node stops matching its entry in
		// the holding map.
		if (this.dependencyKey == null) {
			this.dependencyKey = createDependencyKey();
		}
		return this.dependencyKey;
	}

	/**
	 * Adds a new child.
	 *
	 * @param childNode the new child
	 */
	public void addDependency(ADependencyNode childNode) {
		// Both sides are updated together so that parents and children always mirror each other;
		// removeDependency relies on this.
		this.children.add(childNode);
		childNode.parents.add(this);
	}

	/**
	 * Removes the dependency. The parents of the given child are updated as well.
	 *
	 * @param childNode the ex-child
	 */
	public void removeDependency(final ADependencyNode childNode) {
		// Removal is checked with assertions only, so removing a node that is not a child silently
		// does nothing when assertions are disabled.
		boolean removed = this.children.remove(childNode);
		assert removed
				: "Child is not part of our children child=: " + childNode + "(node=" + this + ")";
		removed = childNode.parents.remove(this);
		assert removed : "Parent is not part of the child's parent list: "
				+ "child=" + childNode + "(node=" + this + ")";
	}

	/**
	 * Check if any node still hold this node as a child/dependency.
	 *
	 * @return A boolean. If true, the node belongs to a {@link PlanningGraph}.
	 */
	public boolean belongsToGraph() {
		// A node with no parents is considered detached, even if it is still present in its
		// holding map.
		return !this.parents.isEmpty();
	}

	/**
	 * Removes this node from the planning graph it belongs to if no node depends on it anymore.<br>
	 * As this node was not needed anymore, its children might not be needed either.
	 *
	 * @param graph The planning graph the node belongs to
	 */
	public void recursivelyRemoveFromGraph(final PlanningGraph graph) {
		// Only a node that no other node depends on is removed; a shared child stays as long as
		// one parent remains.
		if (!belongsToGraph()) {
			// The two-argument remove only deletes the entry if it maps to this very node, so a
			// different node stored under an equal key is left in place.
			getHoldingMap(graph).remove(getDependencyKey(), this);

			recursivelyRemoveChildrenFromGraph(graph);
		}
	}

	/**
	 * Removes the children of this node from the planning graph they belong to.
	 * @param graph the graph holding the child nodes
	 */
	public void recursivelyRemoveChildrenFromGraph(final PlanningGraph graph) {
		// To avoid Concurrent Modification Exceptions, we make a snapshot of the node's children
		Collection<? extends ADependencyNode> childrenSnapshot = new ArrayList<>(this.children);
		// Each child is first detached from this node, so that its own recursive call sees it has
		// no parents left if this node was the last one.
		for (ADependencyNode child : childrenSnapshot) {
			// And then we iterate. removeDependency/recursivelyRemoveFromGraph will modify the
			// collection.
			this.removeDependency(child);
			// The recursion runs depth first through the children and stops at any node that
			// another parent still holds.
			child.recursivelyRemoveFromGraph(graph);
		}
	}

	/**
	 * <p>
	 * Gets the holding map for this node, based on its type.
	 * </p>
	 * 
	 * @param graph the PlanningGraph containing the nodes
	 * @return the map for the node
	 */
	protected abstract Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph);

	/**
	 * <p>
	 * Computes the dependency key that defines this node.
	 * </p>
	 * 
	 * @return the key that defines this node
	 */
	protected abstract PlanningGraph.IDependencyKey createDependencyKey();

	/**
	 * @return the partitioning on the fields used in the aggregate retrievals from the datastore.
	 */
	abstract public IPartitioningSnapshot getPartitioning();

	/**
	 * @param cubeFilter the filter for this sub-cube
	 * @return the measures to retrieve for this node
	 */
	abstract public Collection<? extends IMeasureMember> getRequestedMeasures(
			int locationIndex,
			ICubeFilter cubeFilter,
			PlanningGraph graph);

	/**
	 * @return {@code true} if this node is at top level, {@code false} otherwise.
	 */
	public boolean isTopLevel() {
		return this.isTopLevel;
	}

	/**
	 * @return a String representation of this node
	 */
	@Override
	abstract public String toString();
}
