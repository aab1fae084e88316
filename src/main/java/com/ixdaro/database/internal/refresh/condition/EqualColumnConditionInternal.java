package com.ixdaro.database.internal.refresh.condition;

import lombok.Value;

@Value
public class EqualColumnConditionInternal implements IColumnConditionInternal {

  /**
   * Neither field is null-checked, like the In condition.
   */
  String columnIdentifier;

  Object value;

  @Override
  public String toString() {
    // A null part prints as "null", e.g. "x = null".
    return this.columnIdentifier + " = " + this.value;
  }
}
