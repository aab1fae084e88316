package com.ixdaro.tech.core.api.exceptions.service;

/** A runtime exception used to indicate service failure */
public final class InternalServiceException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 500;

  public InternalServiceException(String message) {
    // Code 500 is the fallback class chosen by ServiceException.create for that status; messages
    // read "[500] message".
    super(CODE, message);
  }

  public InternalServiceException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public InternalServiceException(Throwable cause) {
    super(CODE, cause);
  }
}
