package com.ixdaro.tech.core.internal.format.impl;

import java.io.Serializable;
import java.util.Locale;

/** Superclass of localized part. A {@link Locale} can optionally be specified. */
public abstract class ALocalizable implements Serializable {

  private static final long serialVersionUID = 60100L;

  /** {@link Locale} used in parsing. */
  protected final Locale locale;

  /** @param locale {@link Locale} to use when parsing */
  protected ALocalizable(Locale locale) {
    // The locale may be null, and getLocale then returns null.
    this.locale = locale;
  }

  /** Return the {@link Locale} used in this parser. */
  public Locale getLocale() {
    return this.locale;
  }
}
