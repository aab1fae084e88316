package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Main exception of the {@link IEpochManager}.
 * This exception is thrown when a searched Epoch is has not been published.
 *
 */
@SuppressWarnings({"java:S110", "squid:MaximumInheritanceDepth"})
public final class UnknownEpochException extends IxdaRoRuntimeException {
  // This serial id is the same value used by AbandonedEpochException.
  private static final long serialVersionUID = 9193281679458138279L;

  /**
   * Constructs an {@code UnknownEpochException} with no detail
   * message.
   */
  public UnknownEpochException() {
    super();
  }

  /**
   * Constructs an {@code UnknownEpochException} with the specified
   * detail message.
   *
   * @param message
   *            The detailed message associated to the exception
   */
  public UnknownEpochException(final String message) {
    super(message);
  }

  /**
   * Constructs an {@code UnknownEpochException} with the specified
   * cause.
   *
   * @param cause
   *            The cause of the exception
   */
  public UnknownEpochException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructs an {@code UnknownEpochException} with the specified
   * detail message and cause.
   *
   * @param message
   *            The detail message of the exception
   * @param cause
   *            The cause of the exception
   */
  public UnknownEpochException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs an {@code UnknownEpochException} with the specified
   * detail message.
   *
   * @param messageKey
   *            The detail message of the exception
   */
  public UnknownEpochException(final String messageKey, final Object... parameters) {
    // The message is a key with positional placeholders such as {0}, filled from the parameters by
    // the parent exception.
    super(messageKey, parameters);
  }

  /**
   * Constructs an {@code UnknownEpochException} with the specified
   * detail message and cause.
   *
   * @param exception
   *            The cause of the exception
   * @param messageKey
   *            The detail message of the exception
   */
  public UnknownEpochException(
      final Throwable exception,
      final String messageKey,
      final Object... parameters) {
    // The cause comes first so that this constructor is not confused with the varargs one taking a
    // message key.
    super(exception, messageKey, parameters);
  }

}
