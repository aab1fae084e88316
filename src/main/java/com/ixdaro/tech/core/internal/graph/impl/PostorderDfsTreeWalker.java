package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;

/** Traverses a tree with a depth first search algorithm. */
public class PostorderDfsTreeWalker<K, V, E, C>
    implements ITreeWalker<K, V, E, C> {

  /**
   * Traverses the tree with a depth first search algorithm. The traversal will stop as soon as any
   * invocation of visit on visitor returns false.
   *
   * @param tree The tree traversed
   */
  @Override
  public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    K root = tree.getRoot();
    C context = visitor.createContext(tree);
    traverseRecursively(root, tree, visitor, context);
  }

  /**
   * Visits every child subtree before the node itself, so a parent is always visited after all its
   * descendants. Returning false propagates up and stops every pending sibling and ancestor visit.
   */
  protected boolean traverseRecursively(
      K node, ITree<K, V, E> tree, ITreeVisitor<K, C> visitor, C context) {

    for (K child : tree.getChildren(node)) {
      if (!traverseRecursively(child, tree, visitor, context)) {
        return false;
      }
    }

    return visitor.visit(node, context);
  }
}
