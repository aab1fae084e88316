/*
 * Keeps a rooted tree on top of a directed graph by recording each non-root key's parent in a map,
 * so that new non-root nodes enter only through addChild. setNode and setEdge refuse anything that
 * would leave a node without a parent or give it a second one, and removeNode drops a whole
 * subtree. clone, replaceSubtree and copySubTree rebuild structure breadth first through addChild,
 * and print renders an indented text drawing of the tree.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.graph.ITree;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.EqualsAndHashCode;

/** Implementation of a tree as a directed graph. */
@EqualsAndHashCode(callSuper = true)
public class Tree<K, V, E> extends DirectedGraph<K, V, E> implements ITree<K, V, E> {
  /** Serial version ID. */
  private static final long serialVersionUID = 50800L;

  /** The root key of the tree. */
  protected K root;

  /** The parents of children keys. */
  protected Map<K, K> parents;

  /**
   * Constructor.
   *
   * @param rootKey The key of the tree root
   * @param rootValue The value of the tree root
   */
  public Tree(K rootKey, V rootValue) {
    // The root key is stored and the parent map is created before setNode runs, because setNode
    // reads both and would otherwise reject the key as parentless.
    this.root = rootKey;
    this.parents = new HashMap<>();
    this.setNode(rootKey, rootValue);
  }

  @Override
  public K getRoot() {
    return this.root;
  }

  @Override
  public Collection<K> getChildren(K node) {
    // Children are the keys of the outgoing edge map, so a node's children are exactly the targets
    // it has edges to.
    return this.getEdgesFrom(node).keySet();
  }

  @Override
  public K getParent(K node) {
    // Returns null for the root and for keys not in the tree, since neither has a parent entry.
    return this.parents.get(node);
  }

  public Map<K, K> getParents() {
    return Collections.unmodifiableMap(parents);
  }

  @Override
  public V setNode(K key, V value) {
    // A key is accepted only if it is the root or already has a parent entry; when the root is
    // null, as after clear or after removing the root, the key set here becomes the new root.
    if (key == this.root || key.equals(this.root) || this.parents.containsKey(key)) {
      return super.setNode(key, value);
    } else if (this.root == null) {
      this.root = key;
      return super.setNode(key, value);
    } else {
      throw new UnsupportedOperationException("Cannot add a node with no parent in a tree.");
    }
  }

  @Override
  public void addChild(K parent, K node, V value, E edge) {
    // A key that already has another parent is detached from it first, so it keeps a single parent.
    final K previousParent = this.parents.get(node);
    if (previousParent != null && !previousParent.equals(parent)) {
      this.removeEdge(previousParent, node);
    }
    // The parent entry must exist before setNode, which otherwise rejects the key; the edge goes
    // through the superclass because this class's setEdge refuses new edges.
    this.parents.put(node, parent);
    this.setNode(node, value);
    super.setEdge(parent, node, edge);
  }

  @Override
  public E setEdge(K from, K to, E edge) {
    final E previous = this.getEdge(from, to);

    // The edge does not exist, adding is not supported in a tree
    if (previous == null) {
      // Clearing an edge that does not exist changes nothing and returns null.
      if (edge == null) {
        return null;
      }

      throw new UnsupportedOperationException(
          "Cannot add edge in a tree, a node can have only one parent.");
    }

    // Setting an existing edge to null detaches the child, and removeNode takes the whole subtree
    // below it as well.
    if (edge == null) {
      this.removeNode(to);
      return previous;
    }

    // The edge already exists, modifying it is fine for it will not create two
    // parents for one node
    return super.setEdge(from, to, edge);
  }

  @Override
  public V removeNode(K key) {
    final V result = this.getNode(key);

    // Every key reachable from the given key is removed together with its parent entry, so
    // deleting a node prunes its whole subtree; deleting the root sets it to null.
    final Set<K> reached = this.getReached(Collections.singleton(key));

    for (K desc : reached) {
      super.removeNode(desc);
      this.parents.remove(desc);
    }

    super.removeNode(key);

    if (key == this.root || key.equals(this.root)) {
      this.root = null;
    }

    return result;
  }

  @Override
  public void clear() {
    super.clear();
    this.parents.clear();
    this.root = null;
  }

  @Override
  public Tree<K, V, E> clone() {
    // The copy starts from the root and its value, then adds children level by level with the same
    // values and edges, so each parent exists before its children are attached.
    final Tree<K, V, E> result = this.newInstance();

    final Queue<K> queue = new LinkedList<>();
    queue.offer(this.root);

    while (!queue.isEmpty()) {
      final K parent = queue.poll();
      for (K child : this.getChildren(parent)) {
        queue.offer(child);
        result.addChild(parent, child, this.getNode(child), this.getEdge(parent, child));
      }
    }

    return result;
  }

  protected Tree<K, V, E> newInstance() {
    return new Tree<K, V, E>(this.root, this.getNode(this.root));
  }

  /** Print a representation of the tree. */
  public void print() {
    System.out.println(this.getStringRepresentation());
  }

  /**
   * For root A with children B and C, the output is "└── A:a", then "    ├── B:b" and "    └──
   * C:c"; the prefix grows by four spaces under a tail and by "│   " otherwise.
   */
  protected void print(StringBuilder sb, String prefix, boolean isTail, K parent) {
    sb.append(prefix)
        .append(isTail ? "└── " : "├── ")
        .append(parent)
        .append(":")
        .append(this.getNode(parent))
        .append(System.lineSeparator());

    final Collection<K> children = this.getChildren(parent);
    int i = 0;
    K tail = null;
    for (K child : children) {
      // Every child but the last is printed at once; the last is held as tail so it is drawn with
      // the closing corner.
      if (i < children.size() - 1) {
        this.print(sb, prefix + (isTail ? "    " : "│   "), false, child);
      } else {
        tail = child;
      }

      i++;
    }

    if (tail != null) {
      this.print(sb, prefix + (isTail ? "    " : "│   "), true, tail);
    }
  }

  /**
   * @return a String representation of the tree.
   */
  public String getStringRepresentation() {
    final StringBuilder sb = new StringBuilder();
    this.print(sb, "", true, this.getRoot());
    return sb.toString();
  }

  @Override
  public void replaceSubtree(K node, ITree<K, V, E> subtree) {
    if (!this.containsNodeWithKey(node)) {
      throw new IxdaRoRuntimeException("The node " + node + " is not in subtree.");
    }

    final K subTreeRoot = subtree.getRoot();
    // After clear the root is null, so setNode makes node the new root, carrying the subtree
    // root's value.
    if (node == this.root || node.equals(this.root)) {
      // There is no parent if the subtree is modified and replaced is the root
      // of the tree
      this.clear();
      this.setNode(node, subtree.getNode(subTreeRoot));
      this.copySubTree(node, subtree, subTreeRoot);
    } else {
      // The parent and its edge are saved before removeNode deletes the old subtree, then node is
      // re-attached under the same parent with the subtree root's value.
      final K parent = this.getParent(node);
      final E edge = this.getEdge(parent, node);

      this.removeNode(node);
      this.addChild(parent, node, subtree.getNode(subTreeRoot), edge);
      this.copySubTree(node, subtree, subTreeRoot);
    }
  }

  protected void copySubTree(K node, ITree<K, V, E> subtree, K subTreeRoot) {
    final Queue<K> queue = new LinkedList<>();
    queue.offer(subTreeRoot);

    while (!queue.isEmpty()) {
      final K e = queue.poll();
      for (K child : subtree.getChildren(e)) {
        queue.offer(child);
        // The subtree root's key is not copied; its children are hung under node instead, while
        // deeper nodes keep their keys from the subtree.
        final K parentNode = e.equals(subTreeRoot) ? node : e;
        this.addChild(parentNode, child, subtree.getNode(child), subtree.getEdge(e, child));
      }
    }
  }

  @Override
  public String toString() {
    return "Tree ["
        + "nodes="
        + this.nodesByClass
        + ", edgesFrom="
        + this.edgesFrom
        + ", edgesTo="
        + this.edgesTo
        + ", root="
        + this.root
        + ", parents="
        + this.parents
        + "]";
  }
}
