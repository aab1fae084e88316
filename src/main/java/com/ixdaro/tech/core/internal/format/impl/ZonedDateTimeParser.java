package com.ixdaro.tech.core.internal.format.impl;

import java.time.ZonedDateTime;

/**
 * A parser for {@link ZonedDateTime zoned date times}.
 *
 */
public class ZonedDateTimeParser extends ATemporalParser<ZonedDateTime> {

  /** Creates an instance with the default zoned date time pattern. */
  public ZonedDateTimeParser() {
    // Optional sections accept a plain date, a date-time with or without seconds and millis, and
    // an optional offset and bracketed zone id.
    this("yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']");
  }

  /**
   * @param pattern See {@link ITemporalParser#getPattern()}
   */
  public ZonedDateTimeParser(String pattern) {
    super(pattern);
  }

  @Override
  public ZonedDateTime doParse(CharSequence text) {
    // Missing fields are filled by the lenient conversion rather than rejecting partial input.
    return formatter.parse(text, DateTimeUtils::lenientZDTFrom);
  }

  @Override
  public String keyPrefix() {
    return ZONED_DATE_TIME;
  }
}
