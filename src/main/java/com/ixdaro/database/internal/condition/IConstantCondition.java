package com.ixdaro.database.internal.condition;

/** A {@link ICondition} with a constant operand. */
public interface IConstantCondition extends IBaseCondition {

  /**
   * Returns the operand of this condition.
   *
   * @return the condition operand.
   */
  Object getOperand();
}
