package com.ixdaro.tech.core.api.format;

/**
 * A {@link IFormatter} that uses a pattern.
 *
 */
public interface IPatternFormatter extends IFormatter {

  /**
   * Gets the pattern used by this formatter.
   *
   * @return The pattern.
   */
  String getPattern();
}
