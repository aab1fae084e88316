package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Main exception of the {@link IEpochManager}.
 * This exception is thrown when a searched Epoch is has not been published.
 *
 */
@SuppressWarnings({"java:S110", "squid:MaximumInheritanceDepth"})
public final class AbandonedEpochException extends IxdaRoRuntimeException {
  // This serial id is the same value used by UnknownEpochException.
  private static final long serialVersionUID = 9193281679458138279L;

  /**
   * Constructs an <code>AbandonedEpochException</code> with no detail
   * message.
   */
  public AbandonedEpochException() {
    super();
  }

  /**
   * Constructs an <code>AbandonedEpochException</code> with the specified
   * detail message.
   *
   * @param message
   *            The detailed message associated to the exception
   */
  public AbandonedEpochException(final String message) {
    super(message);
  }

  /**
   * Constructs an <code>AbandonedEpochException</code> with the specified
   * cause.
   *
   * @param cause
   *            The cause of the exception
   */
  public AbandonedEpochException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructs an <code>AbandonedEpochException</code> with the specified
   * detail message and cause.
   *
   * @param message
   *            The detail message of the exception
   * @param cause
   *            The cause of the exception
   */
  public AbandonedEpochException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs an <code>AbandonedEpochException</code> with the specified
   * detail message.
   *
   * @param messageKey
   *            The detail message of the exception
   */
  public AbandonedEpochException(final String messageKey, final Object... parameters) {
    // The message is a key with positional placeholders such as {0}, filled from the parameters by
    // the parent exception.
    super(messageKey, parameters);
  }

  /**
   * Constructs an <code>AbandonedEpochException</code> with the specified
   * detail message and cause.
   *
   * @param exception
   *            The cause of the exception
   * @param messageKey
   *            The detail message of the exception
   */
  public AbandonedEpochException(
      final Throwable exception,
      final String messageKey,
      final Object... parameters) {
    // The cause comes first here so that this constructor cannot be confused with the varargs one
    // taking a message key.
    super(exception, messageKey, parameters);
  }

  /**
   * @param wanted        epoch searched
   * @param closestOlder  closest Epoch that is known to exist
   */
  public static AbandonedEpochException noEpoch(final long wanted, final IEpoch closestOlder) {
    // Expects a non-null closestOlder, since its id is read to fill the second placeholder of the
    // message.
    return new AbandonedEpochException(
        "There is no version with exact epoch {0}. The epoch of the closest one is {1}.",
        wanted,
        closestOlder.getId());
  }
}
