package com.ixdaro.tech.core.api.format;

/**
 * Parser for <code>long</code> values.
 *
 */
public interface ILongParser extends IParser<Long> {

  /**
   * Parses a <code>CharSequence</code> into a long.
   *
   * @param source Input <code>CharSequence</code> to parse
   * @return Parsed long
   * @throws NumberFormatException If parsing fails
   */
  long parseLong(CharSequence source) throws NumberFormatException;
}
