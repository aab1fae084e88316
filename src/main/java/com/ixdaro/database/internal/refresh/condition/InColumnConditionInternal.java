/*
 * Condition that a column's value is one of a set of values, printed such as col IN [1, 2].
 */
package com.ixdaro.database.internal.refresh.condition;

import java.util.Set;

import lombok.Value;

@Value
public class InColumnConditionInternal implements IColumnConditionInternal {

  String columnIdentifier;

  Set<Object> values;

  @Override
  public String toString() {
    return this.columnIdentifier + " IN " + this.values;
  }
}
