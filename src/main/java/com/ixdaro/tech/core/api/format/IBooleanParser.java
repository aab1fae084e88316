package com.ixdaro.tech.core.api.format;

/**
 * Parses booleans.
 *
 */
public interface IBooleanParser extends IParser<Boolean> {

  /**
   * Parses a <code>CharSequence</code> into a boolean.
   *
   * @param source Input <code>CharSequence</code>
   * @return Parsed boolean
   * @throws NumberFormatException If parsing fails
   */
  boolean parseBoolean(CharSequence source) throws NumberFormatException;
}
