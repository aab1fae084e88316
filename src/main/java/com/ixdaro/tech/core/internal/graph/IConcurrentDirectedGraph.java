package com.ixdaro.tech.core.internal.graph;

/**
 * A {@link IDirectedGraph} that can be read and written by several threads at once.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edges
 */
public interface IConcurrentDirectedGraph<K, V, E> extends IDirectedGraph<K, V, E> {

  /**
   * Creates a node with the given value, unless the node exists.
   *
   * @return the value of the existing node, or {@code null} if the node was created
   */
  V putIfAbsent(K key, V value);
}
