package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.DatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.IPlanningGraphVisitor;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PartitioningAwarePpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.RootNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPrimitiveNode;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collection;
import java.util.Deque;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Visitor that detects cycle in a graph.
 *
 */
public class CycleDetectionGraphVisitor
  implements IPlanningGraphVisitor<CycleDetectionGraphVisitor.PathToCurrentNodeContext> {

  /**
   * Identifier drawn once per class from the shared generator, so every instance of this visitor
   * reports the same id.
   */
  private static final int CLASS_ID = idGenerator.getAsInt();

  @Override
  public int getClassId() {
    return CLASS_ID;
  }

  /**
   * Filled only when a cycle is found, just before the exception is thrown; stays null after a
   * traversal that finds none.
   */
  @Getter
  @Setter(value = AccessLevel.PRIVATE)
  private int[] cycle;

  /**
   * Depth-first walk that keeps the chain of node identifiers from the root to the node being
   * visited; meeting a node already in that chain means a cycle.
   */
  private void visitNode(
    final ADependencyNode nodeToVisit,
    PathToCurrentNodeContext currentContext
  ) {
    // The idea of the algorithm is to build the current chain of nodes: PathToCurrentNodeContext
    // For the given node, two cases can happen.
    // Either the node is deeper than the previous one from the path, in this case a new node has been added to the path
    // or the node is at the same depth or above the previous node from the path.
    // In this case, we remove the last node in the path, and add this particular node instead.

    if (currentContext.isNodeDeeperThanThePreviousNode()) {
      // This case corresponds to the node being deeper than the previous node
      if (currentContext.isAlreadyInPath(nodeToVisit)) {
        // There is a cycle in the graph if the node is already in the current path
        int[] newCycle = generatePath(nodeToVisit, currentContext);
        // The cycle is stored before throwing so that callers catching the exception can still
        // read it through the getter.
        setCycle(newCycle);
        throw new IllegalStateException("A cycle was found while planning the query");
      } else {
        // Add current node to the current path.
        currentContext.addNodeToPath(nodeToVisit);
      }
    } else {
      // The node is at the same depth or above the current node
      currentContext.clearPathBackToNode();
      if (currentContext.isAlreadyInPath(nodeToVisit)) {
        // There is a cycle in the graph if the node is already in the kept path
        setCycle(generatePath(nodeToVisit, currentContext));
        throw new IllegalStateException("A cycle was found while planning the query");
      }
      // After trimming the path back to the parent's depth, this node takes the slot that the
      // sibling or deeper branch used to hold.
      currentContext.addNodeToPath(nodeToVisit);
    }
    // Children are pushed after the node joins the path, so they are tagged with its depth plus
    // one.
    currentContext.visitNext(nodeToVisit.getChildren());
  }

  /**
   * Returns the path prefix up to the current depth, with the repeated node placed last. For
   * example, path [0, 3, 5] at depth 2 with node 3 seen again gives [0, 3, 3].
   */
  private int[] generatePath(
      final ADependencyNode redundantNode,
      final PathToCurrentNodeContext currentContext) {
    final int redundantNodeId = redundantNode.getNodeIdentifier();
    // The limit keeps only the entries for the live path; entries beyond the current depth are
    // left over from earlier branches.
    final int[] exactCycle = IntStream.of(currentContext.currentPath)
      .limit(currentContext.currentDepth + 1L)
      .toArray();
    exactCycle[exactCycle.length - 1] = redundantNodeId;

    return exactCycle;
  }

  @Override
  public void visitRoot(
      final RootNode node,
      final PathToCurrentNodeContext ctx)
 {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitPrimitiveNode(
      final PrimitiveNode node,
      final PathToCurrentNodeContext ctx)
 {
    this.visitNode(node, ctx);

  }

  @Override
  public void visitRangeSharingPrimitiveNode(
    final SharingPrimitiveNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitCachedPrimitiveNode(
    final CachedPrimitiveNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitCachedPrimitiveAggregationNode(
    final CachedPrimitiveAggregationNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitPpNode(
    final PpNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitRangeSharingPpNode(
    final SharingPpNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitPartitioningAwarePpNode(
    final PartitioningAwarePpNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitCachedPpNode(
    final CachedPpNode node, final PathToCurrentNodeContext ctx) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitDatabaseNode(
    final DatabaseNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitAggregationPrimitiveNode(
    final PrimitiveAggregationNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitEmptyNode(
    final EmptyNode node, final PathToCurrentNodeContext ctx) {
    this.visitNode(node, ctx);
  }

  @Override
  public void visitEmptyJoinNode(
    final EmptyDatabaseNode node,
    final PathToCurrentNodeContext ctx
  ) {
    this.visitNode(node, ctx);
  }

  @Override
  public PathToCurrentNodeContext createContext(final Object... args) {
    // The first argument must be an Integer holding the graph size; node identifiers must be below
    // it, because both the path array and the bit set are sized by it.
    return PathToCurrentNodeContext.withGraphSize((int) args[0]);
  }

  /**
   * Context used in the cycle detection.
   *
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static class PathToCurrentNodeContext
      implements IGraphVisitor.IVisitorContext<ADependencyNode> {

    /**
     * This a helper structure that holds a node to visit and the depth of the path that precedes the
     * first node in the children of path.
     */
    @RequiredArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static final class NodeToVisitInformation {
      @Getter
      private final ADependencyNode nodeToVisit;

      @Getter
      private final int pathLength;
    }

    /**
     * Queue of the nodes that remain to be processed in the DFS search.
     */
    protected final Deque<NodeToVisitInformation> deque = new ArrayDeque<>();

    /**
     * List that holds the path of the last processed node from the DAG root. This is initialized empty
     * and filled as the last processed node is processed.
     */
    private final int[] currentPath;

    /**
     * Set of the node identifiers of each node already added the current path. This is used to know if
     * a node has already been visited in the path resulting from the DFS exploration.
     */
    private final BitSet nodesInPath;

    /**
     * Depth of the current path. Initial value is 0.
     */
    private int currentDepth = 0;

    /**
     * Represents the children depth of the current path.
     */
    private int nextNodeDepth = 1;

    /**
     * The array holds one slot per possible depth, so a path longer than graphSize nodes would
     * overflow it; an acyclic path never repeats a node, so it cannot grow past that.
     */
    static PathToCurrentNodeContext withGraphSize(final int graphSize) {
      return new PathToCurrentNodeContext(new int[graphSize], new BitSet(graphSize));
    }

    @Override
    public boolean isEmpty() {
      return deque.isEmpty();
    }

    @Override
    public ADependencyNode pollNext() {
      if (isEmpty()) {
        return null;
      }
      final NodeToVisitInformation nodeToVisit = deque.pop();
      // Records the depth the popped node sits at, which the visitor compares with the current
      // depth to decide whether to extend or trim the path.
      this.nextNodeDepth = nodeToVisit.getPathLength();

      return nodeToVisit.getNodeToVisit();
    }

    @Override
    public void visitNext(Collection<? extends ADependencyNode> c) {
      // Every child is pushed with the same depth. Because the structure is a stack, the last
      // child pushed is visited first.
      int depthForChildrenOfCurrentNode = this.currentDepth + 1;
      for (final ADependencyNode node : c) {
        deque.push(new NodeToVisitInformation(node, depthForChildrenOfCurrentNode));
      }
    }

    @Override
    public Object snapshotState() {
      // does nothing
      return null;
    }

    @Override
    public void restoreState(Object snapshot) {
      // Restoring resets the path to empty whatever snapshot is given, which matches the null
      // returned by snapshotState.
      this.nodesInPath.clear();
      this.currentDepth = 0;
      this.nextNodeDepth = 1;
    }

    public boolean isAlreadyInPath(ADependencyNode nodeToVisit) {
      return this.nodesInPath.get(nodeToVisit.getNodeIdentifier());
    }

    public void addNodeToPath(ADependencyNode nodeToVisit) {
      final int nodeId = nodeToVisit.getNodeIdentifier();
      // The node goes into the slot at the current depth, and the depth then moves to the depth
      // given for this node's children.
      this.currentPath[this.currentDepth] = nodeId;
      this.currentDepth = this.nextNodeDepth;
      this.nodesInPath.set(nodeId);
    }

    public void clearPathBackToNode() {
      // Trims the path so the next node takes the slot just below its recorded depth. The bit set
      // is rebuilt from the kept prefix, because bits for dropped nodes cannot be cleared one by
      // one.
      this.currentDepth = this.nextNodeDepth - 1;
      this.nodesInPath.clear();
      for (int depth = 0; depth < this.currentDepth; depth++) {
        this.nodesInPath.set(this.currentPath[depth]);
      }
    }

    public boolean isNodeDeeperThanThePreviousNode() {
      // True only when the popped node is a child of the last node added; otherwise it belongs to
      // an earlier branch.
      return this.currentDepth < this.nextNodeDepth;
    }
  }

}
