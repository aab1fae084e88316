package com.ixdaro.tech.core.internal.collections;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * {@code OrderStatisticsTree} is an AVL tree where every node stores the size of its subtree. This
 * size-augmentation is what gives us "order statistics": {@link #select(int)} walks {@code
 * O(log n)} nodes to return the element at a given rank.
 */
@RequiredArgsConstructor
public final class OrderStatisticsTree<ElementT> {
  /** The ordering of the elements (also drives equality). */
  private final Comparator<? super ElementT> comparator;

  /**
   * Null when the tree is empty; size() then returns 0.
   */
  private @Nullable Node<ElementT> root;

  /** Returns the number of elements in the tree. */
  public int size() {
    return sizeOf(root);
  }

  /**
   * Gets the element of the given rank (0-based) in ascending order.
   *
   * <p>Walks {@code O(log n)} nodes: at each node, compares the rank to the size of its left
   * subtree to decide in which direction (or if it's the answer) to go.
   *
   * @throws IndexOutOfBoundsException if {@code rank} is out of {@code [0, size)}
   */
  public ElementT select(int rank) {
    // Checked up front, so the loop below can assume every child it follows exists.
    if (rank < 0 || rank >= sizeOf(root)) {
      throw new IndexOutOfBoundsException("Rank " + rank + " out of [0, " + sizeOf(root) + ").");
    }
    var node = requireNonNull(root);
    int remaining = rank;
    while (true) {
      int leftSize = sizeOf(node.left);
      if (remaining < leftSize) {
        node = requireNonNull(node.left);
      } else if (remaining == leftSize) {
        return node.element;
      } else {
        // Skips the left subtree and this node. Example: rank 5 with left size 3 goes right with
        // remaining 1.
        remaining -= leftSize + 1;
        node = requireNonNull(node.right);
      }
    }
  }

  /**
   * Adds an element, or replaces the current one if it already exists (in the sense of {@link
   * #comparator}).
   */
  public void add(ElementT element) {
    root = insert(root, element);
  }

  /** Removes an element. Returns {@code true} if it was present. */
  public boolean remove(ElementT element) {
    int sizeBefore = sizeOf(root);
    root = delete(root, element);
    // Size shrinks by exactly one only when a node matching under the comparator was found.
    return sizeOf(root) < sizeBefore;
  }

  /**
   * Replaces the content of this tree with the given collection, rebuilding the tree perfectly
   * balanced from a sorted list. {@code O(n log n)} for the sort plus {@code O(n)} to build.
   */
  public void rebuildFrom(Collection<? extends ElementT> elements) {
    // The copy leaves the caller's collection unsorted; comparator-equal elements are not merged,
    // so they stay as separate nodes.
    var sorted = new ArrayList<ElementT>(elements);
    sorted.sort(comparator);
    // An empty collection gives hi = -1, so the root becomes null.
    root = buildBalanced(sorted, 0, sorted.size() - 1);
  }

  /**
   * Collects the elements at ranks {@code [from, to)} (clamped) in ascending order, in a single
   * in-order traversal that skips the subtrees outside the range, unlike {@link #select(int)} which
   * would do {@code O(log n)} per element.
   */
  public List<ElementT> window(int from, int to) {
    int clampedFrom = Math.max(0, from);
    // The clamps make out-of-range or inverted bounds return an empty list instead of throwing.
    int clampedTo = Math.min(to, sizeOf(root));
    var window = new ArrayList<ElementT>(Math.max(0, clampedTo - clampedFrom));
    collect(root, clampedFrom, clampedTo, 0, window);
    return window;
  }

  /**
   * Builds a perfectly balanced tree of the {@code sortedElements} from {@code lo} to {@code hi}
   * (both included): the root is the middle element.
   */
  private static <ElementT> @Nullable Node<ElementT> buildBalanced(
      List<? extends ElementT> sortedElements, int lo, int hi) {
    if (lo > hi) return null;
    // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows. Example: lo 0,
    // hi 4 gives mid 2.
    int mid = (lo + hi) >>> 1;
    var node = new Node<>(sortedElements.get(mid));
    node.left = buildBalanced(sortedElements, lo, mid - 1);
    node.right = buildBalanced(sortedElements, mid + 1, hi);
    // Must run after both children are set so height and size include them.
    refresh(node);
    return node;
  }

  private Node<ElementT> insert(@Nullable Node<ElementT> node, ElementT element) {
    if (node == null) return new Node<>(element);
    int comparison = comparator.compare(element, node.element);
    if (comparison < 0) {
      node.left = insert(node.left, element);
    } else if (comparison > 0) {
      node.right = insert(node.right, element);
    } else {
      // same position in the ordering: replace the value
      node.element = element;
      // No structure change, so no rebalance or size update is needed.
      return node;
    }
    return rebalance(node);
  }

  private @Nullable Node<ElementT> delete(@Nullable Node<ElementT> node, ElementT element) {
    if (node == null) return null;
    int comparison = comparator.compare(element, node.element);
    if (comparison < 0) {
      node.left = delete(node.left, element);
    } else if (comparison > 0) {
      node.right = delete(node.right, element);
    } else {
      // found the node to remove
      if (node.left == null) return node.right;
      if (node.right == null) return node.left;
      // two children: replace the value with the in-order successor
      var successor = node.right;
      while (successor.left != null) successor = successor.left;
      node.element = successor.element;
      // Deletes the successor from the right subtree by its value, now also held here, so the set
      // keeps one copy.
      node.right = delete(node.right, successor.element);
    }
    return rebalance(node);
  }

  /**
   * In-order traversal limited to ranks {@code [from, to)}, with {@code base} = rank of the first
   * element of the subtree rooted at {@code node}.
   */
  private void collect(
      @Nullable Node<ElementT> node, int from, int to, int base, List<ElementT> window) {
    if (node == null || from >= to) return;
    int rank = base + sizeOf(node.left);
    // Descends left only if ranks below this node are wanted; base stays the left subtree's first
    // rank.
    if (from < rank) collect(node.left, from, to, base, window);
    if (rank >= from && rank < to) window.add(node.element);
    // The right subtree's first rank is rank + 1.
    if (to > rank + 1) collect(node.right, from, to, rank + 1, window);
  }

  private Node<ElementT> rebalance(Node<ElementT> node) {
    // Must run first because the balance below reads this node's refreshed height.
    refresh(node);
    int balance = heightOf(node.left) - heightOf(node.right);
    if (balance > 1) {
      // left-heavy
      var left = requireNonNull(node.left);
      // A left-right case needs the extra left rotation before the right rotation.
      if (heightOf(left.left) < heightOf(left.right)) {
        node.left = rotateLeft(left);
      }
      return rotateRight(node);
    } else if (balance < -1) {
      // right-heavy
      var right = requireNonNull(node.right);
      // A right-left case needs the extra right rotation before the left rotation.
      if (heightOf(right.right) < heightOf(right.left)) {
        node.right = rotateRight(right);
      }
      return rotateLeft(node);
    }
    return node;
  }

  private static <ElementT> Node<ElementT> rotateRight(Node<ElementT> node) {
    var pivot = requireNonNull(node.left);
    node.left = pivot.right;
    pivot.right = node;
    // node becomes pivot's child, so it must be refreshed before pivot.
    refresh(node);
    refresh(pivot);
    return pivot;
  }

  private static <ElementT> Node<ElementT> rotateLeft(Node<ElementT> node) {
    var pivot = requireNonNull(node.right);
    node.right = pivot.left;
    pivot.left = node;
    // node becomes pivot's child, so it must be refreshed before pivot.
    refresh(node);
    refresh(pivot);
    return pivot;
  }

  private static void refresh(Node<?> node) {
    // Relies on the children already being up to date; a leaf gets height 1 and size 1.
    node.height = 1 + Math.max(heightOf(node.left), heightOf(node.right));
    node.size = 1 + sizeOf(node.left) + sizeOf(node.right);
  }

  private static int sizeOf(@Nullable Node<?> node) {
    return node == null ? 0 : node.size;
  }

  private static int heightOf(@Nullable Node<?> node) {
    return node == null ? 0 : node.height;
  }

  private static final class Node<ElementT> {
    private ElementT element;
    private @Nullable Node<ElementT> left;
    private @Nullable Node<ElementT> right;
    /** Height of the subtree rooted at this node (leaf = 1, {@code null} = 0). */
    private int height = 1;
    /** Size of the subtree rooted at this node: the "order statistic" that makes {@code select} efficient. */
    private int size = 1;

    private Node(ElementT element) {
      this.element = element;
    }
  }
}
