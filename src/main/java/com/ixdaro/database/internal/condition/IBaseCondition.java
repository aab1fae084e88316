package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;

import java.util.List;

/** Base interface for all {@link ICondition} implementations. */
public interface IBaseCondition extends ICondition {

  /**
   * Returns the {@link ImplementationCode} of the condition.
   *
   * @return the implementation code (not null)
   */
  ImplementationCode getImplementationCode();

  /**
   * Returns if the condition has a constant operand value in its structure or not.
   *
   * @return <code>true</code> if the condition is a {@link IConstantCondition} and <code>false
   *     </code> if it is a {@link IDynamicCondition}.
   */
  boolean hasConstantOperand();

  /**
   * Returns the child conditions of a compound condition; leaf conditions return an empty list.
   */
  List<ICondition> getSubConditions();
}
