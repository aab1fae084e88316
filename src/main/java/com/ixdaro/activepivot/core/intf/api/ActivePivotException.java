package com.ixdaro.activepivot.core.intf.api;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception produced by an ActivePivot application, which does not imply to trigger a query
 * transaction rollback.
 * <p>
 * This kind of exceptions can typically be produced by calculation failures.
 */
public class ActivePivotException extends IxdaRoRuntimeException {

  /** serialVersionUID */
  private static final long serialVersionUID = 60109L;


  /**
   * Default constructor.
   */
  public ActivePivotException() {
    // Unlike other runtime exceptions, this type does not imply that the query transaction must be
    // rolled back.
    super();
  }

  /**
   * Standard constructor.
   *
   * @param message the detail message
   * @param cause the exception cause
   */
  public ActivePivotException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor with a detail message
   *
   * @param message the detail message
   */
  public ActivePivotException(final String message) {
    super(message);
  }

  /**
   * Constructor with a cause.
   *
   * @param cause the exception cause
   */
  public ActivePivotException(final Throwable cause) {
    super(cause);
  }


  /**
   * Constructor with an error message defined by a key and parameters from a set of messages of
   * the Java code.
   *
   * @param messageKey the key of the message in a set
   * @param parameters parameters of the message (optional)
   */
  public ActivePivotException(String messageKey, Object... parameters) {
    // The string is a message key looked up in a message set, not the message text itself; the
    // parameters fill in that message.
    super(messageKey, parameters);
  }

  /**
   * Constructor with a cause and an error message defined by a key and parameters from a set
   * of messages of the Java code.
   *
   * @param cause the exception cause
   * @param messageKey the key of the message in a set
   * @param parameters parameters of the message (optional)
   */
  public ActivePivotException(Throwable cause, String messageKey, Object... parameters) {
    // The cause comes first here so that this constructor does not clash with the (String,
    // Throwable) one.
    super(cause, messageKey, parameters);
  }

}
