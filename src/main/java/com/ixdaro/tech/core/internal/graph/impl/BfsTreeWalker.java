package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Breadth first walk of a tree, from the root, each node visited when it is encountered. The walk
 * stops as soon as a visit returns {@code false}.
 */
public class BfsTreeWalker<K, V, E, C> implements ITreeWalker<K, V, E, C> {

  @Override
  public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    // One context serves the whole walk.
    final C context = visitor.createContext(tree);
    final Queue<K> queue = new LinkedList<>();
    queue.offer(tree.getRoot());
    while (!queue.isEmpty()) {
      final K node = queue.poll();
      if (!visitor.visit(node, context)) {
        return;
      }
      // Children are queued only after their parent's visit succeeds; no visited set is kept.
      queue.addAll(tree.getChildren(node));
    }
  }
}
