package com.ixdaro.database.internal.schema;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Class holding the information about a multi row vector column previously used to aggregate an
 * AggregateTable, looked up by the reflexive column name used inside the multi row vector and a
 * target name which is how it is referred to after creation in the aggregate.
 */
@Data
@AllArgsConstructor(staticName = "of")
public class MultiRowVectorColumn {
  private final String multiRowVectorColumnName;
  private final String targetName;

  /**
   * @param columnName The name of the column in the multi row vector to use and the generated field
   *     name after aggregation
   * @return a multi row vector with the same name in the vector and post aggregation
   */
  public static MultiRowVectorColumn unaliased(final String columnName) {
    // For example unaliased("price") gives multiRowVectorColumnName "price" and targetName
    // "price".
    return of(columnName, columnName);
  }
}
