package com.ixdaro.tech.core.api.exceptions;

/**
 * Runtime exception linked to IxdaRo security.
 */
public final class IxdaRoSecurityException extends IxdaRoRuntimeException {

  /** Serial UID */
  private static final long serialVersionUID = 796015601685774523L;

  /**
   * Default constructor
   */
  public IxdaRoSecurityException() {
    // Nothing
  }

  /**
   * Constructor. Builds the message with the specified parameters.
   *
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
  public IxdaRoSecurityException(final String messageKey, final Object... parameters) {
    // Formats through MessageUtil in the parent class; with zero parameters, the String-only
    // constructor is chosen instead.
    super(messageKey, parameters);
  }

  /**
   * Constructor.
   *
   * @param message
   * @param cause
   */
  public IxdaRoSecurityException(final String message, final Throwable cause) {
    // Raw message, not formatted.
    super(message, cause);
  }

  /**
   * Constructor.
   *
   * @param message
   */
  public IxdaRoSecurityException(final String message) {
    super(message);
  }

  /**
   * Constructor. Builds the message with the specified parameters.
   *
   * @param exception the associated exception
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
  public IxdaRoSecurityException(
      final Throwable exception, final String messageKey, final Object... parameters) {
    // The cause is kept and the message is built from the key.
    super(exception, messageKey, parameters);
  }

  /**
   * Constructor.
   *
   * @param cause
   */
  public IxdaRoSecurityException(final Throwable cause) {
    // With only a cause, the message defaults to the cause's toString, following Throwable rules.
    super(cause);
  }
}
