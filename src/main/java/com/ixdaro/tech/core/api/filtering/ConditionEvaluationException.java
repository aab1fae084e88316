package com.ixdaro.tech.core.api.filtering;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a {@link ICondition condition} cannot be evaluated on an input. */
public class ConditionEvaluationException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 60_000L;

  /**
   * Constructor.
   *
   * @param cause the failure of the evaluation
   * @param messageKey the message, with its parameters written {@code {0}}, {@code {1}}...
   * @param parameters the parameters of the message
   */
  public ConditionEvaluationException(
      final Throwable cause, final String messageKey, final Object... parameters) {
    // The cause comes first because the message parameters are varargs and must be the last
    // argument.
    super(cause, messageKey, parameters);
  }
}
