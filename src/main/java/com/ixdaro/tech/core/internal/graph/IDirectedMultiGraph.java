package com.ixdaro.tech.core.internal.graph;

import java.util.Collection;

/**
 * A directed graph with any number of edges from a node to another: the edge between two nodes of
 * the underlying graph is the collection of their single edges.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the single edges
 */
public interface IDirectedMultiGraph<K, V, E> extends IDirectedGraph<K, V, Collection<E>> {

  /** Adds a single edge from a node to another. */
  void addEdge(K from, K to, E edge);

  /** Gets all the single edges of the graph. */
  Collection<E> getSingleEdges();
}
