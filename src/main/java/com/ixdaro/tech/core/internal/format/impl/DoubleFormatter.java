package com.ixdaro.tech.core.internal.format.impl;

import java.util.Locale;

/**
 * Specific {@link NumberFormatter} implementation for {@link Double} objects.
 **/
public class DoubleFormatter extends NumberFormatter {

  /**
   * Fixed serial version for this Serializable formatter; change it only when the serialized form
   * changes incompatibly.
   */
  private static final long serialVersionUID = 60200L;

  /**
   * Constructor.
   *
   * @param locale Locale to use
   */
  public DoubleFormatter(final Locale locale) {
    super(locale);
  }

  /**
   * Constructor with costum format pattern.
   *
   * @param pattern the pattern to use.
   * @param locale  Locale to use
   */
  public DoubleFormatter(final Locale locale, final String pattern) {
    super(locale, pattern);
  }

  @Override
  public String toString() {
    return "Double Formatter";
  }

  @Override
  public String getType() {
    // Matches the "DOUBLE" key under which FormatterExtendedPlugin registers this class.
    return "DOUBLE";
  }
}
