package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IDynamicCondition;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Leaf node representing an actual condition on a field, like "myField IN %parameterConditions%"
 * with an {@link LeafOperation} and a dynamic operand.
 *
 */
public class DynamicLeafNode extends ALeafNodeToEvaluate {

  /** Name of the parameter whose value will be the operand. */
  @Getter final String parameterName;

  /**
   * Create a {@link DynamicLeafNode} from a {@link IDynamicCondition}.
   *
   * @param dynamicCondition the dynamic condition from which to create the node
   */
  DynamicLeafNode(IDynamicCondition dynamicCondition) {
    // Only the first field path is used; a dynamic leaf applies to a single field.
    this(
        ConditionTreeUtils.implementationCodeToLeafOperation(dynamicCondition.getImplementationCode()),
        dynamicCondition.getFieldPaths().get(0),
        dynamicCondition.getParameterName(),
        null);
  }

  /**
   * Create a dynamic leaf node.
   *
   * @param operator the operator to apply on the field
   * @param field the field to which the node applies
   * @param parameterName the name of the parameter whose value will be the operand
   * @param parent the parent node
   */
  public DynamicLeafNode(
      LeafOperation operator, FieldPath field, String parameterName, LogicalNode parent) {
    // The parameter name is part of the key, so leaves using different parameters are never
    // equivalent, even on the same field and operator.
    super(parent, operator, field, new DynamicLeafNodeKey(operator, field, parameterName));
    this.parameterName = parameterName;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return String.join(" ", getField().toString(), getOperator().name(), parameterName);
  }

  /** {@inheritDoc} */
  @Override
  public DynamicLeafNode spawnCopy(LogicalNode newParent) {
    // The copy keeps operator, field and parameter name, so its key is equal to the original's.
    return new DynamicLeafNode(getOperator(), getField(), parameterName, newParent);
  }

  /**
   * Specific node key to identify {@link DynamicLeafNode}.
   *
   * <p>{@link DynamicLeafNode}s are equivalent if they are equivalent in their own definition, and
   * if they have the same operator and field constraint.
   */
  @EqualsAndHashCode(callSuper = true)
  private static final class DynamicLeafNodeKey extends LeafNodeToEvaluateKey {
    /** Name of the parameter whose value will be the operand. */
    private final String parameterName;

    private DynamicLeafNodeKey(LeafOperation operator, FieldPath field, String parameterName) {
      super(operator, field);
      this.parameterName = parameterName;
    }
  }
}
