package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

/** Graph utilities. */
public final class GraphUtils {

    private GraphUtils() {}

    /**
     * Gets the node key reached by following a path of edges from a given node key.
     *
     * @param <K> type of the node keys
     * @param <V> type of the node values
     * @param <E> type of the edge values
     * @param original original node key to start from
     * @param edges list of edge values which represent a path from the original node to the wanted
     *     target node
     * @param graph graph to crawl and extract the node key from
     * @param edgeType type of the edge to follow from the original node
     * @param keyType type of the node to find
     * @return the node key corresponding to the path (list of edges) from the original node
     * @throws IllegalArgumentException in case of an unknown path
     */
    public static <K, V, E> K getKey(
        K original,
        List<E> edges,
        IDirectedMultiGraph<K, V, E> graph,
        String edgeType,
        String keyType)
        throws IllegalArgumentException {
        return getKey(original, edges, graph, Function.identity(), edgeType, keyType);
    }

    /**
     * Gets the node key for an existing edge type relative to a given node key.
     *
     * @param <K> type of the node keys
     * @param <V> type of the node values
     * @param <E> type of the edge values
     * @param original original node key to start from
     * @param edges list of edge values which represent a path from the original node to the wanted
     *     target node
     * @param graph graph to crawl and extract the node key from
     * @param edgeToFollowTransformer edge transformer to apply before comparing edge values with the
     *     given edge to follow
     * @param edgeType type of the edge to follow from the original node
     * @param keyType type of the node to find
     * @return the node key corresponding to the path (list of edges) from the original node
     * @throws IllegalArgumentException in case of an unknown path
     */
    public static <K, V, E, EdgeToFollowT> K getKey(
        K original,
        List<EdgeToFollowT> edges,
        IDirectedMultiGraph<K, V, E> graph,
        Function<E, EdgeToFollowT> edgeToFollowTransformer,
        String edgeType,
        String keyType) {
        // An empty edge list returns original unchanged, without checking that it exists.
        K current = original;
        for (EdgeToFollowT edge : edges) {
            boolean found = false;
            final Map<K, Collection<E>> reachablePairs = graph.getEdgesFrom(current);
            for (Entry<K, Collection<E>> reachablePair : reachablePairs.entrySet()) {
                for (E reachableEdge : reachablePair.getValue()) {
                    // The first matching edge in map iteration order wins. The transformer's
                    // result must not be null, or equals throws a NullPointerException.
                    if (edgeToFollowTransformer.apply(reachableEdge).equals(edge)) {
                        found = true;
                        current = reachablePair.getKey();
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }

            // If not found, diagnose the issue and fail
            if (!found) {
                // Always throws; it reports a missing node before reporting a missing edge.
                throwExceptionForNotFoundEdgeOrKey(
                    graph, edgeToFollowTransformer, current, edge, reachablePairs, edgeType, keyType);
            }
        }
        return current;
    }

    private static <K, V, E, EdgeToFollowT> void throwExceptionForNotFoundEdgeOrKey(
        IDirectedMultiGraph<K, V, E> graph,
        Function<E, EdgeToFollowT> edgeToFollowTransformer,
        K current,
        EdgeToFollowT edge,
        Map<K, Collection<E>> reachablePairs,
        String edgeType,
        String keyType) {
        // Missing-node case: a null node value is reported the same way as a missing node.
        if (graph.getNode(current) == null) {
            throw new IllegalArgumentException(
                "There is no "
                    + keyType
                    + " '"
                    + current
                    + "' in graph. Available "
                    + keyType
                    + " are : "
                    + graph.getNodeKeys()
                    + ".");
        }

        // The node exists but the edge does not
        final StringBuilder availableEdgesBuilder = new StringBuilder();
        boolean first = true;
        for (Entry<K, Collection<E>> reachablePair : reachablePairs.entrySet()) {
            for (E reachableEdge : reachablePair.getValue()) {
                if (!first) {
                    availableEdgesBuilder.append(", ");
                }
                availableEdgesBuilder.append(edgeToFollowTransformer.apply(reachableEdge));
                first = false;
            }
        }
        throw new IllegalArgumentException(
            "There is no "
                + edgeType
                + " '"
                + edge
                + "' starting from "
                + keyType
                + " '"
                + current
                + "'. Availables "
                + edgeType
                + " are: "
                + availableEdgesBuilder
                + ".");
    }

    /**
     * Transform the result of a graph into another graph where all values have been transformed using
     * a {@link Function}.
     *
     * @param input origin {@link IDirectedGraph}
     * @param verticeTransformer converter used to transform values of vertices
     * @param edgeTransformer converter used to transform values of edges
     * @param <K> the key type
     * @param <V> the vertice value type before it has been converted
     * @param <OutputVerticeT> the vertice value type after it has been converted
     * @param <E> the edge value type before it has been converted
     * @param <OutputEdgeT> the edge value type after it has been converted
     * @return transformed directed graph
     */
    public static <K, V, OutputVerticeT, E, OutputEdgeT> IDirectedGraph<K, OutputVerticeT, OutputEdgeT> transformValues(
        final IDirectedGraph<K, V, E> input, final Function<V, OutputVerticeT> verticeTransformer, final Function<E, OutputEdgeT> edgeTransformer) {
        final IDirectedGraph<K, OutputVerticeT, OutputEdgeT> graph = new DirectedGraph<>();
        for (final Map.Entry<K, V> pair : input.getNodes()) {
            graph.setNode(pair.getKey(), verticeTransformer.apply(pair.getValue()));
        }
        for (final K fr : input.getNodeKeys()) {
            for (final Map.Entry<K, E> pair : input.getEdgesFrom(fr).entrySet()) {
                // Edges are added only after all nodes exist, as setEdge requires.
                graph.setEdge(fr, pair.getKey(), edgeTransformer.apply(pair.getValue()));
            }
        }
        return graph;
    }

    /**
     * Transform the result of a graph into another graph where all values have been transformed using
     * a {@link Function}.
     *
     * @param input origin {@link IDirectedGraph}
     * @param verticeTransformer converter used to transform values of vertices
     * @param edgeTransformer converter used to transform values of edges
     * @param <K> the key type
     * @param <V> the vertice value type before it has been converted
     * @param <OutputVerticeT> the vertice value type after it has been converted
     * @param <E> the edge value type before it has been converted
     * @param <OutputEdgeT> the edge value type after it has been converted
     * @return transformed directed multi graph
     */
    public static <K, V, OutputVerticeT, E, OutputEdgeT> IDirectedMultiGraph<K, OutputVerticeT, OutputEdgeT> transformValues(
        final IDirectedMultiGraph<K, V, E> input, final Function<V, OutputVerticeT> verticeTransformer, final Function<E, OutputEdgeT> edgeTransformer) {
        final IDirectedMultiGraph<K, OutputVerticeT, OutputEdgeT> graph = new DirectedMultiGraph<>();
        for (final Map.Entry<K, V> pair : input.getNodes()) {
            graph.setNode(pair.getKey(), verticeTransformer.apply(pair.getValue()));
        }
        for (final K fr : input.getNodeKeys()) {
            for (final Map.Entry<K, Collection<E>> pair : input.getEdgesFrom(fr).entrySet()) {
                final K to = pair.getKey();
                // Collected into a set, so edges that transform to equal values are merged into
                // one.
                final Set<OutputEdgeT> edges = new HashSet<>();
                for (final E e : pair.getValue()) {
                    edges.add(edgeTransformer.apply(e));
                }
                graph.setEdge(fr, to, edges);
            }
        }
        return graph;
    }

    static <K> boolean isInCycles(final K node, final Set<List<K>> cycles){
        return cycles.stream().anyMatch(c -> c.contains(node));
    }
}
