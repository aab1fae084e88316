/*
 * Wraps another multigraph as a read-only view: queries are forwarded to the delegate, and
 * collection, set and map results are mostly returned inside Collections unmodifiable wrappers,
 * which throw on any attempt to change them. Each mutating method throws
 * UnsupportedOperationException without calling the delegate. The view holds no data of its own,
 * so its answers always reflect the delegate's current state.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class UnmodifiableDirectedMultiGraph<K extends Serializable, V extends Serializable, E extends Serializable>
    implements IDirectedMultiGraph<K, V, E>, Serializable {
  /** Serial version ID. */
  private static final long serialVersionUID = 60106L;

  /**
   * The only state of the view; size, contents, emptiness and acyclicity all come from this graph.
   */
  private final IDirectedMultiGraph<K, V, E> delegate;

  public UnmodifiableDirectedMultiGraph(IDirectedMultiGraph<K, V, E> delegate) {
    super();
    this.delegate = delegate;
  }

  @Override
  public Collection<E> getSingleEdges() {
    return Collections.unmodifiableCollection(delegate.getSingleEdges());
  }

  @Override
  public Collection<E> getEdge(K from, K to) {
    final Collection<E> edge = delegate.getEdge(from, to);
    // Collections.unmodifiableCollection throws on a null argument, so a missing edge is passed
    // back as null instead of being wrapped.
    if (edge == null) {
      return null;
    }

    return Collections.unmodifiableCollection(edge);
  }

  @Override
  public Collection<Collection<E>> getEdges() {
    return Collections.unmodifiableCollection(delegate.getEdges());
  }

  @SuppressWarnings("unchecked")
  @Override
  public K getTo(K from, Collection<E> edge) {
    // The edge collection supplied by the caller is handed to the delegate unchanged.
    return delegate.getTo(from, edge);
  }

  @Override
  public Map<K, Collection<E>> getEdgesFrom(K from) {
    return Collections.unmodifiableMap(delegate.getEdgesFrom(from));
  }

  @Override
  public Map<K, Collection<E>> getEdgesTo(K to) {
    return Collections.unmodifiableMap(delegate.getEdgesTo(to));
  }

  @Override
  public Set<K> getReachers(Set<K> included) {
    return Collections.unmodifiableSet(delegate.getReachers(included));
  }

  @Override
  public Set<K> getReached(Set<K> included) {
    return Collections.unmodifiableSet(delegate.getReached(included));
  }

  @Override
  public boolean hasEdge(K from, K to) {
    return delegate.hasEdge(from, to);
  }

  @SuppressWarnings("unchecked")
  @Override
  public V getNode(K key) {
    return delegate.getNode(key);
  }

  @Override
  public boolean equals(Object o) {
    // The view equals whatever its delegate equals and shares its hash code, so views of equal
    // graphs compare equal.
    return delegate.equals(o);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public Set<K> getNodeKeys() {
    return Collections.unmodifiableSet(delegate.getNodeKeys());
  }

  @Override
  public Collection<V> getNodeValues() {
    return Collections.unmodifiableCollection(delegate.getNodeValues());
  }

  @Override
  public Set<Map.Entry<K, V>> getNodes() {
    return Collections.unmodifiableSet(delegate.getNodes());
  }

  @Override
  public boolean containsNodeWithKey(K key) {
    return delegate.containsNodeWithKey(key);
  }

  @Override
  public void clear() {
    // This and every following mutator throw UnsupportedOperationException and leave the delegate
    // untouched.
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public boolean isEmpty() {
    return delegate.isEmpty();
  }

  @Override
  public IDirectedGraph<K, V, Collection<E>> filterEdges(Predicate<Collection<E>> filter) {
    return delegate.filterEdges(filter);
  }

  @Override
  public boolean isAcyclic() {
    return delegate.isAcyclic();
  }

  @Override
  public Collection<E> setEdge(K from, K to, Collection<E> edge) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeEdge(K from, K to) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void moveKey(K from, K to) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V setNode(K key, V value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V removeNode(K key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addEdge(K from, K to, E edge) {
    throw new UnsupportedOperationException();
  }
}
