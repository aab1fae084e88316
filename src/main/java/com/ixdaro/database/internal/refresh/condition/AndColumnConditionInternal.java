/*
 * Conjunction of column conditions, printed with its sub-conditions joined, such as AND{a IN [1],
 * true}, or AND{} when empty.
 */
package com.ixdaro.database.internal.refresh.condition;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Value;

@Value
public class AndColumnConditionInternal implements IColumnConditionInternal {

  /**
   * Lombok rejects a null list when the condition is built.
   */
  @NonNull List<IColumnConditionInternal> subConditions;

  @Override
  public String toString() {
    return "AND"
        + this.subConditions.stream()
            .map(IColumnConditionInternal::toString)
            .collect(Collectors.joining(", ", "{", "}"));
  }
}
