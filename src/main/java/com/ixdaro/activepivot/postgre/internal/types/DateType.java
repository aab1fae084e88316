/*
 * Converts DATE values between Java LocalDate objects and PostgreSQL's date wire forms. The text
 * form is ISO yyyy-MM-dd, and the binary form is a 4-byte day count relative to 2000-01-01.
 * Serialization also takes Integer inputs, which it first turns into a LocalDate through
 * GaqResultUtil.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.sql.private_.calcite.GaqResultUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;

import org.apache.calcite.sql.type.SqlTypeName;

/** Type for the {@code DATE} SQL data type. */
public final class DateType extends APgDataType {

  public static final DateType INSTANCE = new DateType();

  private static final short TYPE_LENGTH = Integer.BYTES;
  private static final int OID = 1082;
  private static final String NAME = "date";

  /** Binary dates are sent as a number of days since 2000-01-01. */
  private static final long EPOCH_OFFSET =
      LocalDate.of(2000, Month.JANUARY, 1).toEpochDay();

  private DateType() {
    super(
        OID,
        NAME,
        TYPE_LENGTH,
        PgTypeCategoryCode.DATE_TIME,
        standardCalciteType(SqlTypeName.DATE));
  }

  @Override
  public byte[] serialize(final Object value, final FormatCode formatCode) {
    // An Integer is handed to unixDateToLocalDate as a day count; every other value must be a
    // LocalDate or the cast throws ClassCastException.
    var localDate = value instanceof Integer epochDay
        ? GaqResultUtil.AtotiDateAndTimeResultUtil.unixDateToLocalDate(epochDay) : (LocalDate) value;

    return switch (formatCode) {
      case TEXT -> DateTimeFormatter.ISO_LOCAL_DATE.format(localDate)
          .getBytes(StandardCharsets.UTF_8);

      // The offset is 10957 days, so 2000-01-02 (epoch day 10958) is sent as 1 and 1999-12-31 as
      // -1.
      case BINARY -> ByteBuffer.allocate(Integer.BYTES)
          .putInt((int) (localDate.toEpochDay() - EPOCH_OFFSET)).array();
    };
  }

  @Override
  public Object deserialize(final byte[] value, final FormatCode formatCode) {
    return switch (formatCode) {
      // ISO_LOCAL_DATE needs the full yyyy-MM-dd form; any other text throws
      // DateTimeParseException.
      case TEXT -> LocalDate.parse(new String(value, StandardCharsets.UTF_8),
          DateTimeFormatter.ISO_LOCAL_DATE);

      // Adding the offset back mirrors serialization, so an int of 1 decodes to 2000-01-02.
      case BINARY -> LocalDate.ofEpochDay(ByteBuffer.wrap(value).getInt() + EPOCH_OFFSET);
    };
  }

}
