package com.ixdaro.atoti.application.internal.impl;

/**
 * Thrown when a feature that needs an enterprise license is used in a session running under a
 * community license.
 */
public class EnterpriseOnlyFeatureException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Creates the exception with its standard message. */
  public EnterpriseOnlyFeatureException() {
    // ApplicationSession logs this message when it leaves a plugin out of a session.
    super("This feature is only available with a valid enterprise license.");
  }
}
