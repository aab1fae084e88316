package com.ixdaro.tech.core.api.format;

/**
 * Parser for <code>double</code> values.
 *
 */
public interface IDoubleParser extends IParser<Double> {

  /**
   * Parses a <code>CharSequence</code> into a double.
   *
   * @param source Input <code>CharSequence</code> to parse
   * @return Parsed double
   * @throws NumberFormatException If parsing fails
   */
  double parseDouble(CharSequence source) throws NumberFormatException;
}
