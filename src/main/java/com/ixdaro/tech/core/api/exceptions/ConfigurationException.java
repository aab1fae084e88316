package com.ixdaro.tech.core.api.exceptions;

import lombok.Getter;

/**
 * An exception used to indicate an inconsistent or invalid configuration. Provides a recommended
 * action to fix the resulting error.
 */
public final class ConfigurationException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 60112L;

  @Getter
  private final String recommendedAction;

  /**
   * Constructor.
   *
   * @param msg The exception message. Explains the reason of the exception.
   * @param recommendedAction The fix for the exception.
   */
  public ConfigurationException(final String msg, final String recommendedAction) {
    // Delegates with a null cause so the message format stays in one place.
    this(msg, recommendedAction, null);
  }

  /**
   * Constructor.
   *
   * @param msg The exception message. Explains the reason of the exception.
   * @param recommendedAction The fix for the exception.
   * @param cause The original exception.
   */
  public ConfigurationException(
      final String msg, final String recommendedAction, final Throwable cause) {
    // The recommended action is appended to the message and also kept separately for callers
    // reading it through the getter.
    super(msg + " Recommended action: " + recommendedAction, cause);
    this.recommendedAction = recommendedAction;
  }
}
