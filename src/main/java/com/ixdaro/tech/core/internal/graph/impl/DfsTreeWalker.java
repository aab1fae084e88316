package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;

/**
 * Preorder depth first walk of a tree, from the root, each node visited before its children. The
 * walk stops as soon as a visit returns {@code false}.
 */
public class DfsTreeWalker<K, V, E, C> implements ITreeWalker<K, V, E, C> {

  @Override
  public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    // One context serves the whole walk, so every visit sees what earlier visits stored in it.
    final C context = visitor.createContext(tree);
    traverseRecursively(tree.getRoot(), tree, visitor, context);
  }

  protected boolean traverseRecursively(
      K node, ITree<K, V, E> tree, ITreeVisitor<K, C> visitor, C context) {
    if (!visitor.visit(node, context)) {
      return false;
    }
    for (K child : tree.getChildren(node)) {
      // A false from any descendant is passed straight up, so no later sibling is visited. The
      // recursion goes as deep as the tree.
      if (!traverseRecursively(child, tree, visitor, context)) {
        return false;
      }
    }
    return true;
  }
}
