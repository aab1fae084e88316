package com.ixdaro.activepivot.core.impl.internal.copper.measure;

import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.internal.tree.IUndirectedTree;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A copper node.
 *
 * <p>A copper node holds an {@link IInternalCopperMeasure} and is edited when the underlying copper
 * optimizers are applied.
 */
@Getter
public class CopperNode implements IUndirectedTree.INode<CopperNode> {

	/** The represented copper measure. */
	private final IInternalCopperMeasure measure;

	/** The parent node. */
	private final CopperNode parent;

	/** The children of the current node. */
	private final List<CopperNode> children = new ArrayList<>();

	/**
	 * Initialize a new copper node and create children node recursively.
	 *
	 * @param measure the copper measure
	 * @param parent the parent of the current node
	 */
	public CopperNode(final IInternalCopperMeasure measure, final CopperNode parent) {
		this.measure = measure;
		this.parent = parent;
		// Children are built from the measure's dependencies as soon as the node exists, so each
		// node owns a fresh copy of its whole subtree.
		addChildrenRecursively();
	}

	/**
	 * Add children recursively
	 *
	 * <p>Instantiate a {@link CopperNode} for each dependency of this node's measure and add it in
	 * this node children list. This method will call the same logic recursively on children as well.
	 */
	protected void addChildrenRecursively() {
		for (final IInternalCopperMeasure dependency : getMeasure().getDependencies()) {
			// A dependency listed twice gets two separate child nodes.
			this.children.add(new CopperNode(dependency, this));
		}
	}

	@Override
	public CopperNode getParent() {
		return this.parent;
	}

	@Override
	public List<CopperNode> getChildren() {
		return this.children;
	}

	/** Directly get the children values, bypassing the node object. */
	public List<IInternalCopperMeasure> getChildrenValues() {
		// Order follows the children list, which keeps the dependency order the measure gave.
		return this.children.stream().map(bcn -> bcn.measure).collect(Collectors.toList());
	}

	/** Replace a child with another node. */
	public void replaceChild(
			final CopperNode oldNode,
			final CopperNode newNode) {
		assert this.children.contains(oldNode) : oldNode.getMeasure();
		// Only the first occurrence of oldNode is replaced; if it is absent and assertions are
		// off, indexOf gives -1 and set throws.
		this.children.set(this.children.indexOf(oldNode), newNode);
	}

	/**
	 * Spawn a new node based on this one.
	 *
	 * @param newMeasure the underlying measure of the new spawned node
	 * @return the new spawned node
	 */
	public CopperNode spawn(final IInternalCopperMeasure newMeasure) {
		// The new node keeps this node's parent but is not yet in the parent's children; the
		// tree's replaceNode must be called to attach it.
		return new CopperNode(newMeasure, this.parent);
	}

	@Override
	public String toString() {
		return super.toString() + ":" + this.measure;
	}
}
