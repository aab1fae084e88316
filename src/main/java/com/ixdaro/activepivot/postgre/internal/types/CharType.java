/*
 * Converts PostgreSQL's one-byte internal char type between Java characters and UTF-8 bytes,
 * ignoring the format code so that text and binary forms are identical.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the PostgreSQL internal {@code CHAR} data type. */
public final class CharType extends APgDataType {

  public static final CharType INSTANCE = new CharType();

  private static final int OID = 18;
  private static final String NAME = "char";

  private CharType() {
    super(
        OID,
        NAME,
        (short) 1,
        PgTypeCategoryCode.INTERNAL,
        typeFactory.createSqlType(SqlTypeName.CHAR, 1));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    // A one-character String is accepted as it is; any other input must be a Character, so a
    // longer String throws ClassCastException.
    if (value instanceof final String str && str.length() == 1) {
      return str.getBytes(StandardCharsets.UTF_8);
    }
    return ((Character) value).toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    // Only the first decoded character is returned, boxed as a Character; an empty array makes
    // charAt throw StringIndexOutOfBoundsException.
    return new String(value, StandardCharsets.UTF_8).charAt(0);
  }
}
