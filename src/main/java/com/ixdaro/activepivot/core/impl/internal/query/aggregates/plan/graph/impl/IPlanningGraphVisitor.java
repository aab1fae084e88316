package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

/**
 * Visitor over planning-graph nodes; each node type dispatches to its matching visit method via
 * acceptVisitor.
 */
public interface IPlanningGraphVisitor<ContextT extends IGraphVisitor.IVisitorContext<ADependencyNode>>
        extends IGraphVisitor<ADependencyNode, ContextT, IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>>> {

    /** Generates identifiers, starting from 1. */
    IntSupplier idGenerator = new AtomicInteger(1)::getAndIncrement;

    int getClassId();

    void visitRoot(RootNode node, ContextT ctx);

    void visitPrimitiveNode(PrimitiveNode node, ContextT ctx);

    /**
     * Sharded and unsharded primitive nodes only appear once providers are selected; visitors that
     * run earlier never meet them, so by default reaching one is a misordering.
     */
    default void visitShardedPrimitiveNode(ShardedPrimitiveNode node, ContextT ctx) {
        throw new IllegalStateException(
                "This visitor should be applied before ProviderSelectorVisitor.");
    }

    default void visitUnshardedPrimitiveNode(UnshardedPrimitiveNode node, ContextT ctx) {
        throw new IllegalStateException(
                "This visitor should be applied before ProviderSelectorVisitor.");
    }

    /**
     * Visits the {@link SharingPrimitiveNode} range node.
     */
    void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, ContextT ctx);

    void visitCachedPrimitiveNode(CachedPrimitiveNode node, ContextT ctx);

    void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node, ContextT ctx);

    void visitPpNode(PpNode node, ContextT ctx);

    /**
     * Visits the {@link SharingPpNode}.
     */
    void visitRangeSharingPpNode(SharingPpNode node, ContextT ctx);

    void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, ContextT ctx);

    void visitCachedPpNode(CachedPpNode node, ContextT ctx);

    void visitDatabaseNode(DatabaseNode node, ContextT ctx);

    void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, ContextT ctx);

    void visitEmptyNode(EmptyNode node, ContextT ctx);

    void visitEmptyJoinNode(EmptyDatabaseNode node, ContextT ctx);

    /**
     * Visits each child of the given node once when called multiple times.
     *
     * <p>Use in {@link PlanningGraph#visitFromRoots}.
     *
     * @param node node to visit
     * @return {@code true} if and only if all children of the given node were visited at least once
     * (and some were visited now)
     */
    default boolean markVisitedFromChild(ADependencyNode node) {
        // A negative count is a leftover markVisited stamp from another visitor; a stamp from this
        // same class id means the two schemes were mixed on one pass.
        if (node.visitCount < 0) {
            assert (node.visitCount != -getClassId()) : "Cannot mix markVisited() and markVisitedFromXXX()";
            node.visitCount = 0;
        }
        final int numChildren = node.children.size();
        // A childless node completes on its first call. Example: with 3 children the third call
        // returns true and resets the count to 0 for the next visitor.
        if (numChildren == 0 || ++node.visitCount == numChildren) {
            node.visitCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Visits each parent of the given node once when called multiple times.
     *
     * <p>Use in {@link PlanningGraph#visitFromRoots}.
     *
     * @param node node to visit
     * @return {@code true} if and only if all parents of the given node were visited at least once
     * (and some were visited now)
     */
    default boolean markVisitedFromParent(ADependencyNode node) {
        if (node.visitCount < 0) {
            assert (node.visitCount != -getClassId()) : "Cannot mix markVisited() and markVisitedFromXXX()";
            node.visitCount = 0;
        }
        // Unlike the child variant there is no zero guard: with no parents the count goes to 1 and
        // never equals 0, so this returns false.
        if (++node.visitCount == node.parents.size()) {
            node.visitCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Marks the node as visited.
     *
     * <p>Use in {@link PlanningGraph#visitFromRoots}.
     *
     * @param node node to visit
     * @return {@code true} if and only if the given node has not been visited yet (and is being
     * visited) by any visitor with the same class id as this visitor
     */
    default boolean markVisited(ADependencyNode node) {
        // A positive count means a markVisitedFromXXX pass is still partway through this node.
        assert (node.visitCount <= 0)
                : "Cannot mix markVisited() and markVisitedFromXXX(). Done for " + node;
        // The stamp is the negated class id, so a second visitor of the same class sees the node
        // as already visited, while a different class re-stamps it.
        if (node.visitCount == -getClassId()) {
            return false;
        }
        node.visitCount = -getClassId();
        return true;
    }

    /**
     * Override to return {@code true} for planning visitors that modify the graph.
     *
     * @return {@code true} if visitor can modify the graph while exploring it
     */
    default boolean canModifyGraph() {
        return false;
    }

    @Override
    default boolean beforeVisitingNode(ADependencyNode node) {
        // Nodes detached from the graph, for example by a visitor that modifies it, are skipped.
        return IGraphVisitor.super.beforeVisitingNode(node) && node.belongsToGraph();
    }
}
