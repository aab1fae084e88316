/*
 * Holds several edge values between one ordered pair of nodes by storing a Collection per pair in
 * the inherited DirectedGraph indexes. addEdge appends to that collection, creating and
 * registering it on first use, and getSingleEdges flattens every collection. clone copies nodes,
 * maps and edge lists so the copy can be changed apart from the original.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/** Basic implementation of a directed multi graph. */
public class DirectedMultiGraph<K, V, E>
    extends DirectedGraph<K, V, Collection<E>>
    implements IDirectedMultiGraph<K, V, E>, Serializable {
    private static final long serialVersionUID = 60200L;

    @Override
    public void addEdge(K from, K to, E edge) {
        // getEdge returns the same collection that setEdge put into both edgesFrom and edgesTo, so
        // appending to it at the end updates both indexes at once.
        Collection<E> edges = getEdge(from, to);
        if (edges == null) {
            edges = new LinkedList<>();
            setEdge(from, to, edges);
        }
        edges.add(edge);
    }

    @Override
    public Collection<E> getSingleEdges() {
        // A value added twice between the same pair is returned twice.
        Collection<E> result = new LinkedList<>();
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
        DirectedMultiGraph<K, V, E> clone = new DirectedMultiGraph<>();
        clone.nodesByClass.putAll(this.nodesByClass);
        clone.edgesFrom.putAll(this.edgesFrom);
        clone.edgesTo.putAll(this.edgesTo);
        clone.nodesByClass.replaceAll((c, v) -> new HashMap<>(v));
        clone.edgesFrom.replaceAll(
            (o, v) -> {
                Map<K, Collection<E>> r = new HashMap<>(v);
                r.replaceAll((o1, edges) -> new LinkedList<>(edges));
                return r;
            }
        );
        // This must run after edgesFrom is copied, because it looks up the copied list under
        // from-node o1 and to-node o.
        clone.edgesTo.replaceAll(
            (o, v) -> {
                Map<K, Collection<E>> r = new HashMap<>(v);
                // The edgesTo entries reuse the lists copied into edgesFrom, so the clone's two
                // indexes share the same collection objects.
                r.replaceAll((o1, edges) -> clone.edgesFrom.get(o1).get(o));
                return r;
            }
        );
        return clone;
    }
}
