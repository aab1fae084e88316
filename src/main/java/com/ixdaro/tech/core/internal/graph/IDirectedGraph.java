package com.ixdaro.tech.core.internal.graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A directed graph: nodes identified by keys and holding values, and at most one edge from a node
 * to another.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edges
 */
public interface IDirectedGraph<K, V, E> {

  /**
   * Sets the edge from a node to another; both nodes must exist.
   *
   * @return the previous edge between these nodes, or {@code null}
   */
  E setEdge(K from, K to, E edge);

  /** Removes the edge from a node to another, if any. */
  void removeEdge(K from, K to);

  /**
   * Sets the value of a node, creating the node if needed.
   *
   * @return the previous value of the node, or {@code null}
   */
  V setNode(K key, V value);

  /** Tells whether there is an edge from a node to another. */
  boolean hasEdge(K from, K to);

  /** Gets the edge from a node to another, or {@code null}. */
  E getEdge(K from, K to);

  /** Gets the edges leaving a node, by the key of the node they reach. */
  Map<K, E> getEdgesFrom(K from);

  /** Gets the edges reaching a node, by the key of the node they leave. */
  Map<K, E> getEdgesTo(K to);

  /** Gets all the edges of the graph. */
  Collection<E> getEdges();

  /** Gets the node reached from a node by an edge, or {@code null}. */
  K getTo(K from, E edge);

  /** Gives a node a new key, keeping its value and edges. */
  void moveKey(K existingKey, K newKey);

  /** Gets the given nodes and all the nodes from which they can be reached. */
  Set<K> getReachers(Set<K> included);

  /** Gets all the nodes that can be reached from the given nodes. */
  Set<K> getReached(Set<K> included);

  /** Removes all the nodes and edges. */
  void clear();

  /** Tells whether the graph has a node with this key. */
  boolean containsNodeWithKey(K key);

  /** Gets the keys of all the nodes. */
  Set<K> getNodeKeys();

  /** Gets the values of all the nodes. */
  Collection<V> getNodeValues();

  /** Gets all the nodes, as key-value entries. */
  Set<Map.Entry<K, V>> getNodes();

  /** Gets the number of nodes. */
  int size();

  /** Tells whether the graph has no node. */
  boolean isEmpty();

  /** Gets the value of a node, or {@code null}. */
  V getNode(K key);

  /**
   * Removes a node and its edges.
   *
   * @return the value of the removed node, or {@code null}
   */
  V removeNode(K key);

  /** Creates a graph with the same nodes and only the edges that pass the filter. */
  IDirectedGraph<K, V, E> filterEdges(Predicate<E> filter);

  /** Tells whether the graph has no cycle. */
  boolean isAcyclic();
}
