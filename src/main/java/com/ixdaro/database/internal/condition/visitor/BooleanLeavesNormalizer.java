/*
 * Folds TRUE and FALSE leaves out of NOT, AND and OR nodes, returning a replacement node or null
 * to keep the node. The constructor picks a single walk from the leaves up, so children are
 * visited before their parent. Each operator has its own folding method, and a node folded to a
 * lone child is replaced by a copy of that child under the same parent.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.database.internal.condition.tree.TrueLeafNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation of trees that removes all the boolean leaves ({@link
 * com.ixdaro.database.internal.condition.tree.LeafOperation#TRUE} and {@link
 * com.ixdaro.database.internal.condition.tree.LeafOperation#FALSE}) through normalization
 * in one visit. This transformation is the simplest of all, and the combination rules are applied
 * as here:
 *
 * <ul>
 *   <li>{@code TRUE AND X} ==> {@code X}
 *   <li>{@code FALSE AND X} ==> {@code FALSE}
 *   <li>{@code TRUE OR X} ==> {@code TRUE}
 *   <li>{@code FALSE OR X} ==> {@code X}
 * </ul>
 */
public class BooleanLeavesNormalizer extends AConditionTreeVisitor {

  public BooleanLeavesNormalizer() {
    super();
    // IN_ONE_VISIT keeps walking after a replacement instead of restarting the walk.
    this.transformationMode = TransformationMode.IN_ONE_VISIT;
    this.graphVisitType = GraphVisitType.FROM_LEAVES;
  }

  /** {@inheritDoc} */
  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    if (node instanceof LogicalNode logicalNode) {
      return switch (logicalNode.getOperator()) {
        case NOT -> visitNot(logicalNode);
        case AND -> visitAnd(logicalNode);
        case OR -> visitOr(logicalNode);
      };
    }

    return null;
  }

  private ConditionNode visitNot(final LogicalNode logicalNode) {
    final List<ConditionNode> children = logicalNode.getChildren();
    // A NOT with zero or several children is a malformed tree and fails with
    // IllegalStateException.
    if (children.size() != 1) {
      throw new IllegalStateException(
          "Not must have exactly one child, children found: " + children);
    }

    ConditionNode child = children.get(0);
    if (TrueLeafNode.isTrueNode(child)) {
      return new FalseLeafNode(logicalNode.getParent());
    } else if (FalseLeafNode.isFalseNode(child)) {
      return new TrueLeafNode(logicalNode.getParent());
    }

    // A NOT over any other child is kept.
    return null;
  }

  private ConditionNode visitAnd(LogicalNode logicalNode) {
    final List<ConditionNode> newNodeChildren = new ArrayList<>();

    boolean hasTrueChild = false;
    for (ConditionNode child : logicalNode.getChildren()) {
      if (TrueLeafNode.isTrueNode(child)) {
        hasTrueChild = true;
      } else if (FalseLeafNode.isFalseNode(child)) {
        // One FALSE child decides the conjunction, so the loop stops at once.
        return new FalseLeafNode(logicalNode.getParent());
      } else {
        newNodeChildren.add(child);
      }
    }

    // Without a TRUE child nothing was dropped, so null keeps the node; this also covers an AND
    // with no children.
    if (!hasTrueChild) {
      return null;
    } else if (newNodeChildren.isEmpty()) {
      return new TrueLeafNode(logicalNode.getParent());
    } else if (newNodeChildren.size() == 1) {
      // e.g. TRUE AND x leaves only x, which is copied under the AND's parent in place of a
      // one-child AND; TRUE AND TRUE gives TRUE.
      return newNodeChildren.get(0).spawnCopy(logicalNode.getParent());
    } else {
      return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
    }
  }

  private ConditionNode visitOr(LogicalNode logicalNode) {
    final List<ConditionNode> newNodeChildren = new ArrayList<>();

    boolean hasFalseChild = false;
    for (ConditionNode child : logicalNode.getChildren()) {
      if (TrueLeafNode.isTrueNode(child)) {
        // Any TRUE child makes the disjunction TRUE, so the loop stops at once.
        return new TrueLeafNode(logicalNode.getParent());
      } else if (FalseLeafNode.isFalseNode(child)) {
        hasFalseChild = true;
      } else {
        newNodeChildren.add(child);
      }
    }

    // Mirror of the AND case: FALSE OR x gives a copy of x, FALSE OR FALSE gives FALSE, and FALSE
    // OR x OR y gives x OR y.
    if (!hasFalseChild) {
      return null;
    } else if (newNodeChildren.isEmpty()) {
      return new FalseLeafNode(logicalNode.getParent());
    } else if (newNodeChildren.size() == 1) {
      return newNodeChildren.get(0).spawnCopy(logicalNode.getParent());
    } else {
      return new LogicalNode(logicalNode.getParent(), BooleanOperator.OR, newNodeChildren);
    }
  }
}
