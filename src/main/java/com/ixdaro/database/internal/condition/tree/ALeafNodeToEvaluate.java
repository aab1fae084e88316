package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;

import lombok.Getter;

/**
 * Leaf of a {@link ConditionTree} that must be evaluated on a field of the rows, like "myField = x"
 * or "myField IN %parameter%", as opposed to the constant TRUE and FALSE leaves.
 */
public abstract class ALeafNodeToEvaluate extends ALeafNode {

  /** Field the leaf applies to. */
  @Getter private final FieldPath field;

  /**
   * Create a leaf node to evaluate.
   *
   * @param parent the parent node
   * @param operator the operator to apply on the field
   * @param field the field to which the node applies
   * @param nodeKey the key identifying the leaf
   */
  ALeafNodeToEvaluate(
      LogicalNode parent, LeafOperation operator, FieldPath field, LeafNodeToEvaluateKey nodeKey) {
    super(parent, operator, nodeKey);
    // The field is stored without a check; leaf equivalence goes through nodeKey, not through this
    // field.
    this.field = field;
  }
}
