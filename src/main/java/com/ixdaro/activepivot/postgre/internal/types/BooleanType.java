/*
 * Converts BOOLEAN values between Java booleans and PostgreSQL's bool wire forms. Text output is a
 * single 't' or 'f' byte and binary output a single byte of 1 or 0, while text input is matched
 * against a fixed set of accepted spellings of true.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Set;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code BOOLEAN} SQL data type. */
public final class BooleanType extends APgDataType {

  public static final BooleanType INSTANCE = new BooleanType();

  private static final int OID = 16;
  private static final String NAME = "bool";

  private static final byte[] TEXT_TRUE = { 't' };
  private static final byte[] TEXT_FALSE = { 'f' };
  /**
   * ByteBuffer equality and hashing depend on the remaining bytes, so a freshly wrapped input
   * finds a matching entry by content. Any spelling outside this set, such as "True" or "yes",
   * reads as false.
   */
  private static final Collection<ByteBuffer> TRUTH_VALUES =
      Set.of(
          ByteBuffer.wrap(new byte[] { '1' }),
          ByteBuffer.wrap(new byte[] { 't' }),
          ByteBuffer.wrap(new byte[] { 'T' }),
          ByteBuffer.wrap(new byte[] { 't', 'r', 'u', 'e' }),
          ByteBuffer.wrap(new byte[] { 'T', 'R', 'U', 'E' }));

  private BooleanType() {
    super(
        OID,
        NAME,
        (short) 1,
        PgTypeCategoryCode.BOOLEAN,
        standardCalciteType(SqlTypeName.BOOLEAN));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    // A null value fails this unboxing with a NullPointerException.
    final boolean isTrue = (boolean) value;
    return switch (formatCode) {
      case TEXT -> isTrue ? TEXT_TRUE : TEXT_FALSE;
      case BINARY -> ByteBuffer.allocate(1).put((byte) (isTrue ? 1 : 0)).array();
    };
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    return switch (formatCode) {
      case TEXT -> TRUTH_VALUES.contains(ByteBuffer.wrap(value));
      // Only a first byte of 1 means true; an empty array throws ArrayIndexOutOfBoundsException.
      case BINARY -> (value[0] == 1);
    };
  }

}
