package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for simplifying usage of Java {@link java.time} API.
 * <p>
 * This class provides static utility methods for date/time based conversions and formatting.
 */
public final class DateTimeUtils {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerSwitcher
      .select(LoggerFactory.getLogger(TechLoggerConstants.UTILITIES_LOGGER.getName()), LoggerFactory.getLogger(DateTimeUtils.class));

  /**
   * Private constructor.
   */
  private DateTimeUtils() {
    // not called
  }

  /**
   * Returns a new {@link LocalDateTime} from the given {@link TemporalAccessor}.
   * <p>If the given {@link TemporalAccessor} does not contains any
   * {@link java.time.LocalDate date information}, these latter will be set to the current date.
   * If time information is missing a {@link DateTimeException} is thrown.
   *
   * @param temporal the target {@link TemporalAccessor}
   * @return a new {@link LocalDateTime} from the given {@link TemporalAccessor}, with missing
   * {@link java.time.LocalDate date information} set to the current date.
   * @throws DateTimeException if the given {@link TemporalAccessor} does not contains any
   *                           time information.
   */
  public static LocalDateTime dateLenientLDTFrom(TemporalAccessor temporal) {
    // Values that already carry both a date and a time are returned or converted directly, with no
    // defaulting.
    if (temporal instanceof LocalDateTime localDateTime) {
      return localDateTime;
    }

    if (temporal instanceof ZonedDateTime zonedDateTime) {
      return zonedDateTime.toLocalDateTime();
    }

    if (temporal instanceof OffsetDateTime offsetDateTime) {
      return offsetDateTime.toLocalDateTime();
    }

    LocalTime time;
    try {
      // Time is required here, so it is read first and a missing time fails before any date is
      // looked up.
      time = LocalTime.from(temporal);
    } catch (DateTimeException e) {
      throw new DateTimeException(
        "Unable to obtain "
            + LocalDateTime.class.getSimpleName()
            + " from "
            + temporal
            + ".", e);
    }

    LocalDate date;
    try {
      date = LocalDate.from(temporal);
    } catch (DateTimeException e) {
      LOGGER.atDebug().log(() -> "No " + LocalDate.class.getSimpleName() + " information found in "
          + temporal + ". Defaulting to the current date.");
      // A missing date falls back to today in the system default zone, so the result depends on
      // when the call is made.
      date = LocalDate.now();
    }
    return LocalDateTime.of(date, time);
  }

  /**
   * Returns a new {@link LocalDateTime} from the given {@link TemporalAccessor}.
   * <p>If the given {@link TemporalAccessor} does not contains any
   * {@link java.time.LocalTime time information}, these latter will be set to 00:00:00.
   * If date information is missing a {@link DateTimeException} is thrown.
   *
   * @param temporal the target {@link TemporalAccessor}
   * @return a new {@link LocalDateTime} from the given {@link TemporalAccessor}, with missing
   * {@link java.time.LocalTime time information} set to 00:00:00.
   * @throws DateTimeException if the given {@link TemporalAccessor} does not contains any
   *                           date information.
   */
  public static LocalDateTime timeLenientLDTFrom(TemporalAccessor temporal) {
    // Values that already carry both a date and a time are returned or converted directly, with no
    // defaulting.
    if (temporal instanceof LocalDateTime localDateTime) {
      return localDateTime;
    }

    if (temporal instanceof ZonedDateTime zonedDateTime) {
      return zonedDateTime.toLocalDateTime();
    }

    if (temporal instanceof OffsetDateTime offsetDateTime) {
      return offsetDateTime.toLocalDateTime();
    }

    LocalDate date;
    try {
      // Date is required here; unlike its twin method, the error message uses the fully qualified
      // class name.
      date = LocalDate.from(temporal);
    } catch (DateTimeException ex) {
      throw new DateTimeException(
        "Unable to obtain "
            + LocalDateTime.class.getName()
            + " from "
            + temporal
            + ".", ex);      
    }
    LocalTime time;
    try {
      time = LocalTime.from(temporal);
    } catch (DateTimeException e) {
      LOGGER.atDebug().log(() -> "No " + LocalTime.class.getSimpleName() + " information found in "
          + temporal + ". Setting time to default 00:00:00.");      
      // A missing time becomes midnight, so a plain LocalDate of 2023-02-06 yields
      // 2023-02-06T00:00.
      time = LocalTime.of(0, 0, 0);
    }
    return LocalDateTime.of(date, time);
  }

  /**
   * Returns a new {@link LocalDateTime} from the given {@link TemporalAccessor}.
   * <p>This API will first attempt to use a {@link LocalDate} to obtain additional information.
   * If this fails, an attempt is made to use a {@link LocalTime} instead.
   *
   * @param temporal the date to convert
   * @return a new {@link LocalDateTime} from the given {@link TemporalAccessor}
   * @throws DateTimeException if the given {@link TemporalAccessor} does not contains any
   *                           date/time information.
   */
  public static LocalDateTime lenientLDTFrom(TemporalAccessor temporal) {
    try {
      // The date-first attempt runs first: a value holding both date and time succeeds here, and a
      // time-only value falls through to the current-date variant.
      return timeLenientLDTFrom(temporal);
    } catch (java.time.DateTimeException e) {
      try {
        return dateLenientLDTFrom(temporal);
      } catch (java.time.DateTimeException e1) {
        // Only the second failure is kept as the cause; the first attempt's exception is dropped.
        throw new DateTimeException("Unable to obtain "
          + LocalDateTime.class.getSimpleName()
          + " from "
          + temporal
          + ".", e1);
      }
    }
  }

  /**
   * Returns a new {@link ZonedDateTime} from the given {@link TemporalAccessor}.
   * <p>This API will attempt to obtain a {@link ZonedDateTime} in this order:
   * <li>Return the given {@link TemporalAccessor} if it is a {@link ZonedDateTime}
   * <li>Try to use an {@link LocalDateTime} and {@link ZoneId}
   * <li>Try to use an {@link LocalDateTime} and system default {@link ZoneId}
   *
   * @param temporal the date to convert
   * @return a new {@link ZonedDateTime} from the given {@link TemporalAccessor}
   * @throws DateTimeException if the given {@link TemporalAccessor} does not contains any
   *                           date/time information.
   */
  public static ZonedDateTime lenientZDTFrom(TemporalAccessor temporal) {
    if (temporal instanceof ZonedDateTime zonedDateTime) {
      return zonedDateTime;
    }

    LocalDateTime dateTime;
    try {
      dateTime = DateTimeUtils.lenientLDTFrom(temporal);
    } catch (DateTimeException ex) {
      throw new DateTimeException("Unable to obtain "
          + ZonedDateTime.class.getSimpleName()
          + " from "
          + temporal
          + ".", ex);
    }

    ZoneId zone;
    try {
      // A zone found in the input wins; otherwise the system default zone applies, so the same
      // input can map to different instants on different machines.
      zone = ZoneId.from(temporal);
    } catch (DateTimeException e) {
      LOGGER.atDebug().log(() -> "No " + ZoneId.class.getSimpleName() + " information found in " + temporal + ". "
          + "The system default will be used.");
      zone = ZoneId.systemDefault();
    }
    return ZonedDateTime.of(dateTime, zone);
  }

  /**
   * Returns a new {@link Instant} from the given {@link TemporalAccessor}.
   * <p>This API will attempt to obtain a {@link Instant} in this order:
   * <li>Return the given {@link TemporalAccessor} if it is an {@link Instant}
   * <li>Try to use an {@link LocalDateTime} and {@link ZoneId}
   * <li>Try to use an {@link LocalDateTime} and the UTC offset
   *
   * @param temporal the date to convert
   * @return a new {@link Instant} from the given {@link TemporalAccessor}
   * @throws DateTimeException if the given {@link TemporalAccessor} does not contains any
   *                           date/time information.
   */
  public static Instant lenientInstantFrom(TemporalAccessor temporal) {
    if (temporal instanceof Instant instant) {
      return instant;
    }

    LocalDateTime dateTime;
    try {
      dateTime = DateTimeUtils.lenientLDTFrom(temporal);
    } catch (DateTimeException ex) {
      throw new DateTimeException("Unable to obtain "
          + Instant.class.getSimpleName()
          + " from "
          + temporal
          + ".", ex);
    }

    ZoneId zone;
    try {
      zone = ZoneId.from(temporal);
    } catch (DateTimeException e) {
      // Unlike lenientZDTFrom, a missing zone defaults to UTC here, so results do not depend on
      // the system default zone.
      zone = ZoneOffset.UTC;
    }
    ZonedDateTime zonedDateTime = ZonedDateTime.of(dateTime, zone);
    try {
      // Epoch seconds and nanos are read from the zoned value and recombined, keeping sub-second
      // precision.
      long instantSecs = zonedDateTime.getLong(ChronoField.INSTANT_SECONDS);
      int nanoOfSecond = zonedDateTime.getNano();
      return Instant.ofEpochSecond(instantSecs, nanoOfSecond);
    } catch (DateTimeException ex) {
      throw new DateTimeException("Unable to obtain "
        + Instant.class.getSimpleName()
        + " from "
        + temporal
        + ".", ex);
    }
  }

  /**
   * Returns a {@link String} representation of a given {@link Duration} factorized in human
   * "contextualized terms".
   * <p>ex: {@literal 2.72ms}, {@literal 42s} or {@literal 1ns}
   *
   * @param duration the {@link Duration} to format. Can be {@code null}.
   * @return a {@link String} representation of a given {@link Duration} factorized in human
   * "contextualized terms". Null {@link Duration} is associated to the value "null".
   */
  public static String formatDuration(final Duration duration) {
    if (duration == null) {
      return "null";
    }

    // Uses the default-locale number format, so the decimal separator and rounding follow the JVM
    // locale.
    final NumberFormat durationFormat = NumberFormat.getNumberInstance();

    // The unit is chosen from the magnitude and the sign reapplied afterwards, so -2,500,000 ns
    // prints as "-2.5ms".
    final long nanoseconds = Math.abs(duration.toNanos());
    final int sign = duration.isNegative() ? -1 : 1;

    // Each threshold picks the largest unit whose value is at least 1: 1,500 ns gives 1.5
    // microseconds, 999 ns stays in nanoseconds.
    double value = nanoseconds * 1e-9;
    if (value >= 1.0) {
      // labelSecond
      return durationFormat.format(sign * value) + "s";
    }
    value = nanoseconds * 1e-6;
    if (value >= 1.0) {
      // labelMilliSecond
      return durationFormat.format(sign * value) + "ms";
    }
    value = nanoseconds * 1e-3;
    if (value >= 1.0) {
      // labelMicroSecond
      return durationFormat.format(sign * value) + "\u03BCs";
    }
    return durationFormat.format(sign * nanoseconds) + "ns";


  }

  /**
   * Renders a duration in human readable words.
   * <p>
   * Example: a duration {@code duration} of 3 hours, 14 minutes, 5 seconds and 123 milliseconds will
   * format as:
   * <blockquote>{@code
   * DateTimeUtils.formatDurationWords(duration);
   * }</blockquote>
   * and you will get
   * <pre>
   * 3 hours 14 minutes 5 seconds
   * </pre>
   * <p>Leading and trailing zero elements are suppressed.
   *
   * @param duration a Duration. MUST NOT be null
   * @return human readable duration.
   */
  public static String formatDurationWords(final Duration duration) {
    // Sub-millisecond parts are truncated by toMillis, and both flags drop leading and trailing
    // zero units.
    return DurationFormatUtils.formatDurationWords(duration.toMillis(), true, true);
  }
}
