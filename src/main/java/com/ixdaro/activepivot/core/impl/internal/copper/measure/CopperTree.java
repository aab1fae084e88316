package com.ixdaro.activepivot.core.impl.internal.copper.measure;

import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.internal.tree.IUndirectedTree;

/** Tree representing a tree of {@link CopperNode}. */
public class CopperTree implements IUndirectedTree<CopperNode> {

	/** The root node of the tree. */
	private CopperNode rootNode;

	/** Construct a copper tree based on a measure which will be the root node of the tree. */
	public CopperTree(final IInternalCopperMeasure measure) {
		this.rootNode = new CopperNode(measure, null);
	}

	@Override
	public CopperNode getRoot() {
		return this.rootNode;
	}

	@Override
	public void replaceNode(final CopperNode oldNode, final CopperNode newNode) {
		// Both nodes must hang under the same parent, which spawn guarantees.
		assert oldNode.getParent() == newNode.getParent();
		// A null parent marks the root, so replacing it swaps the tree's root rather than a child
		// entry.
		if (null == newNode.getParent()) {
			assert this.rootNode == oldNode;
			this.rootNode = newNode;
		} else {
			oldNode.getParent().replaceChild(oldNode, newNode);
		}
	}
}
