package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * This is the root exception of the exception hierarchy (as in the class hierarchy, not in the Java
 * Throwable hierarchy).
 *
 * <p>It has as goal to provide to all other Exceptions, the capability to internalize the exception
 * messages to make them easier to translate.
 */
public class IxdaRoException extends Exception {

  private static final long serialVersionUID = 60200L;

  public IxdaRoException() {
  }

  public IxdaRoException(String message, Throwable cause) {
    super(message, cause);
  }

  public IxdaRoException(String message) {
    super(message);
  }

  public IxdaRoException(Throwable cause) {
    super(cause);
  }

  public IxdaRoException(
      Throwable exception, String messageKey, Object... parameters) {
    // The formatted message comes from the key and parameters; the throwable is passed as the
    // cause.
    super(MessageUtil.formMessage(messageKey, parameters), exception);
  }

  public IxdaRoException(String messageKey, Object... parameters) {
    // No cause is recorded; only the formatted message is kept.
    super(MessageUtil.formMessage(messageKey, parameters));
  }
}
