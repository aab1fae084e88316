/*
 * Unchecked exception raised when a description fails validation. Each constructor hands its
 * arguments straight to the matching superclass constructor, so a message can be plain text or a
 * pattern with parameters, with or without a cause.
 */
package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception raised when an {@link IDescription} is invalid.
 *
 */
public final class DescriptionException extends IxdaRoRuntimeException {
  /**
   * A fixed serial version id keeps serialized instances readable after recompilation.
   */
  private static final long serialVersionUID = 60109L;

  public DescriptionException() {}

  public DescriptionException(final String messagePattern, final Object... parameters) {
    super(messagePattern, parameters);
  }

  public DescriptionException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public DescriptionException(final String message) {
    super(message);
  }

  public DescriptionException(
      final Throwable cause, final String messagePattern, final Object... parameters) {
    super(cause, messagePattern, parameters);
  }

  public DescriptionException(final Throwable cause) {
    super(cause);
  }
}
