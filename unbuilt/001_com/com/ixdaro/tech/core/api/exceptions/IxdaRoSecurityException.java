/*
 * Unchecked security exception; every constructor forwards unchanged to the matching
 * IxdaRoRuntimeException constructor, where the messageKey forms are formatted by
 * MessageUtil.formMessage.
 */
package com.ixdaro.tech.core.api.exceptions;

/**
 * A security exception.
 */
public final class IxdaRoSecurityException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 60200L;

  public IxdaRoSecurityException() {
  }

  public IxdaRoSecurityException(String messageKey, Object... parameters) {
    super(messageKey, parameters);
  }

  public IxdaRoSecurityException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * A lone string argument binds here rather than to the varargs messageKey constructor, so it
   * becomes the literal message.
   */
  public IxdaRoSecurityException(String message) {
    super(message);
  }

  public IxdaRoSecurityException(Throwable exception, String messageKey, Object... parameters) {
    super(exception, messageKey, parameters);
  }

  public IxdaRoSecurityException(Throwable cause) {
    super(cause);
  }
}
