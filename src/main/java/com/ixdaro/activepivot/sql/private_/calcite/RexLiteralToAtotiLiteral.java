/*
 * Converts a Calcite literal into a value of a requested Java class. A lookup table keyed by the
 * literal's SQL type together with the target class picks a dedicated converter for date, time,
 * timestamp and zoned-timestamp cases. Every other pairing is handed to Calcite's own getValueAs
 * conversion.
 */
package com.ixdaro.activepivot.sql.private_.calcite;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.TimestampWithTimeZoneString;

/**
 * Translates Calcite {@link RexLiteral} values to the Java types expected by Atoti.
 */
public final class RexLiteralToAtotiLiteral {

  private RexLiteralToAtotiLiteral() {}

  /**
   * Lookup key for the conversion table; as a record it compares by both components, so a freshly
   * built instance finds the matching entry.
   */
  private record TypeMapping(
      SqlTypeName calciteType,
      Class<?> atotiType
  ) {}

  @FunctionalInterface
  private interface ICalciteToAtotiConverter {
    Object convert(Object obj);
  }

  /**
   * An entry applies only when both the literal's SQL type and the requested class match; a DATE
   * literal requested as a String, for example, is absent and falls through to getValueAs.
   */
  private static final Map<TypeMapping, ICalciteToAtotiConverter> casts = Map.ofEntries(
      Map.entry(new TypeMapping(SqlTypeName.DATE, LocalDate.class), RexLiteralToAtotiLiteral::dateStringToLocalDate),
      Map.entry(new TypeMapping(SqlTypeName.TIME, LocalTime.class), RexLiteralToAtotiLiteral::stringToLocalTime),
      Map.entry(new TypeMapping(SqlTypeName.TIMESTAMP, LocalDateTime.class), RexLiteralToAtotiLiteral::stringToLocalDateTime),
      Map.entry(new TypeMapping(SqlTypeName.TIMESTAMP_TZ, ZonedDateTime.class), RexLiteralToAtotiLiteral::calciteStringToZonedDateTime),
      Map.entry(new TypeMapping(SqlTypeName.CHAR, ZonedDateTime.class), RexLiteralToAtotiLiteral::stringToZonedDateTime)
  );


  /**
   * An adapter from {@link RexLiteral} to Atoti literal.
   *
   * @param toTranslate A Calcite {@link RexLiteral}.
   * @param atotiType An Atoti-provided class.
   * @return Translated value of {@code atotiType} or value from {@link
   *     RexLiteral#getValueAs(Class)}.
   */
  public static Object translate(
      final RexLiteral toTranslate,
      final Class<?> atotiType
  ) {
    final TypeMapping mapping = new TypeMapping(toTranslate.getTypeName(), atotiType);
    if (casts.containsKey(mapping)) {
      // Passes the literal's raw value, which each converter casts to the form it expects for that
      // SQL type.
      return casts.get(mapping).convert(toTranslate.getValue());
    }

    return toTranslate.getValueAs(atotiType);
  }

  private static LocalDate dateStringToLocalDate(final Object input) {
    // The calendar is read through its own time zone before only the date part is kept.
    return ((GregorianCalendar)input).toZonedDateTime().toLocalDate();
  }

  private static LocalTime stringToLocalTime(final Object input) {
    return ((GregorianCalendar)input).toZonedDateTime().toLocalTime();
  }

  private static LocalDateTime stringToLocalDateTime(final Object input) {
    return ((GregorianCalendar)input).toZonedDateTime().toLocalDateTime();
  }

  private static ZonedDateTime calciteStringToZonedDateTime(final Object input) {
    final TimestampWithTimeZoneString ts = (TimestampWithTimeZoneString) input;

    // Days since epoch give the date, and milliseconds of day are scaled to nanoseconds; for
    // example, 1,500 ms becomes 1,500,000,000 ns, or 00:00:01.5, so the result keeps millisecond
    // precision.
    return ZonedDateTime.of(
        LocalDate.ofEpochDay(ts.getLocalDateString().getDaysSinceEpoch()),
        LocalTime.ofNanoOfDay(ts.getLocalTimeString().getMillisOfDay() * 1_000_000L),
        ts.getTimeZone().toZoneId()
    );
  }

  private static ZonedDateTime stringToZonedDateTime(final Object input) {
    // Text that does not match the shared zoned date-time format makes parse throw.
    return ZonedDateTime.parse(((NlsString)input).getValue(), CalciteDateAndTimeFormatter.CALCITE_ZONED_DATE_TIME_FORMATTER);
  }
}
