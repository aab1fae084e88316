/*
 * Condition that is always true, shared through one singleton and printed as "true".
 */
package com.ixdaro.database.internal.refresh.condition;

import lombok.Value;

@Value
public class TrueColumnConditionInternal implements IColumnConditionInternal {

  public static final TrueColumnConditionInternal INSTANCE = new TrueColumnConditionInternal();

  /**
   * The private constructor leaves INSTANCE as the only object.
   */
  private TrueColumnConditionInternal() {};

  @Override
  public String toString() {
    return "true";
  }
}
