package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Utility methods on {@link com.ixdaro.tech.core.internal.graph.ITree} objects. */
public final class TreeUtils {

  /** Constructor. */
  private TreeUtils() {
    // Private constructor of utility class.
  }

  /**
   * Traverses a tree with a breadth first search algorithm, treating items as they are encountered.
   * The traversal is interrupted if any invocation of visit on the visitor returns false.
   *
   * @param tree The tree traversed
   * @param visitor Consumes the tree nodes' keys during the traversal
   */
  public static <K, V, E, C> void walkBfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    new BfsTreeWalker<K, V, E, C>().walk(tree, visitor);
  }

  /**
   * Traverses a tree with a breadth first search algorithm, treating items in reverse order as they
   * have been encountered during traversal. The traversal is interrupted if any invocation of visit
   * on the visitor returns false.
   *
   * @param tree The tree traversed
   * @param visitor Consumes the tree nodes' keys during the traversal
   */
  public static <K, V, E, C> void walkReverseBfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    new ReverseBfsTreeWalker<K, V, E, C>().walk(tree, visitor);
  }

  /**
   * Traverses a tree with a depth first search algorithm, treating items as they are encountered.
   * The traversal is interrupted if any invocation of visit on the visitor returns false.
   *
   * @param tree The tree traversed
   * @param visitor Consumes the tree nodes' keys during the traversal
   */
  public static <K, V, E, C> void walkDfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    new DfsTreeWalker<K, V, E, C>().walk(tree, visitor);
  }

  /**
   * Traverses a tree with a postorder depth first search algorithm (children are visited before
   * parent). The traversal is interrupted if any invocation of visit on the visitor returns false.
   *
   * @param tree The tree traversed
   * @param visitor Consumes the tree nodes' keys during the traversal
   */
  public static <K, V, E, C> void walkPostorderDfs(
      ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    new PostorderDfsTreeWalker<K, V, E, C>().walk(tree, visitor);
  }

  /**
   * Traverses a tree from the leaves to the root. The traversal is interrupted if any invocation of
   * visit on the visitor returns false.
   *
   * @param tree The tree traversed
   * @param visitor Consumes the tree nodes' keys during the traversal
   */
  public static <K, V, E, C> void walkFromLeaves(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
    final C context = visitor.createContext(tree);
    // Starts from every leaf. A parent is queued only once all its children have been visited, so
    // each node comes after its whole subtree.
    final Deque<K> toVisit = new ArrayDeque<>(getLeaves(tree));
    final Set<K> alreadyVisited = new HashSet<>();
    final Map<K, AtomicInteger> countVisitByChildren = new HashMap<>();

    for (K n = toVisit.poll(); n != null; n = toVisit.poll()) {
      if (!visitor.visit(n, context)) {
        break;
      }

      final K parent = tree.getParent(n);
      // Counts are also kept for the root's null parent. The parent != null test keeps that count
      // from queuing anything.
      final int count =
          countVisitByChildren.computeIfAbsent(parent, o -> new AtomicInteger(0)).incrementAndGet();
      if (parent != null
          && count == tree.getChildren(parent).size()
          && alreadyVisited.add(parent)) {
        toVisit.offer(parent);
      }
    }
  }

  private static <K, V, E> List<K> getLeaves(ITree<K, V, E> tree) {
    final List<K> leaves = new ArrayList<>();
    walkDfs(
        tree,
        new ITreeVisitor<K, Void>() {
          @Override
          public boolean visit(K node, Void context) {
            final Collection<K> children = tree.getChildren(node);
            // A null children collection is treated as a leaf, just like an empty one.
            if (children == null || children.isEmpty()) {
              leaves.add(node);
            }

            return true;
          }

          @Override
          public Void createContext(Object... args) {
            return null;
          }
        });

    return leaves;
  }
}
