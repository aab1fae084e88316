package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * This is the root unchecked exception of the atoti exception hierarchy (as in the class hierarchy,
 * not in the Java Throwable hierarchy).
 *
 * <p>It has as goal to provide to all other Exceptions, the capability to internalize the message
 * to make them easier to translate.
 */
public class IxdaRoRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 60200L;

  public IxdaRoRuntimeException() {
  }

  public IxdaRoRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public IxdaRoRuntimeException(String message) {
    super(message);
  }

  public IxdaRoRuntimeException(Throwable cause) {
    super(cause);
  }

  public IxdaRoRuntimeException(
      Throwable exception, String messageKey, Object... parameters) {
    // Same key-based formatting as the checked root exception, for unchecked use.
    super(MessageUtil.formMessage(messageKey, parameters), exception);
  }

  public IxdaRoRuntimeException(String messageKey, Object... parameters) {
    // Without a cause, only the formatted message is recorded.
    super(MessageUtil.formMessage(messageKey, parameters));
  }

}
