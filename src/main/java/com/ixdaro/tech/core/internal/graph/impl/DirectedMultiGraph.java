package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/** Directed graph allowing an arbitrary amount of edges between two nodes. */
public class DirectedMultiGraph<K, V, E> extends DirectedGraph<K, V, Collection<E>>
		implements IDirectedMultiGraph<K, V, E>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void addEdge(K from, K to, E edge) {
		// The edge collection is stored in both edge maps, so appending to it updates both
		// directions at once.
		Collection<E> edges = getEdge(from, to);
		if (edges == null) {
			edges = new LinkedList<>();
			setEdge(from, to, edges);
		}
		edges.add(edge);
	}

	@Override
	public Collection<E> getSingleEdges() {
		final Collection<E> result = new LinkedList<>();
		edgesFrom
				.values()
				.stream()
				.flatMap(e -> e.values().stream())
				.flatMap(Collection::stream)
				.forEach(result::add);
		return result;
	}

	@Override
	public DirectedMultiGraph<K, V, E> clone() {
		final DirectedMultiGraph<K, V, E> clone = new DirectedMultiGraph<>();
		clone.nodesByClass.putAll(nodesByClass);
		clone.edgesFrom.putAll(edgesFrom);
		clone.edgesTo.putAll(edgesTo);

		clone.nodesByClass.replaceAll((k, v) -> new HashMap<>(v));
		clone.edgesFrom.replaceAll((k, v) -> {
			final Map<K, Collection<E>> r = new HashMap<>(v);
			// Each edge collection is copied once here; the to map below reuses these copies, so in
			// the clone the from and to maps still share the same collection and edges added later
			// through addEdge appear in both directions.
			r.replaceAll((t, edges) -> new LinkedList<>(edges));
			return r;
		});
		clone.edgesTo.replaceAll((k, v) -> {
			final Map<K, Collection<E>> r = new HashMap<>(v);
			r.replaceAll((t, edges) -> clone.edgesFrom.get(t).get(k));
			return r;
		});

		return clone;
	}

}
