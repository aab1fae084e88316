package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IPatternFormatter;

import java.util.Locale;
import java.util.Objects;

/** Base of the {@link IPatternFormatter formatters} configured by a locale and a pattern. */
public abstract class APatternFormatter extends ALocalizable implements IPatternFormatter {

  private static final long serialVersionUID = 60200L;

  /** The pattern of this formatter, {@code null} for the default one of its locale. */
  protected final String pattern;

  /**
   * Constructor.
   *
   * @param locale the locale of the formatter
   * @param pattern the pattern of the formatter, {@code null} for the default one
   */
  protected APatternFormatter(final Locale locale, final String pattern) {
    super(locale);
    this.pattern = pattern;
  }

  @Override
  public String getPattern() {
    return this.pattern;
  }

  /**
   * Formats the absence of value.
   *
   * @return the empty string
   */
  protected String formatNull() {
    return "";
  }

  @Override
  public int hashCode() {
    // The class is included to agree with equals, which never matches across subclasses.
    return Objects.hash(getClass(), this.locale, this.pattern);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // Exact class comparison keeps equals symmetric between different subclasses.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    final APatternFormatter other = (APatternFormatter) obj;
    // A null pattern equals only another null pattern, even when the explicit pattern is the
    // locale's default.
    return Objects.equals(this.locale, other.locale) && Objects.equals(this.pattern, other.pattern);
  }
}
