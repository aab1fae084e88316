package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class enabling to visit nodes of a graph in direction of node dependencies and to know visited
 * nodes. An {@link IDirectedGraphVisitor} is used as visitor.
 *
 */
public class DirectedGraphVisitOrganizer {

    /**
     * Visits all the nodes of the given graph depending on the {@link VisitDirection}. The graph must
     * be acyclic.
     *
     * @param graph graph to visit.
     * @param visitor visitor responsible for process nodes when encountered.
     * @param direction direction in which ta visit the graph.
     * @param <K> type of the keys of the nodes.
     * @param <V> type of the values of the nodes.
     * @param <E> type of the values of the edges.
     * @throws VisitException if a problem occurred during the visit.
     */
    public <K, V, E> void accept(
            IDirectedGraph<K, V, E> graph,
            IDirectedGraphVisitor<K, V> visitor,
            IDirectedGraphVisitor.VisitDirection direction)
            throws VisitException {
        // A null root collection means starting from every node with no incoming edge.
        accept(graph, null, visitor, direction);
    }

    /**
     * Visits the given graph starting at the given nodes using the given visitor and following the
     * given {@link VisitDirection}. The graph must be acyclic.
     *
     * @param graph graph to visit.
     * @param rootNodes graph root nodes of the graph.
     * @param visitor visitor responsible for process nodes when encountered.
     * @param direction direction in which ta visit the graph.
     * @param <K> type of the keys of the nodes.
     * @param <V> type of the values of the nodes.
     * @param <E> type of the values of the edges.
     */
    public <K, V, E> void accept(
            IDirectedGraph<K, V, E> graph,
            Collection<K> rootNodes,
            IDirectedGraphVisitor<K, V> visitor,
            IDirectedGraphVisitor.VisitDirection direction) {
        switch (direction) {
            case DIRECT:
                directDependencyVisit(graph, visitor, rootNodes);
                break;
            case INDIRECT:
                indirectDependencyVisit(graph, visitor, rootNodes);
                break;
            default:
                // Any direction other than DIRECT or INDIRECT is rejected here.
                throw new IllegalArgumentException("Unrecognized visit direction " + direction);
        }
    }

    protected <E, K, V> void directDependencyVisit(
            IDirectedGraph<K, V, E> graph, IDirectedGraphVisitor<K, V> visitor, Collection<K> rootNodes) {
        // Without given roots, start from all the nodes that have no parent
        final Collection<K> startingNodes =
                rootNodes == null
                        ? graph.getNodeKeys().stream().filter(k -> graph.getEdgesTo(k).isEmpty()).toList()
                        : rootNodes;
        final Queue<K> queue = new LinkedList<>(startingNodes);
        final Set<K> visited = new HashSet<>();
        while (!queue.isEmpty()) {
            K current = queue.poll();
            final Set<K> parents = graph.getEdgesTo(current).keySet();
            // A node is visited only after all its parents, so the visit order is topological. The
            // node itself is dropped from the queue and re-reached later, through a parent's
            // children or through the pending check.
            if (!visited.containsAll(parents)) {
                // Not satisfied here, add the missing ones to the queue
                // and later try to revisit the current node once satisfied
                addNewNodes(visited, queue, parents);
            } else {
                // Satisfied -> we visit the current node
                visitor.visit(current, graph.getNode(current));
                // Marked as visited only after the visitor returns; an exception from the visitor
                // leaves the node unmarked.
                visited.add(current);
                // And we add all the direct children nodes
                final Set<K> children = graph.getEdgesFrom(current).keySet();
                addNewNodes(visited, queue, children);
            }
        }
    }

    protected <E, K, V> void indirectDependencyVisit(
            IDirectedGraph<K, V, E> graph, IDirectedGraphVisitor<K, V> visitor, Collection<K> rootNodes) {
        // Without given roots, start from all the nodes that have no child
        final Collection<K> startingNodes =
                rootNodes == null
                        ? graph.getNodeKeys().stream().filter(k -> graph.getEdgesFrom(k).isEmpty()).toList()
                        : rootNodes;
        final Queue<K> queue = new LinkedList<>(startingNodes);
        final Set<K> visited = new HashSet<>();
        while (!queue.isEmpty()) {
            K current = queue.poll();
            final Set<K> children = graph.getEdgesFrom(current).keySet();
            // Mirror of the direct visit: a node is visited only after all its children have been
            // visited.
            if (!visited.containsAll(children)) {
                // Not satisfied here, add the missing ones to the queue
                // and later try to revisit the current node once satisfied
                addNewNodes(visited, queue, children);
            } else {
                // Satisfied -> we visit the current node
                visitor.visit(current, graph.getNode(current));
                visited.add(current);
                // And we add all the direct parent nodes
                final Set<K> parents = graph.getEdgesTo(current).keySet();
                addNewNodes(visited, queue, parents);
            }
        }
    }

    /**
     * Visits the given graph depth-first, starting at the nodes without parents, using the given
     * visitor. The graph must be acyclic.
     *
     * @param graph graph to visit.
     * @param visitor visitor responsible for process nodes when encountered.
     * @param comparator to sort node keys on each iteration
     * @param <K> type of the keys of the nodes.
     * @param <V> type of the values of the nodes.
     * @param <E> type of the values of the edges.
     * @throws VisitException if a problem occurred during the visit.
     */
    public <K, V, E> void acceptDepthFirst(
            IDirectedGraph<K, V, E> graph,
            IDirectedGraphVisitor<K, V> visitor,
            Comparator<K> comparator)
            throws VisitException {
        // A null root collection means starting from every node with no incoming edge.
        acceptDepthFirst(graph, null, visitor, comparator);
    }

    /**
     * Visits the given graph depth-first, starting at the given nodes, using the given visitor. The
     * graph must be acyclic.
     *
     * @param graph graph to visit.
     * @param rootNodes graph root nodes of the graph.
     * @param visitor visitor responsible for process nodes when encountered.
     * @param comparator to sort node keys on each iteration
     * @param <K> type of the keys of the nodes.
     * @param <V> type of the values of the nodes.
     * @param <E> type of the values of the edges.
     * @throws VisitException if a problem occurred during the visit.
     */
    public <K, V, E> void acceptDepthFirst(
            IDirectedGraph<K, V, E> graph,
            Collection<K> rootNodes,
            IDirectedGraphVisitor<K, V> visitor,
            Comparator<K> comparator)
            throws VisitException {
        directDependencyVisitWithComparator(graph, visitor, rootNodes, comparator);
    }

    // Variant of the direct dependency visit that reduces the radius of the queue
    // by introducing parents and child neighbours using depth-first approach.
    protected <V, K, E> void directDependencyVisitWithComparator(
            IDirectedGraph<K, V, E> graph,
            IDirectedGraphVisitor<K, V> visitor,
            Collection<K> rootNodes,
            Comparator<K> comparator) {
        // Without given roots, start from all the nodes that have no parent
        final Collection<K> startingNodes =
                rootNodes == null
                        ? graph.getNodeKeys().stream().filter(k -> graph.getEdgesTo(k).isEmpty()).toList()
                        : rootNodes;
        // Using TreeSet to create one that acts both as a queue and as a set, with sorting order
        var sortedNodes = new TreeSet<K>(comparator);
        sortedNodes.addAll(startingNodes);
        // And the Stack serves as the entry point of the TreeSet
        final LinkedList<K> stack = new LinkedList<>(sortedNodes);
        final Set<K> visited = new HashSet<>();
        while (!stack.isEmpty()) {
            K current = stack.pop();
            // Reused as a per-step sorted buffer for the nodes newly found in this step.
            sortedNodes.clear();

            final Set<K> parents = graph.getEdgesTo(current).keySet();

            if (!visited.containsAll(parents)) {
                // Not satisfied here, add the missing ones to the queue
                // and later try to revisit the current node once satisfied
                addNewNodes(visited, stack, sortedNodes, parents);
            } else {
                // Satisfied -> we visit the current node
                visitor.visit(current, graph.getNode(current));
                visited.add(current);
                // And we add all the direct children nodes
                final Set<K> children = graph.getEdgesFrom(current).keySet();
                addNewNodes(visited, stack, sortedNodes, children);
            }
            // Pushing the sorted new nodes onto the front makes the search depth-first, in
            // comparator order.
            stack.addAll(0, sortedNodes);
        }
    }

    private <K> void addNewNodes(Collection<K> visited, Collection<K> pending, Collection<K> nodes) {
        // In the plain visits the queue is both the duplicate check and the destination.
        addNewNodes(visited, pending, pending, nodes);
    }

    private <K> void addNewNodes(
            Collection<K> visited, Collection<K> pending, Collection<K> collector, Collection<K> nodes) {
        for (K node : nodes) {
            // Skips nodes already visited or already pending, so each node is queued at most once
            // at a time.
            if (isNewNode(visited, pending, node)) {
                collector.add(node);
            }
        }
    }

    private <K> boolean isNewNode(Collection<K> visited, Collection<K> pending, K node) {
        return !visited.contains(node) && !pending.contains(node);
    }
}
