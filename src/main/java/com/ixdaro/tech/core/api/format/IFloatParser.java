package com.ixdaro.tech.core.api.format;

/**
 * Parser for <code>float</code> values.
 *
 */
public interface IFloatParser extends IParser<Float> {

  /**
   * Parses a <code>CharSequence</code> into a float.
   *
   * @param source Input <code>CharSequence</code> to parse
   * @return Parsed float
   * @throws NumberFormatException If parsing fails
   */
  float parseFloat(CharSequence source) throws NumberFormatException;
}
