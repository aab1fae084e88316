package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IConstantCondition;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Leaf node representing an actual condition on a field, like "myField IN (x, y, z)" with an
 * {@link LeafOperation} and a constant operand.
 *
 */
public class ConstantLeafNode extends ALeafNodeToEvaluate {

  /** Operand. */
  @Getter final Object operand;

  /**
   * The number of values in the operand. = 1 for a single value operand. = number of elements in
   * the collection when the operand is a collection.
   */
  @Getter final int operandSize;

  /**
   * Create a {@link ConstantLeafNode} from a {@link IConstantCondition}.
   *
   * @param constantCondition the constant condition from which to create the node
   */
  public ConstantLeafNode(IConstantCondition constantCondition) {
    // Only the first field path is used; a constant leaf applies to a single field.
    this(
        constantCondition.getFieldPaths().get(0),
        ConditionTreeUtils.implementationCodeToLeafOperation(constantCondition.getImplementationCode()),
        constantCondition.getOperand(),
        null);
  }

  /**
   * Create a constant leaf node.
   *
   * @param fieldPath the field to which the node applies
   * @param operator the operator to apply on the field
   * @param operand the constant operand
   * @param parent the parent node
   */
  public ConstantLeafNode(
      FieldPath fieldPath, LeafOperation operator, Object operand, LogicalNode parent) {
    // The key includes the operand, so two leaves on the same field and operator are equivalent
    // only if their operands are equal.
    super(parent, operator, fieldPath, new ConstantLeafNodeKey(operator, fieldPath, operand));
    this.operand = operand;
    // An IN operand must be a Collection, otherwise the cast throws. For IN (1, 2, 3) the size is
    // 3; any other operator counts as a single value.
    if (this.getOperator() == LeafOperation.IN) {
      this.operandSize = ((Collection<?>) this.operand).size();
    } else {
      this.operandSize = 1;
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return String.join(" ", getField().toString(), getOperator().name(), operand.toString());
  }

  /** {@inheritDoc} */
  @Override
  public ConstantLeafNode spawnCopy(LogicalNode newParent) {
    // The copy shares the same operand object rather than a duplicate.
    return new ConstantLeafNode(getField(), getOperator(), operand, newParent);
  }

  /**
   * Specific node key to identify {@link ConstantLeafNode}.
   *
   * <p>{@link ConstantLeafNode}s are equivalent if they are equivalent in their own definition, and
   * if they have the same operator and field constraint.
   */
  @EqualsAndHashCode(callSuper = true)
  private static final class ConstantLeafNodeKey extends LeafNodeToEvaluateKey {
    /** Constant operand. */
    private final Object operand;

    private ConstantLeafNodeKey(LeafOperation operator, FieldPath field, Object operand) {
      super(operator, field);
      this.operand = operand;
    }
  }
}
