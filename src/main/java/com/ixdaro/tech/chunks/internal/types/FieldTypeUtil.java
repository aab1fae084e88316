/*
 * Turns an int data type code into a FieldType builder, deriving content type, nullability and
 * empty-string support from that code through ContentType and Types.
 */
package com.ixdaro.tech.chunks.internal.types;

import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;

public class FieldTypeUtil {

  private FieldTypeUtil() {
  }

  public static FieldType.FieldTypeBuilder from(int dataType) {
    final IFieldType fieldType = FieldType
        .builder()
        .contentType(ContentType.fromType(dataType))
        .nullable(Types.isNullable(dataType))
        .supportEmptyString(Types.supportEmptyString(dataType))
        .build();
    // Returns a builder seeded from the built type, so callers can still change fields before
    // building.
    return FieldType.from(fieldType);
  }

}
