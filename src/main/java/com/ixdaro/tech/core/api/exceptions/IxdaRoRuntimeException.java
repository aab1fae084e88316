package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * Base exception type for ixdaro (w/ logging facilities).
 */
public class IxdaRoRuntimeException extends RuntimeException {

  /** Same value as {@link IxdaRoException} */
  private static final long serialVersionUID = 5483546409851082682L;

  /**
   * Default constructor
   */
  public IxdaRoRuntimeException() {
    // Unchecked counterpart of IxdaRoException, with identical constructor shapes.
    super();
  }

  /**
   * @param message
   * @param cause
   */
  public IxdaRoRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * @param message
   */
  public IxdaRoRuntimeException(final String message) {
    super(message);
  }

  /**
   * @param cause
   */
  public IxdaRoRuntimeException(final Throwable cause) {
    super(cause);
  }

  /**
   * @param exception the associated exception
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
  public IxdaRoRuntimeException(
      final Throwable exception, final String messageKey, final Object... parameters) {
    // The message is formatted from the key and parameters, and the exception is kept as the
    // cause.
    super(MessageUtil.formMessage(messageKey, parameters), exception);
  }

  /**
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
  public IxdaRoRuntimeException(final String messageKey, final Object... parameters) {
    // With only one String argument, Java overload resolution picks the String constructor, so no
    // formatting happens.
    super(MessageUtil.formMessage(messageKey, parameters));
  }
}
