package com.ixdaro.tech.core.internal.format.impl;

/**
 * Format similar to the {@link java.text.DecimalFormat} class, but custom formatting rules are applied.
 */
public interface ISingleSectionNumberFormat {

  /**
   * Format a {@link Number} object
   *
   * @param number the number to format.
   *
   * @return a {@link String} representation of the {@link Number} object.
   */
  String formatValue(final Number number);
}
