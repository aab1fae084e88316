package com.ixdaro.database.internal.condition.tree;

import lombok.EqualsAndHashCode;

/**
 * Key of an {@link ALeafNode}: leaves are equivalent when they have the same operator, and whatever
 * the subclasses of this key add.
 */
@EqualsAndHashCode
public class LeafNodeKey implements IConditionNodeKey {

  /** Operator of the leaf. */
  private final LeafOperation operator;

  /**
   * Lombok equality on this class compares only the operator.
   */
  protected LeafNodeKey(LeafOperation operator) {
    this.operator = operator;
  }
}
