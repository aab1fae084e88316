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
 * Basic implementation of a directed graph. Some graph functionalities are only available for {@link
 * #isAcyclic() acyclic} graph.
 *
 * @param <K> Type of node keys
 * @param <V> Type of node values
 * @param <E> Type of edge values
 */
@EqualsAndHashCode
public class DirectedGraph<K, V, E> implements IDirectedGraph<K, V, E>, Serializable, Cloneable {
    /**
     * Shared with DirectedMultiGraph; changing it breaks deserialization of previously serialized
     * graphs.
     */
    private static final long serialVersionUID = 60200L;

    /**
     * Stores nodes and their values. As node keys have to be final in a graph, key class does not
     * change. So graph content is split into maps keyed by key class.
     */
    protected final Map<Class<?>, Map<K, V>> nodesByClass = new HashMap<>();

    /** Stores the edges by their from key and their intended to key. */
    protected final Map<K, Map<K, E>> edgesFrom = new HashMap<>();

    /** Stores the edges by their intended to key and their from key. */
    protected final Map<K, Map<K, E>> edgesTo = new HashMap<>();

    /**
     * Both endpoints must already be nodes, otherwise nothing is stored. The edge is written into
     * edgesFrom and edgesTo so the two indexes stay mirror images.
     */
    @Override
    public E setEdge(K from, K to, E edge) {
        if (!containsNodeWithKey(from)) {
            throw new IllegalArgumentException("'from' node " + from + " does not exist in the graph");
        } else if (!containsNodeWithKey(to)) {
            throw new IllegalArgumentException("'to' node " + to + " does not exist in the graph");
        }
        E previous = edgesFrom.computeIfAbsent(from, o -> new HashMap<>()).put(to, edge);
        E otherPrevious = edgesTo.computeIfAbsent(to, o -> new HashMap<>()).put(from, edge);
        // Both indexes must have held the same previous edge; a mismatch means they have drifted
        // apart.
        assert previous == otherPrevious : from;
        return previous;
    }

    /** {@inheritDoc} */
    @Override
    public void removeEdge(K from, K to) {
        // Both directions are removed so edgesFrom and edgesTo stay consistent; inner maps left
        // empty are dropped.
        remove(edgesFrom, from, to);
        remove(edgesTo, to, from);
    }

    /**
     * Nodes are bucketed by the key's runtime class, so a null key throws here.
     */
    @Override
    public V setNode(K key, V value) {
        return nodesByClass
            .computeIfAbsent(key.getClass(), (c) -> new HashMap<>())
            .put(key, value);
    }

    @Override
    public boolean hasEdge(K from, K to) {
        // A stored null edge value counts as no edge.
        return getEdge(from, to) != null;
    }

    /** {@inheritDoc} */
    @Override
    public E getEdge(K from, K to) {
        Map<K, E> fromEdges = edgesFrom.get(from);
        if (fromEdges == null) {
            return null;
        }
        return fromEdges.get(to);
    }

    /** {@inheritDoc} */
    @Override
    public Map<K, E> getEdgesFrom(K from) {
        // Returns the live inner map when present, so callers see later changes; the empty default
        // is immutable.
        return edgesFrom.getOrDefault(from, Collections.emptyMap());
    }

    /** {@inheritDoc} */
    @Override
    public Map<K, E> getEdgesTo(K to) {
        return edgesTo.getOrDefault(to, Collections.emptyMap());
    }

    /** {@inheritDoc} */
    @Override
    public Collection<E> getEdges() {
        return edgesFrom.values().stream().flatMap(e -> e.values().stream()).collect(Collectors.toList());
    }

    /**
     * Linear scan over the outgoing edges. With several targets carrying equal edges, any one of
     * them may be returned.
     */
    @Override
    public K getTo(K from, E edge) {
        Map<K, E> fromEdges = edgesFrom.get(from);
        if (fromEdges == null) {
            return null;
        } else {
            return fromEdges.entrySet().stream()
                .filter(e -> edge.equals(e.getValue()))
                .map(Entry::getKey)
                .findAny()
                .orElse(null);
        }
    }

    /**
     * Preconditions: existingKey is a node and newKey is not. Edge maps are re-keyed in both
     * directions before the old node is removed.
     */
    @Override
    public void moveKey(K existingKey, K newKey) {
        if (!containsNodeWithKey(existingKey)) {
            throw new IllegalArgumentException("Cannot move an inexisting key (attempted to move "
                + existingKey
                + " to "
                + newKey
                + ").");
        } else if (containsNodeWithKey(newKey)) {
            throw new IllegalArgumentException("Cannot move to an already existing key (attempted to move "
                + existingKey
                + " to "
                + newKey
                + ").");
        }

        // Node
        setNode(newKey, getNode(existingKey));

        // Edges from
        Map<K, E> movedEdgesFrom = edgesFrom.get(existingKey);
        if (movedEdgesFrom != null) {
            // The outgoing map object itself is reused under newKey; the old entry is dropped
            // later by removeNode.
            edgesFrom.put(newKey, movedEdgesFrom);
        }
        // Re-points inner entries that name existingKey, for example 'a' to 'x' becomes 'a' to
        // 'y'. The map just moved under newKey is included, so a self-loop is renamed too.
        edgesFrom.values()
            .forEach((edgeFrom) -> {
                E e = edgeFrom.remove(existingKey);
                if (e != null) {
                    edgeFrom.put(newKey, e);
                }
            });
        // Edges to
        Map<K, E> movedEdgesTo = edgesTo.get(existingKey);
        if (movedEdgesTo != null) {
            edgesTo.put(newKey, movedEdgesTo);
        }
        edgesTo.values()
            .forEach((edgeTo) -> {
                E e = edgeTo.remove(existingKey);
                if (e != null) {
                    edgeTo.put(newKey, e);
                }
            });

        // Must come last, after every inner entry is re-keyed. Otherwise removeNode would delete
        // the edges that were just moved.
        removeNode(existingKey);
    }

    @Override
    public Set<K> getReachers(Set<K> included) {
        // Unlike getReached, the starting keys are always part of the result.
        Set<K> result = new HashSet<>(included);
        for (K key : included) {
            addReachers(key, result);
        }
        return result;
    }

    /**
     * Adds all keys that may reach the given node key.
     *
     * @param to key of the starting point
     * @param alreadyReached keys of previously reached nodes (mutated by adding newly reached keys)
     */
    protected void addReachers(K to, Set<K> alreadyReached) {
        // Recursive; a very deep chain of predecessors can overflow the stack. The visited set
        // stops infinite recursion on cycles.
        for (K from : getEdgesTo(to).keySet()) {
            if (!alreadyReached.contains(from)) {
                alreadyReached.add(from);
                addReachers(from, alreadyReached);
            }
        }
    }

    @Override
    public Set<K> getReached(Set<K> included) {
        // Starting keys appear in the result only if another starting key reaches them, or they
        // lie on a cycle.
        Set<K> result = new HashSet<>();
        for (K key : included) {
            addReacheds(key, result);
        }
        return result;
    }

    /**
     * Adds all keys that are reached by the given node key.
     *
     * @param from key of the starting point
     * @param alreadyReached keys of previously reached nodes (mutated by adding newly reached keys)
     */
    protected void addReacheds(K from, Set<K> alreadyReached) {
        for (K to : getEdgesFrom(from).keySet()) {
            if (!alreadyReached.contains(to)) {
                alreadyReached.add(to);
                addReacheds(to, alreadyReached);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
        nodesByClass.clear();
        edgesFrom.clear();
        edgesTo.clear();
    }

    @Override
    public boolean containsNodeWithKey(K key) {
        // Lookup is by exact runtime class, so keys that are equal but of different classes are
        // not found.
        return nodesByClass.getOrDefault(key.getClass(), Collections.emptyMap()).containsKey(key);
    }

    /**
     * @return an object storing the nodes (node key + value) of the graph
     */
    private Map<K, V> getAllNodes() {
        // With exactly one class the backing map itself is returned, not a copy. With several
        // classes the maps are merged, and equal keys from different classes throw on duplicate.
        return nodesByClass.size() == 1
            ? nodesByClass.values().iterator().next()
            : nodesByClass.values().stream().flatMap(nodes -> nodes.entrySet().stream())
            .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
    }

    /** {@inheritDoc} */
    @Override
    public Set<K> getNodeKeys() {
        return nodesByClass.values().stream()
            .flatMap(nodes -> nodes.keySet().stream())
            .collect(Collectors.toSet());
    }

    @Override
    public Collection<V> getNodeValues() {
        return nodesByClass.values().stream()
            .flatMap(nodes -> nodes.values().stream())
            .collect(Collectors.toList());
    }

    @Override
    public Set<Entry<K, V>> getNodes() {
        return nodesByClass.values().stream()
            .flatMap(nodes -> nodes.entrySet().stream())
            .collect(Collectors.toSet());
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return nodesByClass.values().stream().mapToInt(Map::size).sum();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // True when there are no buckets at all, since allMatch on an empty stream is true.
        return nodesByClass.values().stream().allMatch(Map::isEmpty);
    }

    /** {@inheritDoc} */
    @Override
    public V getNode(K key) {
        return nodesByClass.getOrDefault(key.getClass(), Collections.emptyMap()).get(key);
    }

    /**
     * Gets all the keys in the graph of the given class. Note that this is a stricter check than just
     * {@link Class#isAssignableFrom(Class)}, as keys are only returned if their exact implementation
     * class corresponds.
     *
     * @param keyClass class of wanted keys
     * @param <KeyT> type of wanted keys
     * @return the set of keys of the given type in the graph
     */
    public <KeyT extends K> Set<KeyT> keySet(Class<? extends KeyT> keyClass) {
        // Unchecked cast over the live key set, keyed by exact class. Removing from the returned
        // set removes nodes without touching their edges.
        return (Set<KeyT>) nodesByClass.getOrDefault(keyClass, Collections.emptyMap()).keySet();
    }

    /**
     * Removes the inner key from the map stored under the given key, and drops that map once empty.
     *
     * @param map the map to update
     * @param key the key whose inner map is updated
     * @param innerKey the inner key corresponding to the value to remove from the key map
     */
    @SuppressWarnings("PMD.NullAssignment")
    private void remove(Map<K, Map<K, E>> map, K key, K innerKey) {
        // Returning null from computeIfPresent removes the outer entry, so no empty inner maps are
        // kept.
        map.computeIfPresent(key, (o, edges) -> {
            edges.remove(innerKey);
            return edges.isEmpty() ? null : edges;
        });
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("PMD.NullAssignment")
    public V removeNode(K key) {
        // Edges in both directions are dropped before the node itself, so the graph is cleaned up
        // even if the key has no node.
        edgesFrom.remove(key);
        edgesFrom.values().forEach(m -> m.remove(key));
        edgesTo.remove(key);
        edgesTo.values().forEach(m -> m.remove(key));

        Map<K, V> map = nodesByClass.get(key.getClass());
        if (map == null) {
            return null;
        }
        V result = map.remove(key);

        // Remove the class key from map of key entry has been removed and no other key have this class key
        if (map.isEmpty()) {
            // Empty class buckets are removed so that nodesByClass.size() reflects only the
            // classes still in use.
            nodesByClass.remove(key.getClass());
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public DirectedGraph<K, V, E> filterEdges(Predicate<E> filter) {
        // Node buckets are shared with this graph, not copied, so node changes on either graph
        // show in both.
        DirectedGraph<K, V, E> r = new DirectedGraph<>();
        r.nodesByClass.putAll(nodesByClass);
        for (Entry<K, Map<K, E>> edges : edgesFrom.entrySet()) {
            K from = edges.getKey();
            for (Entry<K, E> outEdges : edges.getValue().entrySet()) {
                K to = outEdges.getKey();
                E edge = outEdges.getValue();
                if (filter.test(edge)) {
                    r.setEdge(from, to, edge);
                }
            }
        }
        return r;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAcyclic() {
        // Enumerates every cycle, which can be exponential in size; costly for large graphs.
        return getCycles().isEmpty();
    }

    /**
     * @return the set of cycles in the graph (lists of nodes). <code>cycles.size()</code> = 0 when
     *     the directed graph is acyclic.
     */
    public Set<List<K>> getCycles() {
        // set of cycles
        Set<List<K>> cycles = new HashSet<>();

        // iterate over the nodes
        for (K node : getAllNodes().keySet()) {
            // is it already in a cycle
            if (GraphUtils.isInCycles(node, cycles)) {
                // Nodes already on a found cycle are skipped. This is a pruning step and does not
                // guarantee every distinct cycle is found.
                continue;
            }
            // path for the dfs
            List<K> path = new ArrayList<>();
            path.add(node);
            // dfs for the node
            cycles.addAll(findCycles(node, path));
        }
        return cycles;
    }

    /**
     * Recursive DFS
     *
     * @param node current node
     * @param path current path
     * @return the set of cycles found during the search
     */
    protected Set<List<K>> findCycles(K node, List<K> path) {
        // set of cycles
        Set<List<K>> cycles = new HashSet<>();
        // check the links of the node
        Map<K, E> edge = edgesFrom.get(node);
        // A node with no outgoing edges ends this branch of the search.
        if (edge == null) {
            return cycles;
        }
        Collection<K> linkedNodes = edge.keySet();

        // iterate over the links
        for (K link : linkedNodes) {
            // is this a cycle?
            int idx = path.indexOf(link);
            // A neighbor already on the path closes a cycle. For path [a,b,c] and link b, the
            // cycle is [b,c].
            if (idx != -1) {
                // cycle found (add the nodes in the cycle as a new one)
                cycles.add(path.subList(idx, path.size()));
            } else {
                // update the path
                List<K> newPath = new ArrayList<>(path);
                // The path is copied for each branch so sibling branches do not see each other's
                // nodes.
                newPath.add(link);
                // find if there are cycles
                cycles.addAll(findCycles(link, newPath));
            }
        }
        return cycles;
    }

    @Override
    public DirectedGraph<K, V, E> clone() {
        DirectedGraph<K, V, E> clone = new DirectedGraph<>();
        clone.nodesByClass.putAll(this.nodesByClass);
        clone.edgesFrom.putAll(this.edgesFrom);
        clone.edgesTo.putAll(this.edgesTo);
        // Inner maps are copied one level deep; keys, node values and edge values are still
        // shared.
        clone.nodesByClass.replaceAll((c, v) -> new HashMap<>(v));
        clone.edgesFrom.replaceAll((o, v) -> new HashMap<>(v));
        clone.edgesTo.replaceAll((o, v) -> new HashMap<>(v));
        return clone;
    }
}
