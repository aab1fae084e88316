package com.ixdaro.tech.core.api.agent;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Exception throw when communicating with agents.
 */
public sealed class AgentException extends IxdaRoException permits TransientAgentException {

  private static final long serialVersionUID = 60200L;

  /**
   * Constructor with a message.
   *
   * @param msg message.
   */
  public AgentException(final String msg) {
    super(msg);
  }

  /**
   * Constructor with an error message and a cause.
   *
   * @param msg error message.
   * @param cause cause of the exception.
   */
  public AgentException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  /**
   * Takes its message from the cause, as in the parent constructor.
   */
  public AgentException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with a sourceException and a i18n formatted exception.
   *
   * @param exception sourceException.
   * @param messageKey exception message key.
   * @param parameters parameters of the message for i18n.
   */
  public AgentException(
      final Throwable exception, final String messageKey, final Object... parameters) {
    // The message is built from messageKey and parameters by the parent; the cause is kept as
    // given.
    super(exception, messageKey, parameters);
  }

  /**
   * Constructor with a i18n formatted exception.
   *
   * @param messageKey exception message key.
   * @param parameters parameters of the message for i18n.
   */
  public AgentException(final String messageKey, final Object... parameters) {
    super(messageKey, parameters);
  }
}
