package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code CHAR} SQL data type. */
public final class CharNType extends APgDataType {

  private static final int OID = 1042;
  private static final String NAME = "bpchar";

  /**
   * Constructor.
   *
   * @param size the length of the type in bytes
   */
  CharNType(final short size) {
    super(
        OID,
        NAME,
        size,
        PgTypeCategoryCode.STRING,
        standardCalciteType(SqlTypeName.CHAR));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    // The same UTF-8 bytes are used for text and binary, and no padding to the declared size is
    // applied.
    return ((String) value).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    // The string is decoded as-is and any trailing spaces are kept.
    return new String(value, StandardCharsets.UTF_8);
  }
}
