package com.ixdaro.tech.core.api.format;

/**
 * Parser for <code>short</code> values.
 *
 */
public interface IShortParser extends IParser<Short> {

  /**
   * Parses a <code>CharSequence</code> into a short.
   *
   * @param source Input <code>CharSequence</code> to parse
   * @return Parsed short
   * @throws NumberFormatException If parsing fails
   */
  short parseShort(CharSequence source) throws NumberFormatException;
}
