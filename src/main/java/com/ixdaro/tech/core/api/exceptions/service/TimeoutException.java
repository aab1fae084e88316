package com.ixdaro.tech.core.api.exceptions.service;

/** A runtime exception used to indicate timeout failure */
public final class TimeoutException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 408;

  public TimeoutException(String message) {
    // The message is reported as "[408] message"; ServiceException.create turns code 408 back into
    // this class.
    super(CODE, message);
  }

  public TimeoutException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public TimeoutException(Throwable cause) {
    super(CODE, cause);
  }
}
