package com.ixdaro.tech.core.internal.format.impl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates, {@link Date java.util.Date} or {@link TemporalAccessor java.time} values, with a
 * {@link DateTimeFormatter} pattern. The values holding an instant are shown in the zone of the
 * system.
 */
public class DateFormatter extends APatternFormatter {

  private static final long serialVersionUID = 60200L;

  /** The pattern used when none is given. */
  public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

  /** The formatter of the pattern, rebuilt after deserialization. */
  protected transient DateTimeFormatter formatter;

  public DateFormatter(final Locale locale) {
    this(locale, DEFAULT_PATTERN);
  }

  public DateFormatter(final Locale locale, final String pattern) {
    super(locale, pattern);
  }

  @Override
  public String format(final Object objectToFormat) {
    if (objectToFormat == null) {
      return formatNull();
    }
    // The formatter is built lazily because the transient field is null after deserialization.
    // Concurrent first calls may each build one, and both are equal.
    if (this.formatter == null) {
      // With this override zone, any value holding an instant, a ZonedDateTime included, is shown
      // in the system zone.
      this.formatter = DateTimeFormatter.ofPattern(this.pattern, this.locale).withZone(ZoneId.systemDefault());
    }
    try {
      if (objectToFormat instanceof Date date) {
        return this.formatter.format(date.toInstant());
      } else if (objectToFormat instanceof TemporalAccessor temporal) {
        return this.formatter.format(temporal);
      }
    } catch (final RuntimeException e) {
      // A pattern asking for fields the value does not have, such as hours for a LocalDate.
    }
    // Other types, and values the pattern cannot render, are shown by toString.
    return String.valueOf(objectToFormat);
  }

  @Override
  public String getType() {
    return "DATE";
  }
}
