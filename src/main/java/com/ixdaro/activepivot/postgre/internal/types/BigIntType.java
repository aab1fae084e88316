/*
 * Converts BIGINT values between Java Long objects and PostgreSQL's int8 wire forms. The text form
 * is decimal UTF-8, the binary form is 8 big-endian bytes, and the single shared INSTANCE reports
 * a fixed size of Long.BYTES.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code BIGINT} SQL data type. */
public final class BigIntType extends APgDataType {

  public static final BigIntType INSTANCE = new BigIntType();

  private static final short TYPE_LENGTH = Long.BYTES;
  private static final int OID = 20;
  private static final String NAME = "int8";

  private BigIntType() {
    super(
        OID,
        NAME,
        TYPE_LENGTH,
        PgTypeCategoryCode.NUMERIC,
        standardCalciteType(SqlTypeName.BIGINT));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    return switch (formatCode) {
      // The value must be a Long; an Integer throws ClassCastException. For example, 42 is sent as
      // the two bytes of "42".
      case TEXT -> ((Long) value).toString().getBytes(StandardCharsets.UTF_8);
      case BINARY -> ByteBuffer.allocate(Long.BYTES).putLong((long) value).array();
    };
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    return switch (formatCode) {
      // Text that is not a valid long, such as "1.0", throws NumberFormatException.
      case TEXT -> Long.valueOf(new String(value, StandardCharsets.UTF_8));
      // Fewer than 8 bytes throws BufferUnderflowException; bytes past the eighth are ignored.
      case BINARY -> ByteBuffer.wrap(value).getLong();
    };
  }

}
