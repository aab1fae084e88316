package com.ixdaro.activepivot.core.impl.internal.copper.measure;

import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.internal.graph.impl.ITreeVisitor;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import java.util.List;

/**
 * A copper tree rewriter. The tree is walked breadth-first; whenever a node is replaced, all its
 * ancestors are spawned again so that they refer to the new children.
 */
public abstract class ACopperTreeRewriter implements ITreeVisitor<CopperNode, CopperTree> {

	protected final IInternalCopperContext context;
	private boolean hasEditedTree;

	/**
	 * Constructor receiving the copper context
	 *
	 * @param context context for the copper tree rewriting
	 */
	protected ACopperTreeRewriter(final IInternalCopperContext context) {
		this.context = context;
	}

	/**
	 * Spawn everything again.
	 *
	 * <p>We spawn the given new node and replace it in place of the old node in the given {@link
	 * CopperTree}.
	 *
	 * <p>Then we do the same for every ancestor provided by the given new node.
	 */
	static void rebuild(final CopperTree tree, final CopperNode oldNode, final CopperNode newNode) {
		tree.replaceNode(oldNode, newNode);
		// Each ascendant is rebuilt from its current children, so the child replaced just before
		// is already in place when its parent is respawned.
		for (final CopperNode ascendant : UndirectedTreeUtils.getAscendants(newNode)) {
			// Also update ascendant: spawn a new one replacing the concerned children.
			final List<IInternalCopperMeasure> newChildrenValues = ascendant.getChildrenValues();
			final IInternalCopperMeasure newValue =
					ascendant.getMeasure().createNewInstance(newChildrenValues);
			// The spawned ascendant rebuilds its own children from the new measure's dependencies,
			// so the new subtree is recreated rather than reused.
			final CopperNode newAscendant = ascendant.spawn(newValue);
			// Replace the node in the tree!
			tree.replaceNode(ascendant, newAscendant);
		}
	}

	/**
	 * Visit a node in a tree at the given position.
	 *
	 * <p>If the node needs to be edited, this will be done
	 */
	@Override
	public boolean visit(final CopperNode node, final CopperTree tree) {
		// A non-null result means the subtree was replaced; returning false stops the walk from
		// descending into the detached old children.
		final CopperNode newNode = visitAndGetNewNode(node, tree);
		if (newNode != null) {
			rebuild(tree, node, newNode);
			// Stays true for the rest of this rewriter's life; a second rewrite call on the same
			// instance reports true even with no edits.
			this.hasEditedTree = true;
			return false;
		} else {
			return true;
		}
	}

	@Override
	public CopperTree createContext(Object... args) {
		// The first argument must be the CopperTree being walked; any other type fails with a
		// ClassCastException.
		return (CopperTree) args[0];
	}

	/**
	 * Entrypoint of the visitor
	 *
	 * @param node the node from which the visitor should be launch
	 * @param tree an measure tree
	 * @return the new node which is mirrored from the tree
	 */
	protected abstract CopperNode visitAndGetNewNode(CopperNode node, CopperTree tree);

	/**
	 * Rewrite a tree
	 *
	 * @param tree the tree which will be rewritten
	 * @return {@code true} if the tree has been edited, {@code false} otherwise
	 */
	public boolean rewrite(final CopperTree tree) {
		// The tree is changed in place during the walk, so the root after this call may differ
		// from the one before.
		UndirectedTreeUtils.walkBfs(tree, this);
		return this.hasEditedTree;
	}
}
