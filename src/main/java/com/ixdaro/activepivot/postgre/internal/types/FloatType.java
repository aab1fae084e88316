/*
 * Converts FLOAT values, mapped to Calcite's REAL, between Java Float objects and PostgreSQL's
 * float4 wire forms. The text form is Float.toString output in UTF-8, and the binary form is 4
 * big-endian IEEE 754 bytes. Its INSTANCE is the element type of ArrayFloatType.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code FLOAT} SQL data type. */
public final class FloatType extends APgDataType {

  public static final FloatType INSTANCE = new FloatType();

  private static final short TYPE_LENGTH = Float.BYTES;
  private static final int OID = 700;
  private static final String NAME = "float4";

  private FloatType() {
    super(
        OID,
        NAME,
        TYPE_LENGTH,
        PgTypeCategoryCode.NUMERIC,
        standardCalciteType(SqlTypeName.REAL));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    return switch (formatCode) {
      // Only a Float is accepted; a Double throws ClassCastException. For example, 1.5f is written
      // as the text "1.5".
      case TEXT -> ((Float) value).toString().getBytes(StandardCharsets.UTF_8);
      case BINARY -> ByteBuffer.allocate(Float.BYTES).putFloat((float) value).array();
    };
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    return switch (formatCode) {
      // Text that Float.valueOf rejects throws NumberFormatException.
      case TEXT -> Float.valueOf(new String(value, StandardCharsets.UTF_8));
      // Only the first 4 bytes are read; fewer throw BufferUnderflowException.
      case BINARY -> ByteBuffer.wrap(value).getFloat();
    };
  }

}
