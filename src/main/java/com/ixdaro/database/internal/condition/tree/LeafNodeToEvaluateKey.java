package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;

import lombok.EqualsAndHashCode;

/**
 * Key of an {@link ALeafNodeToEvaluate}: such leaves are equivalent when they have the same
 * operator, the same field, and whatever the subclasses of this key add (the operand).
 */
@EqualsAndHashCode(callSuper = true)
public class LeafNodeToEvaluateKey extends LeafNodeKey {

  /** Field the leaf applies to. */
  private final FieldPath field;

  protected LeafNodeToEvaluateKey(LeafOperation operator, FieldPath field) {
    // With callSuper = true, equality compares the operator from the parent key as well as this
    // field.
    super(operator);
    this.field = field;
  }
}
