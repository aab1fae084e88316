package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.ConstantCondition;
import com.ixdaro.database.internal.condition.DynamicCondition;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.IDynamicCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class to transform a {@link ICondition} into a {@link IUndirectedTree} representing the
 * condition.
 *
 */
public final class ConditionTreeUtils {

  private ConditionTreeUtils() {}

  /**
   * Get a leaf operation from a condition implementation code which represents a leaf operation.
   *
   * @param code the condition implementation code
   * @return the leaf operation
   * @throws IllegalArgumentException is the implementation code does not represent a leaf operation
   */
  static LeafOperation implementationCodeToLeafOperation(ImplementationCode code) {
    // Only comparison and membership codes map here; TRUE, FALSE, AND, OR and NOT fall to the
    // default and throw.
    switch (code) {
      case IN -> {
        return LeafOperation.IN;
      }
      case G -> {
        return LeafOperation.GREATER;
      }
      case L -> {
        return LeafOperation.LESS;
      }
      case GE -> {
        return LeafOperation.GREATER_OR_EQUAL;
      }
      case LE -> {
        return LeafOperation.LESS_OR_EQUAL;
      }
      case LIKE -> {
        return LeafOperation.LIKE;
      }
      case CONTAINS_IGNORE_CASE -> {
        return LeafOperation.CONTAINS_IGNORE_CASE;
      }
      case EQ -> {
        return LeafOperation.EQUAL;
      }
      // TRUE and FALSE leaves are built directly by createLeafNode and never pass through this
      // mapping.
      default ->
          throw new IllegalArgumentException(
              "The implementation code " + code.name() + " is not a leaf operation.");
    }
  }

  /**
   * Transform a {@link ICondition} to a {@link ConditionTree} representing the condition.
   *
   * @param condition the condition to transform into a tree
   * @return the condition tree representing the input condition
   */
  public static ConditionTree createConditionTree(final ICondition condition) {
    return new ConditionTree(createConditionNode(condition));
  }

  /**
   * Anything that is not a base condition is kept opaque as a custom leaf and returned unchanged
   * when the tree is mapped back.
   */
  private static ConditionNode createConditionNode(ICondition condition) {
    if (condition instanceof IBaseCondition baseCondition) {
      return createBaseConditionNode(baseCondition);
    }
    return new CustomConditionNode(null, condition);
  }

  private static ConditionNode createBaseConditionNode(IBaseCondition condition) {
    final List<ICondition> subConditions = condition.getSubConditions();

    // A base condition without sub-conditions becomes a leaf even if its code is AND or OR;
    // createLeafNode turns those into TRUE and FALSE.
    if (subConditions.isEmpty()) {
      // If the condition has no sub condition, then it is necessarily a leaf to convert.
      return createLeafNode(condition);
    }

    // Children are built recursively with a null parent; the LogicalNode constructor then sets
    // each child's parent to itself.
    final List<ConditionNode> logicalNodeChildren =
        subConditions.stream().map(ConditionTreeUtils::createConditionNode).toList();
    return new LogicalNode(
        null,
        implementationCodeToBooleanOperator(condition.getImplementationCode()),
        logicalNodeChildren);
  }

  private static BooleanOperator implementationCodeToBooleanOperator(ImplementationCode code) {
    switch (code) {
      case OR -> {
        return BooleanOperator.OR;
      }
      case AND -> {
        return BooleanOperator.AND;
      }
      case NOT -> {
        return BooleanOperator.NOT;
      }
      default ->
          throw new IllegalArgumentException(
              "The implementation code " + code.name() + " is not a boolean operator.");
    }
  }

  private static ALeafNode createLeafNode(IBaseCondition condition) {
    if (!condition.getSubConditions().isEmpty()) {
      throw new IllegalArgumentException(
          "A condition must have no sub condition to be transformed into a leaf node. "
              + "But input condition has "
              + condition.getSubConditions().size()
              + " sub condition(s).");
    }

    // An empty OR is FALSE and an empty AND is TRUE, the neutral results of a disjunction and a
    // conjunction with no terms.
    switch (condition.getImplementationCode()) {
      case OR, FALSE -> {
        return new FalseLeafNode(null);
      }
      case AND, TRUE -> {
        return new TrueLeafNode(null);
      }
      default -> {
        // The cast relies on constant-operand conditions implementing IConstantCondition and all
        // others implementing IDynamicCondition; any other kind fails with a ClassCastException.
        if (condition.hasConstantOperand()) {
          final IConstantCondition constantCondition = (IConstantCondition) condition;
          return new ConstantLeafNode(constantCondition);
        } else {
          final IDynamicCondition dynamicCondition = (IDynamicCondition) condition;
          return new DynamicLeafNode(dynamicCondition);
        }
      }
    }
  }

  /**
   * Transform a {@link ConditionTree} to a {@link ICondition} representing the tree.
   *
   * @param tree the tree to transform into a condition
   * @return the condition equivalent to the input tree
   */
  public static ICondition mapTreeToCondition(final ConditionTree tree) {
    return mapConditionNodeToCondition(tree.getRoot());
  }

  private static ICondition mapConditionNodeToCondition(final ConditionNode node) {
    if (node instanceof ALeafNode leafNode) {
      return mapLeafNodeToCondition(leafNode);
    }

    if (node instanceof LogicalNode logicalNode) {
      return mapLogicalNodeToCondition(logicalNode);
    }

    if (node instanceof CustomConditionNode customConditionNode) {
      return customConditionNode.getCustomCondition();
    }

    // New ConditionNode subclasses must be handled above, otherwise mapping a tree that contains
    // them throws.
    throw new IllegalArgumentException("The node implementation " + node.getClass() + " is not supported.");
  }

  private static ICondition mapLeafNodeToCondition(final ALeafNode node) {
    if (node instanceof TrueLeafNode) {
      return BaseConditions.TRUE;
    }

    if (node instanceof FalseLeafNode) {
      return BaseConditions.FALSE;
    }

    if (node instanceof ConstantLeafNode constantNode) {
      return new ConstantCondition(
          List.of(constantNode.getField()),
          BaseConditions.NO_SC,
          constantNode.getOperand(),
          constantNode.getOperator().getImplementationCode());
    }

    if (node instanceof DynamicLeafNode dynamicNode) {
      return new DynamicCondition(
          List.of(dynamicNode.getField()),
          dynamicNode.getOperator().getImplementationCode(),
          dynamicNode.getParameterName());
    }

    throw new IllegalArgumentException("The node implementation " + node.getClass() + " is not supported.");
  }

  private static ICondition mapLogicalNodeToCondition(final LogicalNode node) {
    final ICondition[] children = node.getChildren()
                                      .stream()
                                      .map(ConditionTreeUtils::mapConditionNodeToCondition)
                                      .toArray(ICondition[]::new);
    // Field paths of all children are merged without duplicates, keeping first-seen order, so the
    // rebuilt condition reports every field its subtree reads.
    final List<FieldPath> evaluationFields = Arrays.stream(children)
                                                   .flatMap(child -> child.getFieldPaths().stream())
                                                   .distinct()
                                                   .collect(Collectors.toList());
    // Logical nodes become constant conditions with no operand; the boolean operator alone is
    // stored as the implementation code.
    return new ConstantCondition(evaluationFields,
                                 children,
                                 BaseConditions.NO_OP,
                                 node.getOperator().getImplementationCode());
  }

  /**
   * Checks if a node is a constant leaf node (i.e., a {@link ConstantLeafNode}).
   *
   * @param node the node to check
   * @return {@code true} if the node is a constant leaf node, {@code false} otherwise
   */
  public static boolean isLeafWithConstantOperand(final ConditionNode node) {
    return node instanceof ConstantLeafNode;
  }

  /**
   * Switch a boolean operator: invert "OR" with "AND" and vice-versa.
   *
   * @param operator the boolean operator to switch
   * @return the switched boolean operator
   */
  public static BooleanOperator switchOrAndOperator(final BooleanOperator operator) {
    // NOT has no dual in this switch and throws, so callers must only pass AND or OR.
    switch (operator) {
      case OR -> {
        return BooleanOperator.AND;
      }
      case AND -> {
        return BooleanOperator.OR;
      }
      default ->
          throw new IllegalArgumentException(
              "The operator " + operator.name() + " is not AND or OR.");
    }
  }
}
