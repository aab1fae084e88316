package com.ixdaro.tech.core.internal.graph;

/**
 * Visitor of the nodes of a {@link IDirectedGraph}.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 */
@FunctionalInterface
public interface IDirectedGraphVisitor<K, V> {

  /** The direction in which the edges are followed during a visit. */
  enum VisitDirection {
    /** A node is visited after the nodes that have an edge to it. */
    DIRECT,
    /** A node is visited after the nodes it has an edge to. */
    INDIRECT
  }

  /**
   * Visits a node.
   *
   * @param key the key of the node
   * @param value the value of the node
   */
  void visit(K key, V value);
}
