package com.ixdaro.tech.core.api.format;

/**
 * Parser for <code>int</code> values.
 *
 */
public interface IIntegerParser extends IParser<Integer> {

  /**
   * Parses a <code>CharSequence</code> into an int.
   *
   * @param source Input <code>CharSequence</code> to parse
   * @return Parsed int
   * @throws NumberFormatException If parsing fails
   */
  int parseInt(CharSequence source) throws NumberFormatException;
}
