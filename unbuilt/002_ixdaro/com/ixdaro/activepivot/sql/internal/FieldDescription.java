package com.ixdaro.activepivot.sql.internal;

import java.util.List;
import java.util.Optional;

import org.apache.calcite.rel.type.RelDataType;

/**
 * Describes a field for a query result.
 *
 * <p>This class is for internal use only.
 *
 * @param fieldName The name of the field.
 * @param dataType The data type of the field.
 * @param fieldOrigin The fully qualified name identifying the origin of the field.
 * @param fieldNumber The column number in the table or {@code Optional.empty} if no origin was found.
 */
public record FieldDescription(String fieldName, RelDataType dataType, List<String> fieldOrigin,
                               Optional<Short> fieldNumber) {

  /**
   * Field with no known origin: empty origin list and no column number.
   */
  public FieldDescription(String fieldName, RelDataType dataType) {
    this(fieldName, dataType, List.of(), Optional.empty());
  }
}
