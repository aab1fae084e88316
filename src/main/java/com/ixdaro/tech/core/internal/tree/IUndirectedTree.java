package com.ixdaro.tech.core.internal.tree;

import java.util.List;

/**
 * A tree whose nodes know both their parent and their children.
 *
 * @param <N> the type of the nodes
 */
public interface IUndirectedTree<N extends IUndirectedTree.INode<N>> {

  /**
   * A node of a {@link IUndirectedTree}.
   *
   * @param <N> the type of the nodes
   */
  interface INode<N extends INode<N>> {

    /** Gets the parent of this node, {@code null} for the root. */
    N getParent();

    /** Gets the children of this node, in their order. */
    List<N> getChildren();
  }

  /** Gets the root of the tree. */
  N getRoot();

  /** Puts a node in the place of another, under the same parent. */
  void replaceNode(N oldNode, N newNode);
}
