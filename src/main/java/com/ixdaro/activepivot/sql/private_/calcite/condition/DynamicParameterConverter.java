/*
 * Maps java.time values to Calcite date, time, timestamp and zoned timestamp literals, all with
 * precision 0. Any other value, including null, goes to makeLiteral with the target type;
 * targetType is used only in that branch.
 */
package com.ixdaro.activepivot.sql.private_.calcite.condition;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;
import org.apache.calcite.util.TimestampWithTimeZoneString;

/**
 * Converts bound dynamic parameter values into Calcite literals compatible with a target type.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DynamicParameterConverter {

  public static RexLiteral convertToLiteral(
      Object value, RelDataType targetType, RexBuilder rexBuilder) {
    return switch (value) {
      // Days since 1970-01-01, narrowed to int; for example, 1970-01-02 gives 1.
      case LocalDate localDate ->
          rexBuilder.makeDateLiteral(DateString.fromDaysSinceEpoch((int) localDate.toEpochDay()));
      // Nanoseconds of the day are truncated to milliseconds, so 01:00:00.0005 gives 3600000. The
      // largest value, 86399999, fits in an int.
      case LocalTime localTime ->
          rexBuilder.makeTimeLiteral(
              TimeString.fromMillisOfDay(
                  (int) TimeUnit.NANOSECONDS.toMillis(localTime.toNanoOfDay())),
              0);
      case LocalDateTime localDateTime -> {
        var ts = buildTimestampString(localDateTime);
        yield rexBuilder.makeTimestampLiteral(ts, 0);
      }
      // The local wall-clock time is kept and the zone is attached as a TimeZone, not converted to
      // UTC.
      case ZonedDateTime zonedDateTime -> {
        var ts =
            new TimestampWithTimeZoneString(
                buildTimestampString(zonedDateTime.toLocalDateTime()),
                TimeZone.getTimeZone(zonedDateTime.getZone()));
        yield rexBuilder.makeTimestampTzLiteral(ts, 0);
      }
      case null, default -> rexBuilder.makeLiteral(value, targetType);
    };
  }

  private static TimestampString buildTimestampString(LocalDateTime localDateTime) {
    TimestampString ts =
        new TimestampString(
            localDateTime.getYear(),
            localDateTime.getMonthValue(),
            localDateTime.getDayOfMonth(),
            localDateTime.getHour(),
            localDateTime.getMinute(),
            localDateTime.getSecond());
    // The whole-second fields are set first, then withNanos adds the fraction of a second.
    return ts.withNanos(localDateTime.getNano());
  }
}
