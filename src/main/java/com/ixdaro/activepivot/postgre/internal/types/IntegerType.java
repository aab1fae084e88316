/*
 * Converts INTEGER values between Java Integer objects and PostgreSQL's int4 wire forms, either
 * decimal UTF-8 text or 4 big-endian bytes. Its INSTANCE serves as the element type of
 * ArrayIntegerType.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code INTEGER} SQL data type. */
public final class IntegerType extends APgDataType {

  public static final IntegerType INSTANCE = new IntegerType();

  private static final int OID = 23;
  private static final String NAME = "int4";

  private IntegerType() {
    super(
        OID,
        NAME,
        (short) Integer.BYTES,
        PgTypeCategoryCode.NUMERIC,
        standardCalciteType(SqlTypeName.INTEGER));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    return switch (formatCode) {
      // A Long or Short throws ClassCastException here; -7 becomes the bytes of "-7".
      case TEXT -> ((Integer) value).toString().getBytes(StandardCharsets.UTF_8);
      case BINARY -> ByteBuffer.allocate(Integer.BYTES).putInt((int) value).array();
    };
  }

  @Override
  public Object deserialize(byte[] value, final FormatCode formatCode) {
    return switch (formatCode) {
      // Values outside the int range, such as "3000000000", throw NumberFormatException.
      case TEXT -> Integer.valueOf(new String(value, StandardCharsets.UTF_8));
      // Only the first 4 bytes are read; fewer throw BufferUnderflowException.
      case BINARY -> ByteBuffer.wrap(value).getInt();
    };
  }

}
