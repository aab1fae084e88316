package com.ixdaro.tech.core.api.exceptions.service;

/**
 * A runtime exception used to indicate the client is not allowed to access the requested resource
 */
public final class ForbiddenAccessException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 403;

  public ForbiddenAccessException(String message) {
    // The message is reported as "[403] message"; ServiceException.create turns code 403 back into
    // this class.
    super(CODE, message);
  }

  public ForbiddenAccessException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public ForbiddenAccessException(Throwable cause) {
    super(CODE, cause);
  }
}
