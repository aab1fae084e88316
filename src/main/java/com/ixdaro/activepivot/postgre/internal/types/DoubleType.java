/*
 * Converts DOUBLE values between Java Double objects and PostgreSQL's float8 wire forms. The text
 * form is Double.toString output in UTF-8, and the binary form is 8 big-endian IEEE 754 bytes.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code DOUBLE} SQL data type. */
public final class DoubleType extends APgDataType {

  public static final DoubleType INSTANCE = new DoubleType();

  private static final short TYPE_LENGTH = Double.BYTES;
  private static final int OID = 701;
  private static final String NAME = "float8";

  private DoubleType() {
    super(
        OID,
        NAME,
        TYPE_LENGTH,
        PgTypeCategoryCode.NUMERIC,
        standardCalciteType(SqlTypeName.DOUBLE));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    return switch (formatCode) {
      // Only a Double is accepted; a Float or Integer throws ClassCastException. The text uses
      // Java notation, so large values and NaN appear as Double.toString writes them, for example
      // 1.0E10.
      case TEXT -> ((Double) value).toString().getBytes(StandardCharsets.UTF_8);
      case BINARY -> ByteBuffer.allocate(Double.BYTES).putDouble((double) value).array();
    };
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    return switch (formatCode) {
      // Double.valueOf accepts the same notation back, including NaN and Infinity.
      case TEXT -> Double.valueOf(new String(value, StandardCharsets.UTF_8));
      // Fewer than 8 bytes throw BufferUnderflowException.
      case BINARY -> ByteBuffer.wrap(value).getDouble();
    };
  }

}
