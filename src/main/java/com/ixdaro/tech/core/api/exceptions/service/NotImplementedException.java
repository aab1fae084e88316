package com.ixdaro.tech.core.api.exceptions.service;

/** A runtime exception used to indicate the requested operation is not implemented */
public final class NotImplementedException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 405;

  /**
   * The code is 405 rather than 501, so ServiceException.create maps status 405 to this class.
   */
  public NotImplementedException(String message) {
    super(CODE, message);
  }

  public NotImplementedException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public NotImplementedException(Throwable cause) {
    super(CODE, cause);
  }
}
