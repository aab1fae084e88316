/*
 * Converts PostgreSQL's internal name type between Java Strings and bytes, reporting a fixed size
 * of 64 and mapping to Calcite's VARCHAR.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the PostgreSQL internal {@code NAME} data type. */
public final class NameType extends APgDataType {

  public static final NameType INSTANCE = new NameType();

  private static final short TYPE_LENGTH = 64;
  private static final int OID = 19;
  private static final String NAME = "name";

  private NameType() {
    super(
        OID,
        NAME,
        TYPE_LENGTH,
        PgTypeCategoryCode.STRING,
        standardCalciteType(SqlTypeName.VARCHAR));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    // Encoding is delegated to VarCharType's static helper, and the format code is ignored, so
    // text and binary output are the same.
    return VarCharType.serialize((String) value);
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    // Bytes are decoded as UTF-8 whatever the format code.
    return new String(value, StandardCharsets.UTF_8);
  }
}
