/*
 * Merges, inside each AND node, the constant EQUAL and IN leaves that test the same field into one
 * leaf holding the intersection of their operands. visitAndGetNewNode filters and groups the
 * children with the base-class helpers. normalizeLeafChildrenOfSameField then calls
 * mergeRedundantChildrenWithAndRoot, which calls mergeChildren once per grouped field.
 * mergeChildren builds the common values through getOperandsIntersection, addOperands and
 * intersectOperands. An empty intersection on any field turns the whole AND into a FALSE leaf.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * see {@link AAndLeafNodeNormalizer}. This class implements the normalisation for constant nodes
 * (e.g.: {@code field = 1}, {@code field1 IN (4,5)}).
 */
public class AndConstantLeafNodeNormalizer
    extends AAndLeafNodeNormalizer<ConstantLeafNode> {

  /** {@inheritDoc} */
  @SuppressWarnings({"rawtypes"})
  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    if (node instanceof LogicalNode logicalNode) {
      // Only conjunctions can be narrowed by intersecting values; OR and NOT nodes are left alone,
      // and null tells the IN_ONE_VISIT mode to keep the node.
      if (logicalNode.getOperator() != BooleanOperator.AND) {
        return null;
      }

      final List<ConstantLeafNode> constantLeafChildren =
          getLeafChildrenOfType(logicalNode, ConstantLeafNode.class);
      // With fewer than two constant leaves no field can appear twice.
      if (constantLeafChildren.size() <= 1) {
        return null;
      }

      final Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField =
          redundantFieldsForLeafNode(constantLeafChildren, OPERATOR_TO_NORMALIZE);
      // Empty when no field has two or more EQUAL or IN constant leaves, e.g. a = 1 AND b = 2.
      if (redundantChildrenByField.isEmpty()) {
        return null;
      }

      return normalizeLeafChildrenOfSameField(redundantChildrenByField, logicalNode);
    }

    // Leaves and other non-logical nodes are never rewritten here.
    return null;
  }

  /** {@inheritDoc} */
  @Override
  ALeafNode mergeChildren(Map.Entry<FieldPath, List<ConstantLeafNode>> childrenWithSameField) {
    final Set<Object> operandsIntersection =
        getOperandsIntersection(childrenWithSameField.getValue());
    // The intersection size picks the result: a IN (1,2,3) AND a IN (2,3,4) gives {2,3} and so a
    // IN {2,3}; a = 1 AND a IN (1,2) gives {1} and so a = 1; a = 1 AND a = 2 gives an empty set
    // and so FALSE.
    if (operandsIntersection.isEmpty()) {
      return new FalseLeafNode(null);
    } else if (operandsIntersection.size() == 1) {
      return new ConstantLeafNode(
          childrenWithSameField.getKey(),
          LeafOperation.EQUAL,
          operandsIntersection.iterator().next(),
          null);
    } else {
      return new ConstantLeafNode(
          childrenWithSameField.getKey(), LeafOperation.IN, operandsIntersection, null);
    }
  }

  /**
   * Returns the current intersection of the operands of the constantNodes with the same field.
   *
   * @param constantNodes the leaf nodes whose operands to intersect
   * @return the final intersection of the operands
   */
  private Set<Object> getOperandsIntersection(List<ConstantLeafNode> constantNodes) {
    // Sorts the grouped list in place so the smallest operand set seeds the intersection. get(0)
    // relies on each group holding at least two nodes, which redundantFieldsForLeafNode ensures.
    constantNodes.sort(Comparator.comparing(ConstantLeafNode::getOperandSize));
    final Set<Object> intersection = new HashSet<>();
    addOperands(intersection, constantNodes.get(0));
    constantNodes.stream().skip(1).forEach(otherNode -> intersectOperands(intersection, otherNode));

    return intersection;
  }

  private static void addOperands(final Set<Object> intersection, ConstantLeafNode constantNode) {
    switch (constantNode.getOperator()) {
      case EQUAL:
        intersection.add(constantNode.getOperand());
        break;
      case IN:
        // An IN operand is read as a Collection of values, while EQUAL contributes its single
        // operand.
        intersection.addAll(
            (Collection<Object>)
                ((Collection) constantNode.getOperand()).stream().collect(Collectors.toSet()));
        break;
      // Not reached while callers group only EQUAL and IN leaves.
      default:
        throw new IxdaRoRuntimeException(
            "The operator " + constantNode.getOperator().name() + " is not IN or EQ");
    }
  }

  private static void intersectOperands(
      final Set<Object> intersection, ConstantLeafNode constantNode) {
    switch (constantNode.getOperator()) {
      case EQUAL:
        // retainAll keeps only values also present in this node, so after the last node the set
        // holds the values common to all of them.
        intersection.retainAll(Set.of(constantNode.getOperand()));
        break;
      case IN:
        intersection.retainAll(
            (Collection) ((Collection) constantNode.getOperand()).stream().collect(Collectors.toSet()));
        break;
      default:
        throw new IxdaRoRuntimeException(
            "The operator " + constantNode.getOperator().name() + " is not IN or EQ");
    }
  }

  /** {@inheritDoc} */
  @Override
  ConditionNode mergeRedundantChildrenWithAndRoot(
      Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField, LogicalNode logicalNode) {
    final List<ConditionNode> oldNodeChildren = new ArrayList<>(logicalNode.getChildren());
    final List<ConditionNode> newNodeChildren = new ArrayList<>();

    for (Map.Entry<FieldPath, List<ConstantLeafNode>> entry : redundantChildrenByField.entrySet()) {
      // The grouped leaves are dropped from the kept children, matched with equals, before the
      // merge result is known.
      oldNodeChildren.removeAll(entry.getValue());

      final ConditionNode newNodeChild = mergeChildren(entry);
      // One field with no common value makes the whole conjunction false, so the AND is replaced
      // by a FALSE leaf under the same parent.
      if (FalseLeafNode.isFalseNode(newNodeChild)) {
        return new FalseLeafNode(logicalNode.getParent());
      }
      newNodeChildren.add(newNodeChild);
    }
    // Merged leaves come first, then the untouched children in their original order; a single
    // resulting child is unwrapped by normalizeLeafChildrenOfSameField.
    newNodeChildren.addAll(oldNodeChildren);
    return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
  }
}
