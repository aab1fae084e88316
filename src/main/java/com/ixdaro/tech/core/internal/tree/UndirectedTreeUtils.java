package com.ixdaro.tech.core.internal.tree;

import com.ixdaro.tech.core.internal.graph.impl.ITreeVisitor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Walks of the {@link IUndirectedTree undirected trees}.
 *
 * <p>The context of a walk is created by the visitor from the tree. A walk stops as soon as a visit
 * returns {@code false}. The children of a node are read when the walk reaches them, so a visit may
 * replace the node it visits.
 */
public final class UndirectedTreeUtils {

  private UndirectedTreeUtils() {}

  /** Walks a tree depth first, from the root, each node visited before its children. */
  public static <N extends IUndirectedTree.INode<N>, C> void walkDfs(
      final IUndirectedTree<N> tree, final ITreeVisitor<N, C> visitor) {
    // Created once per walk and shared by every visit.
    final C context = visitor.createContext(tree);
    final Deque<N> stack = new ArrayDeque<>();
    stack.push(tree.getRoot());
    while (!stack.isEmpty()) {
      final N node = stack.pop();
      if (!visitor.visit(node, context)) {
        // Stops the whole walk, so nodes still on the stack are never visited.
        return;
      }
      // Read after the visit, so any change the visit made to the children is what gets walked.
      final List<N> children = node.getChildren();
      // Pushed last to first, so the first child is walked first.
      for (int i = children.size() - 1; i >= 0; --i) {
        stack.push(children.get(i));
      }
    }
  }

  /** Walks a tree breadth first, from the root. */
  public static <N extends IUndirectedTree.INode<N>, C> void walkBfs(
      final IUndirectedTree<N> tree, final ITreeVisitor<N, C> visitor) {
    final C context = visitor.createContext(tree);
    final Deque<N> queue = new ArrayDeque<>();
    queue.offer(tree.getRoot());
    while (!queue.isEmpty()) {
      final N node = queue.poll();
      if (!visitor.visit(node, context)) {
        return;
      }
      // Children join the back of the queue, so a whole level is visited before the next one.
      queue.addAll(node.getChildren());
    }
  }

  /** Walks a tree depth first, each node visited after its children. */
  public static <N extends IUndirectedTree.INode<N>, C> void walkPostorderDfs(
      final IUndirectedTree<N> tree, final ITreeVisitor<N, C> visitor) {
    final C context = visitor.createContext(tree);
    // Recursion depth equals the height of the tree, so a very deep tree can overflow the call
    // stack.
    walkPostorderDfs(tree.getRoot(), visitor, context);
  }

  private static <N extends IUndirectedTree.INode<N>, C> boolean walkPostorderDfs(
      final N node, final ITreeVisitor<N, C> visitor, final C context) {
    // The list is copied first, so a visit that replaces a child does not change the list being
    // iterated.
    for (final N child : new ArrayList<>(node.getChildren())) {
      if (!walkPostorderDfs(child, visitor, context)) {
        // A false result from any descendant also stops the visits of its ancestors.
        return false;
      }
    }
    return visitor.visit(node, context);
  }

  /** Walks a whole tree depth first, each node given to the action after its children. */
  public static <N extends IUndirectedTree.INode<N>> void walkPostorderDfs(
      final IUndirectedTree<N> tree, final Consumer<N> action) {
    walkPostorderDfs(
        tree,
        new AUndirectedTreeVisitorWithoutContext<N>() {
          @Override
          protected boolean visit(final N node) {
            action.accept(node);
            // Never stops, so every node reaches the action.
            return true;
          }
        });
  }

  /**
   * Walks a tree from its leaves: the leaves are visited first, and a node is visited once all its
   * children have been.
   */
  public static <N extends IUndirectedTree.INode<N>, C> void walkFromLeaves(
      final IUndirectedTree<N> tree, final ITreeVisitor<N, C> visitor) {
    final C context = visitor.createContext(tree);
    // Leaves are queued left to right, in depth-first order.
    final Deque<N> toVisit = new ArrayDeque<>(getLeaves(tree.getRoot()));
    // Identity sets and maps keep nodes apart even when their equals() says they are the same.
    final Set<N> alreadyQueued = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<N, Integer> visitedChildren = new IdentityHashMap<>();
    while (!toVisit.isEmpty()) {
      final N node = toVisit.poll();
      if (!visitor.visit(node, context)) {
        return;
      }
      final N parent = node.getParent();
      // The root has no parent, so the walk ends once the root is visited.
      if (parent != null) {
        // Counts the visited children of each parent. For example, a parent with 3 children is
        // queued by the visit of its third child.
        final int count = visitedChildren.merge(parent, 1, Integer::sum);
        // The set makes sure a parent is queued at most once.
        if (count == parent.getChildren().size() && alreadyQueued.add(parent)) {
          toVisit.offer(parent);
        }
      }
    }
  }

  /**
   * Iterative, so a deep tree cannot overflow the call stack. A root with no children is its own
   * single leaf.
   */
  private static <N extends IUndirectedTree.INode<N>> List<N> getLeaves(final N root) {
    final List<N> leaves = new ArrayList<>();
    final Deque<N> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      final N node = stack.pop();
      final List<N> children = node.getChildren();
      if (children.isEmpty()) {
        leaves.add(node);
      }
      for (int i = children.size() - 1; i >= 0; --i) {
        stack.push(children.get(i));
      }
    }
    return leaves;
  }

  /**
   * Gets the ascendants of a node: its parent, the parent of its parent, and so on up to the root.
   */
  public static <N extends IUndirectedTree.INode<N>> List<N> getAscendants(final N node) {
    final List<N> ascendants = new ArrayList<>();
    // Nearest first: the parent is at index 0 and the root is last. The list is empty for the
    // root.
    for (N parent = node.getParent(); parent != null; parent = parent.getParent()) {
      ascendants.add(parent);
    }
    return ascendants;
  }

  /** Appends a drawing of a tree, one node a line, each node written by the given function. */
  public static <N extends IUndirectedTree.INode<N>> void print(
      final StringBuilder sb, final IUndirectedTree<N> tree, final Function<N, String> toString) {
    print(sb, "", true, tree.getRoot(), toString);
  }

  private static <N extends IUndirectedTree.INode<N>> void print(
      final StringBuilder sb,
      final String prefix,
      final boolean isTail,
      final N node,
      final Function<N, String> toString) {
    // For example, root A with children B and C gives "└── A", then "    ├── B", then "    └── C".
    sb.append(prefix)
        .append(isTail ? "└── " : "├── ")
        .append(toString.apply(node))
        .append(System.lineSeparator());
    final List<N> children = node.getChildren();
    for (int i = 0; i < children.size(); ++i) {
      // Only the last child gets the tail corner. Nothing continues below a tail, so its prefix
      // gets spaces instead of a bar.
      print(sb, prefix + (isTail ? "    " : "│   "), i == children.size() - 1, children.get(i), toString);
    }
  }

  /** Gets a drawing of a tree, one node a line, each node written by its {@code toString()}. */
  public static <N extends IUndirectedTree.INode<N>> String getStringRepresentation(
      final IUndirectedTree<N> tree) {
    final StringBuilder sb = new StringBuilder();
    // String.valueOf writes "null" for a null node instead of throwing.
    print(sb, tree, String::valueOf);
    return sb.toString();
  }
}
