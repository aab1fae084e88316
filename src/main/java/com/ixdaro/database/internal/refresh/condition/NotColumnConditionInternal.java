/*
 * Negation of one sub-condition, printed as NOT{...}; a null sub-condition is rejected when built.
 */
package com.ixdaro.database.internal.refresh.condition;

import lombok.NonNull;
import lombok.Value;

@Value
public class NotColumnConditionInternal implements IColumnConditionInternal {

  @NonNull IColumnConditionInternal subCondition;

  @Override
  public String toString() {
    return "NOT{" + this.subCondition + "}";
  }
}
