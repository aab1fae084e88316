/*
 * Stores a directed graph with node values indexed by key and at most one edge value per ordered
 * pair of nodes. Nodes sit in per-class maps keyed by the key's runtime class. Every edge is
 * recorded twice, in edgesFrom under its source and in edgesTo under its target, so setEdge,
 * removeEdge, moveKey and removeNode each update both indexes together. Nodes must be added with
 * setNode before setEdge can link them; the reachability and cycle searches walk these maps
 * recursively.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * Basic directed graph implementation, where each couple of nodes can have a unique edge with type E.
 */
@EqualsAndHashCode
public class DirectedGraph<K, V, E> implements IDirectedGraph<K, V, E>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys of different classes never collide: Integer 1 and Long 1 are two separate nodes.
	 */
	protected final Map<Class<?>, Map<K, V>> nodesByClass = new HashMap<>();
	/**
	 * edgesFrom.get(a).get(b) and edgesTo.get(b).get(a) hold the same edge; the assert in setEdge
	 * checks that both maps had the same previous value.
	 */
	protected final Map<K, Map<K, E>> edgesFrom = new HashMap<>();
	protected final Map<K, Map<K, E>> edgesTo = new HashMap<>();

	@Override
	public E setEdge(K from, K to, E edge) {

		if (!containsNodeWithKey(from)) {
			throw new IllegalArgumentException("'from' node " + from + " does not exist in the graph");
		}
		if (!containsNodeWithKey(to)) {
			throw new IllegalArgumentException("'to' node " + to + " does not exist in the graph");
		}

		// Returns the edge this one replaced, or null for a new pair.
		final E previous = edgesFrom.computeIfAbsent(from, k -> new HashMap<>()).put(to, edge);
		final E otherPrevious = edgesTo.computeIfAbsent(to, k -> new HashMap<>()).put(from, edge);

		assert previous == otherPrevious : from;

		return previous;
	}

	@Override
	public void removeEdge(K from, K to) {
		remove(edgesFrom, from, to);
		remove(edgesTo, to, from);
	}

	@Override
	public V setNode(K key, V value) {
		// A null key throws NullPointerException from getClass.
		return nodesByClass.computeIfAbsent(key.getClass(), k -> new HashMap<>()).put(key, value);
	}

	@Override
	public boolean hasEdge(K from, K to) {
		return getEdge(from, to) != null;
	}

	@Override
	public E getEdge(K from, K to) {
		final Map<K, E> fromEdges = edgesFrom.get(from);
		if (fromEdges == null) {
			return null;
		}
		return fromEdges.get(to);
	}

	@Override
	public Map<K, E> getEdgesFrom(K from) {
		// Returns the stored inner map itself when there is one, otherwise an immutable empty map.
		return edgesFrom.getOrDefault(from, Collections.emptyMap());
	}

	@Override
	public Map<K, E> getEdgesTo(K to) {
		return edgesTo.getOrDefault(to, Collections.emptyMap());
	}

	@Override
	public Collection<E> getEdges() {
		return edgesFrom
				.values()
				.stream()
				.flatMap(e -> e.values().stream())
				.collect(Collectors.toList());
	}

	@Override
	public K getTo(K from, E edge) {
		final Map<K, E> fromEdges = edgesFrom.get(from);
		if (fromEdges == null) {
			return null;
		}
		// If several targets hold an equal edge, any one of them may be returned.
		return fromEdges
				.entrySet()
				.stream()
				.filter(e -> edge.equals(e.getValue()))
				.map(Entry::getKey)
				.findAny()
				.orElse(null);
	}

	@Override
	public void moveKey(K existingKey, K newKey) {

		if (!containsNodeWithKey(existingKey)) {
			throw new IllegalArgumentException("Cannot move an inexisting key (attempted to move " + existingKey + " to " + newKey + ").");
		}
		if (containsNodeWithKey(newKey)) {
			throw new IllegalArgumentException("Cannot move to an already existing key (attempted to move " + existingKey + " to " + newKey + ").");
		}

		// The node value is copied first. The outgoing map is then re-registered under newKey and
		// every inner map has existingKey renamed, which also renames a self-loop, before
		// removeNode drops what is left under the old key.
		setNode(newKey, getNode(existingKey));

		final Map<K, E> existingFrom = edgesFrom.get(existingKey);
		if (existingFrom != null) {
			edgesFrom.put(newKey, existingFrom);
		}
		edgesFrom
				.values()
				.forEach(edgeFrom -> {
					final E edge = edgeFrom.remove(existingKey);
					if (edge != null) {
						edgeFrom.put(newKey, edge);
					}
				});

		final Map<K, E> existingTo = edgesTo.get(existingKey);
		if (existingTo != null) {
			edgesTo.put(newKey, existingTo);
		}
		edgesTo
				.values()
				.forEach(edgeTo -> {
					final E edge = edgeTo.remove(existingKey);
					if (edge != null) {
						edgeTo.put(newKey, edge);
					}
				});

		removeNode(existingKey);
	}

	@Override
	public Set<K> getReachers(Set<K> included) {
		// The result starts with the included keys, then adds every node that has a path into them
		// by following edgesTo recursively; the check before recursing stops cycles from looping
		// forever.
		final Set<K> result = new HashSet<>(included);
		for (final K key : included) {
			addReachers(key, result);
		}
		return result;
	}

	protected void addReachers(K to, Set<K> alreadyReached) {
		for (final K from : getEdgesTo(to).keySet()) {
			if (!alreadyReached.contains(from)) {
				alreadyReached.add(from);
				addReachers(from, alreadyReached);
			}
		}
	}

	@Override
	public Set<K> getReached(Set<K> included) {
		// Unlike getReachers, the included keys are not added themselves, so for edges a->b->c,
		// getReached({a}) is {b, c}, and a appears only if a cycle leads back to it.
		final Set<K> result = new HashSet<>();
		for (final K key : included) {
			addReacheds(key, result);
		}
		return result;
	}

	protected void addReacheds(K from, Set<K> alreadyReached) {
		for (final K to : getEdgesFrom(from).keySet()) {
			if (!alreadyReached.contains(to)) {
				alreadyReached.add(to);
				addReacheds(to, alreadyReached);
			}
		}
	}

	@Override
	public void clear() {
		nodesByClass.clear();
		edgesFrom.clear();
		edgesTo.clear();
	}

	@Override
	public boolean containsNodeWithKey(K key) {
		return nodesByClass.getOrDefault(key.getClass(), Collections.emptyMap()).containsKey(key);
	}

	private Map<K, V> getAllNodes() {
		// With a single key class the stored map is returned directly instead of being merged.
		if (nodesByClass.size() == 1) {
			return nodesByClass.values().iterator().next();
		}
		return nodesByClass
				.values()
				.stream()
				.flatMap(nodes -> nodes.entrySet().stream())
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
	}

	@Override
	public Set<K> getNodeKeys() {
		return nodesByClass
				.values()
				.stream()
				.flatMap(nodes -> nodes.keySet().stream())
				.collect(Collectors.toSet());
	}

	@Override
	public Collection<V> getNodeValues() {
		return nodesByClass
				.values()
				.stream()
				.flatMap(nodes -> nodes.values().stream())
				.collect(Collectors.toList());
	}

	@Override
	public Set<Entry<K, V>> getNodes() {
		return nodesByClass
				.values()
				.stream()
				.flatMap(nodes -> nodes.entrySet().stream())
				.collect(Collectors.toSet());
	}

	@Override
	public int size() {
		return nodesByClass.values().stream().mapToInt(Map::size).sum();
	}

	@Override
	public boolean isEmpty() {
		return nodesByClass.values().stream().allMatch(Map::isEmpty);
	}

	@Override
	public V getNode(K key) {
		return nodesByClass.getOrDefault(key.getClass(), Collections.emptyMap()).get(key);
	}

	public <KeyT extends K> Set<KeyT> keySet(Class<? extends KeyT> keyClass) {
		// Only keys whose exact runtime class is keyClass are returned, as a live view of that
		// class's map.
		return (Set<KeyT>) nodesByClass.getOrDefault(keyClass, Collections.emptyMap()).keySet();
	}

	private void remove(Map<K, Map<K, E>> map, K key, K innerKey) {
		map.computeIfPresent(key, (k, edges) -> {
			edges.remove(innerKey);
			return edges.isEmpty() ? null : edges;
		});
	}

	@Override
	public V removeNode(K key) {

		// Edges touching the key are removed in both directions before the node itself, and an
		// emptied class map is dropped so the single-class shortcut in getAllNodes still applies.
		this.edgesFrom.remove(key);
		this.edgesFrom.values().forEach(m -> m.remove(key));
		this.edgesTo.remove(key);
		this.edgesTo.values().forEach(m -> m.remove(key));

		final Map<K, V> map = nodesByClass.get(key.getClass());
		if (map == null) {
			return null;
		}
		V result = map.remove(key);
		if (map.isEmpty()) {
			nodesByClass.remove(key.getClass());
		}
		return result;
	}

	@Override
	public DirectedGraph<K, V, E> filterEdges(Predicate<E> filter) {
		DirectedGraph<K, V, E> r = new DirectedGraph<>();

		// The per-class node maps are copied by reference, so the result shares them with this
		// graph. Edges are re-added through setEdge, which rebuilds both edge indexes for the kept
		// edges.
		r.nodesByClass.putAll(nodesByClass);

		for (Entry<K, Map<K, E>> edges : edgesFrom.entrySet()) {
			final K from = edges.getKey();
			for (Entry<K, E> outEdges : edges.getValue().entrySet()) {
				final K to = outEdges.getKey();
				final E edge = outEdges.getValue();
				if (filter.test(edge)) {
					r.setEdge(from, to, edge);
				}
			}
		}

		return r;
	}

	@Override
	public boolean isAcyclic() {
		return getCycles().isEmpty();
	}

	/**
	 * @return cycles (loop from node n to node n) existing in the graph
	 */
	public Set<List<K>> getCycles() {
		// Start nodes for which GraphUtils.isInCycles reports a match among the cycles found so
		// far are skipped; each other node starts a search with a path holding only itself.
		final Set<List<K>> cycles = new HashSet<>();
		for (final K node : getAllNodes().keySet()) {
			if (GraphUtils.isInCycles(node, cycles)) {
				continue;
			}
			final List<K> path = new ArrayList<>();
			path.add(node);
			cycles.addAll(findCycles(node, path));
		}
		return cycles;
	}

	/**
	 * @param node node to look loop from
	 * @param path path used to find cycles so far
	 * @return all cycles found from node
	 */
	protected Set<List<K>> findCycles(K node, List<K> path) {
		final Set<List<K>> cycles = new HashSet<>();
		final Map<K, E> edge = edgesFrom.get(node);
		if (edge == null) {
			return cycles;
		}
		final Collection<K> linkedNodes = edge.keySet();
		for (final K link : linkedNodes) {
			// A target already on the path closes a cycle made of the path from that target
			// onward: path [a, b, c] with edge c->a gives [a, b, c], and a self-loop a->a gives
			// [a].
			final int idx = path.indexOf(link);
			if (idx != -1) {
				cycles.add(path.subList(idx, path.size()));
			} else {
				// Each branch gets its own copy of the path, so sibling branches do not see each
				// other's nodes.
				final List<K> newPath = new ArrayList<>(path);
				newPath.add(link);
				cycles.addAll(findCycles(link, newPath));
			}
		}
		return cycles;
	}

	@Override
	public DirectedGraph<K, V, E> clone() {
		// The outer maps are copied and then each inner map is copied once more, so adding or
		// removing nodes and edges in the clone leaves this graph unchanged; the node and edge
		// values themselves are shared.
		final DirectedGraph<K, V, E> clone = new DirectedGraph<>();
		clone.nodesByClass.putAll(nodesByClass);
		clone.edgesFrom.putAll(edgesFrom);
		clone.edgesTo.putAll(edgesTo);

		clone.nodesByClass.replaceAll((k, v) -> new HashMap<>(v));
		clone.edgesFrom.replaceAll((k, v) -> new HashMap<>(v));
		clone.edgesTo.replaceAll((k, v) -> new HashMap<>(v));

		return clone;
	}

}
