package com.ixdaro.tech.core.internal.graph;

import java.util.Collection;

/**
 * A tree: a directed graph with a root, in which every other node has a single parent, linked to
 * it by an edge from the parent.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edges
 */
public interface ITree<K, V, E> extends IDirectedGraph<K, V, E> {

  /** Gets the key of the root. */
  K getRoot();

  /** Gets the keys of the children of a node. */
  Collection<K> getChildren(K node);

  /** Gets the key of the parent of a node, {@code null} for the root. */
  K getParent(K node);

  /** Adds a node as a child of another. */
  void addChild(K parent, K node, V value, E edge);

  /** Replaces the subtree below a node by the given tree, whose root takes the node's place. */
  void replaceSubtree(K node, ITree<K, V, E> subtree);
}
