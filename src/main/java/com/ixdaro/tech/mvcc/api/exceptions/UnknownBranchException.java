package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception thrown when a branch is not known.
 */
public final class UnknownBranchException extends IxdaRoRuntimeException {
  private static final long serialVersionUID = -3317828982247097726L;

  /** Default constructor. */
  public UnknownBranchException() {
    super();
  }

  /** Constructor with a detailed message. */
  public UnknownBranchException(final String message) {
    super(message);
  }

  /** Constructor with a caused throwable. */
  public UnknownBranchException(final Throwable cause) {
    super(cause);
  }

  /** Constructor with detailed message and caused throwable. */
  public UnknownBranchException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** Constructor with detailed message. */
  public UnknownBranchException(final String messageKey, final Object... parameters) {
    // The message is a key with positional placeholders, filled from the parameters by the parent
    // exception.
    super(messageKey, parameters);
  }

  /** Constructor with caused throwable and detailed message. */
  public UnknownBranchException(
      final Throwable exception, final String messageKey, final Object... parameters) {
    // The cause comes first so that a leading Throwable selects this constructor and not the
    // key-only varargs one.
    super(exception, messageKey, parameters);
  }
}
