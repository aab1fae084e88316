/*
 * Formats any object with its own toString under the type name "TO_STRING"; INSTANCE provides one
 * shared instance.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IFormatter;

/**
 * Basic formatter using the {@link Object#toString()} method.
 *
 */
public class ToStringFormatter implements IFormatter {

  private static final long serialVersionUID = 60_200L;

  /**
   * Public instance
   */
  public static final IFormatter INSTANCE = new ToStringFormatter();

  @Override
  public String getType() {
    return "TO_STRING";
  }

  @Override
  public String format(final Object object) {
    // Null gives an empty string rather than the text "null".
    if (null == object) {
      return "";
    } else {
      return object.toString();
    }
  }
}
