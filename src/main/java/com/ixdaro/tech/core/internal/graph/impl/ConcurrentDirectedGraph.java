package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IConcurrentDirectedGraph;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * {@link IConcurrentDirectedGraph} backed by concurrent maps: reads never block and see the nodes
 * and edges as they are while they iterate. Neither the edges nor the values can be {@code null}.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edges
 */
public class ConcurrentDirectedGraph<K, V, E> implements IConcurrentDirectedGraph<K, V, E>, Serializable {

  private static final long serialVersionUID = 60_000L;

  /** The node values, by key. */
  protected final ConcurrentMap<K, V> nodes = new ConcurrentHashMap<>();

  /** The edges leaving each node, by the key of the node they reach. */
  protected final ConcurrentMap<K, ConcurrentMap<K, E>> edgesFrom = new ConcurrentHashMap<>();

  /** The edges reaching each node, by the key of the node they leave. */
  protected final ConcurrentMap<K, ConcurrentMap<K, E>> edgesTo = new ConcurrentHashMap<>();

  @Override
  public V putIfAbsent(final K key, final V value) {
    // Only the node is created; edge maps appear on the first setEdge.
    return this.nodes.putIfAbsent(key, value);
  }

  @Override
  public E setEdge(final K from, final K to, final E edge) {
    if (!containsNodeWithKey(from)) {
      throw new IllegalArgumentException("'from' node " + from + " does not exist in the graph");
    }
    if (!containsNodeWithKey(to)) {
      throw new IllegalArgumentException("'to' node " + to + " does not exist in the graph");
    }
    // Each edge is stored in both maps so that both getEdgesFrom and getEdgesTo see it. The two
    // puts are separate, so a concurrent reader may see the edge in one map only.
    // ConcurrentHashMap rejects a null edge with NullPointerException.
    final E previous = this.edgesFrom.computeIfAbsent(from, k -> new ConcurrentHashMap<>()).put(to, edge);
    this.edgesTo.computeIfAbsent(to, k -> new ConcurrentHashMap<>()).put(from, edge);
    return previous;
  }

  @Override
  public void removeEdge(final K from, final K to) {
    // Emptied inner maps are left in place.
    final Map<K, E> edgesFromNode = this.edgesFrom.get(from);
    if (edgesFromNode != null) {
      edgesFromNode.remove(to);
    }
    final Map<K, E> edgesToNode = this.edgesTo.get(to);
    if (edgesToNode != null) {
      edgesToNode.remove(from);
    }
  }

  @Override
  public V setNode(final K key, final V value) {
    return this.nodes.put(key, value);
  }

  @Override
  public boolean hasEdge(final K from, final K to) {
    // Relies on stored edges never being null.
    return getEdge(from, to) != null;
  }

  @Override
  public E getEdge(final K from, final K to) {
    return getEdgesFrom(from).get(to);
  }

  @Override
  public Map<K, E> getEdgesFrom(final K from) {
    final Map<K, E> edges = this.edgesFrom.get(from);
    // Read-only but live: later edge changes show through the returned map.
    return edges == null ? Collections.emptyMap() : Collections.unmodifiableMap(edges);
  }

  @Override
  public Map<K, E> getEdgesTo(final K to) {
    final Map<K, E> edges = this.edgesTo.get(to);
    return edges == null ? Collections.emptyMap() : Collections.unmodifiableMap(edges);
  }

  @Override
  public Collection<E> getEdges() {
    // Reads edgesFrom only, so each edge is listed once.
    return this.edgesFrom.values().stream()
        .flatMap(e -> e.values().stream())
        .collect(Collectors.toList());
  }

  @Override
  public K getTo(final K from, final E edge) {
    // If the same edge value leads to several nodes, any one of them may be returned.
    return getEdgesFrom(from).entrySet().stream()
        .filter(e -> edge.equals(e.getValue()))
        .map(Entry::getKey)
        .findAny()
        .orElse(null);
  }

  @Override
  public synchronized void moveKey(final K existingKey, final K newKey) {
    if (!containsNodeWithKey(existingKey)) {
      throw new IllegalArgumentException(
          "Cannot move an inexisting key (attempted to move " + existingKey + " to " + newKey + ").");
    }
    if (containsNodeWithKey(newKey)) {
      throw new IllegalArgumentException(
          "Cannot move to an already existing key (attempted to move " + existingKey + " to " + newKey + ").");
    }
    // The node is copied first so setEdge finds newKey, and existingKey is removed last so its
    // edges can still be read while they are copied.
    setNode(newKey, getNode(existingKey));
    getEdgesFrom(existingKey).forEach((to, edge) -> setEdge(newKey, to, edge));
    getEdgesTo(existingKey).forEach((from, edge) -> setEdge(from, newKey, edge));
    removeNode(existingKey);
  }

  @Override
  public Set<K> getReachers(final Set<K> included) {
    // The given nodes are always in the result. getReached, by contrast, includes a start node
    // only when another given node or a cycle reaches it.
    final Set<K> result = new HashSet<>(included);
    for (final K key : included) {
      addReachers(key, result);
    }
    return result;
  }

  private void addReachers(final K to, final Set<K> alreadyReached) {
    for (final K from : getEdgesTo(to).keySet()) {
      // A false from add stops at nodes already seen, so cycles end the recursion. Its depth grows
      // with path length.
      if (alreadyReached.add(from)) {
        addReachers(from, alreadyReached);
      }
    }
  }

  @Override
  public Set<K> getReached(final Set<K> included) {
    final Set<K> result = new HashSet<>();
    for (final K key : included) {
      addReached(key, result);
    }
    return result;
  }

  private void addReached(final K from, final Set<K> alreadyReached) {
    for (final K to : getEdgesFrom(from).keySet()) {
      if (alreadyReached.add(to)) {
        addReached(to, alreadyReached);
      }
    }
  }

  @Override
  public void clear() {
    this.nodes.clear();
    this.edgesFrom.clear();
    this.edgesTo.clear();
  }

  @Override
  public boolean containsNodeWithKey(final K key) {
    return this.nodes.containsKey(key);
  }

  @Override
  public Set<K> getNodeKeys() {
    return Collections.unmodifiableSet(this.nodes.keySet());
  }

  @Override
  public Collection<V> getNodeValues() {
    return Collections.unmodifiableCollection(this.nodes.values());
  }

  @Override
  public Set<Entry<K, V>> getNodes() {
    return Collections.unmodifiableSet(this.nodes.entrySet());
  }

  @Override
  public int size() {
    return this.nodes.size();
  }

  @Override
  public boolean isEmpty() {
    return this.nodes.isEmpty();
  }

  @Override
  public V getNode(final K key) {
    return this.nodes.get(key);
  }

  @Override
  public V removeNode(final K key) {
    // The inner maps are detached first, then each edge is cleared from the opposite side.
    final Map<K, E> from = this.edgesFrom.remove(key);
    if (from != null) {
      from.keySet().forEach(to -> removeEdge(key, to));
    }
    final Map<K, E> to = this.edgesTo.remove(key);
    if (to != null) {
      to.keySet().forEach(f -> removeEdge(f, key));
    }
    return this.nodes.remove(key);
  }

  @Override
  public ConcurrentDirectedGraph<K, V, E> filterEdges(final Predicate<E> filter) {
    final ConcurrentDirectedGraph<K, V, E> result = new ConcurrentDirectedGraph<>();
    // Node values are shared with the new graph, not copied. Nodes are added before edges so
    // setEdge finds them.
    result.nodes.putAll(this.nodes);
    this.edgesFrom.forEach(
        (from, edges) -> edges.forEach(
            (to, edge) -> {
              if (filter.test(edge)) {
                result.setEdge(from, to, edge);
              }
            }));
    return result;
  }

  @Override
  public boolean isAcyclic() {
    // done holds fully explored nodes, so each node is searched once over all starts.
    final Set<K> done = new HashSet<>();
    for (final K node : this.nodes.keySet()) {
      if (hasCycle(node, new HashSet<>(), done)) {
        return false;
      }
    }
    return true;
  }

  private boolean hasCycle(final K node, final Set<K> path, final Set<K> done) {
    if (done.contains(node)) {
      return false;
    }
    // Meeting a node already on the current path is a cycle; a self-loop counts.
    if (!path.add(node)) {
      return true;
    }
    for (final K to : getEdgesFrom(node).keySet()) {
      if (hasCycle(to, path, done)) {
        return true;
      }
    }
    // Leaving the path on return lets another branch reach this node without a false cycle.
    path.remove(node);
    done.add(node);
    return false;
  }
}
