/*
 * Condition that is always false, shared through one singleton and printed as "false".
 */
package com.ixdaro.database.internal.refresh.condition;

import lombok.Value;

@Value
public class FalseColumnConditionInternal implements IColumnConditionInternal {

  public static final FalseColumnConditionInternal INSTANCE = new FalseColumnConditionInternal();

  /**
   * The private constructor leaves INSTANCE as the only object.
   */
  private FalseColumnConditionInternal() {};

  @Override
  public String toString() {
    return "false";
  }
}
