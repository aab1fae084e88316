package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * Base exception type for ixdaro (w/ logging facilities).
 */
public class IxdaRoException extends Exception {

  /** UID */
  private static final long serialVersionUID = 5483546409851082682L;

  /**
   * Default constructor
   */
  public IxdaRoException() {
    // No message and no cause.
    super();
  }

  /**
   * @param message
   * @param cause
   */
  public IxdaRoException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * @param message
   */
  public IxdaRoException(final String message) {
    super(message);
  }

  /**
   * @param cause
   */
  public IxdaRoException(final Throwable cause) {
    super(cause);
  }

  /**
   * @param exception the associated exception
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
  public IxdaRoException(
      final Throwable exception, final String messageKey, final Object... parameters) {
    // The message is formatted from the key before reaching Throwable, so getMessage returns the
    // formatted text and not the key.
    super(MessageUtil.formMessage(messageKey, parameters), exception);
  }

  /**
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
  public IxdaRoException(final String messageKey, final Object... parameters) {
    // Same formatting as above, without a cause; a lone String argument picks the plain-message
    // constructor, not this one.
    super(MessageUtil.formMessage(messageKey, parameters));
  }
}
