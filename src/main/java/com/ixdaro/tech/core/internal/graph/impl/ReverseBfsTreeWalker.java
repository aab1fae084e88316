package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

/** Traverses a tree with a breadth first search algorithm. */
public class ReverseBfsTreeWalker<K, V, E, C> implements ITreeWalker<K, V, E, C> {

  /**
   * Traverses the tree with a breadth first search algorithm. The traversal stops as soon as any
   * invocation of visit on visitor returns false.
   *
   * @param tree The tree traversed
   * @param visitor Consumes the tree nodes' keys during the traversal
   */
  @Override
  public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    final C context = visitor.createContext(tree);

    // Nodes are pushed in breadth-first order and then popped, so the deepest level is visited
    // first and the root last. For example, root A with children B and C is visited as C, B, A.
    final Queue<K> queue = new LinkedList<>();
    final Deque<K> stack = new ArrayDeque<>();
    queue.offer(tree.getRoot());
    while (!queue.isEmpty()) {
      final K e = queue.poll();
      stack.push(e);
      queue.addAll(tree.getChildren(e));
    }

    // The whole tree is enqueued before the first visit, so stopping early only skips visits, not
    // the collection work.
    while (!stack.isEmpty()) {
      final K e = stack.pop();
      if (!visitor.visit(e, context)) {
        return;
      }
    }
  }
}
