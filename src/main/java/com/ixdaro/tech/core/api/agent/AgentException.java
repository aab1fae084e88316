package com.ixdaro.tech.core.api.agent;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Exception type for the errors raised by agents.
 *
 */
public sealed class AgentException extends IxdaRoException permits TransientAgentException {

  /** UID */
  private static final long serialVersionUID = -6996908424588660936L;

  /**
   * @param msg
   */
   public AgentException(String msg) {
    // Plain message, used as is without key formatting.
    super(msg);
  }

  /**
   * @param msg
   * @param cause
   */
   public AgentException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * @param cause
   */
   public AgentException(Throwable cause) {
    super(cause);
  }

  /**
   * @param exception the associated exception
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
   public AgentException(Throwable exception, String messageKey, Object... parameters) {
    // The message is built from the key and parameters by the parent class, and the exception
    // becomes the cause.
    super(exception, messageKey, parameters);
  }

  /**
   * @param messageKey the messageKey for the thrown exception message
   * @param parameters parameters to format the message with
   */
   public AgentException(String messageKey, Object... parameters) {
    // Key-based message with no cause; note that a single String argument resolves to the
    // plain-message constructor instead.
    super(messageKey, parameters);
  }

}
