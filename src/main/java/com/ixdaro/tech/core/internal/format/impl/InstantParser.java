package com.ixdaro.tech.core.internal.format.impl;

import java.time.Instant;

/**
 * Parse {@link Instant} dates using a {@link java.time.format.DateTimeFormatter}.
 **/
public class InstantParser extends ATemporalParser<Instant> {

  /**
   * Empty constructor. Should only be used by the plugin system. Defaults to the ISO date pattern
   */
  public InstantParser() {
    // Optional sections accept either a date alone or a date with time; a missing time becomes
    // midnight and a missing zone becomes UTC through lenientInstantFrom.
    this("yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]]['Z']");
  }

  /**
   * Specific constructor.
   *
   * @param datePattern date pattern {@link String}.
   */
  public InstantParser(final String datePattern) {
    super(datePattern);
  }

  @Override
  public Instant doParse(final CharSequence sequence) {
    // Conversion goes through lenientInstantFrom, so partial inputs are completed rather than
    // rejected.
    return this.formatter.parse(sequence, DateTimeUtils::lenientInstantFrom);
  }

  @Override
  public String keyPrefix() {
    return INSTANT;
  }


}
