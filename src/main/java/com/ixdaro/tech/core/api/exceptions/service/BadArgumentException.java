package com.ixdaro.tech.core.api.exceptions.service;

/**
 * A runtime exception used to indicate the provided client data are invalid and the request can't
 * be processed
 */
public final class BadArgumentException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 400;

  public BadArgumentException(String message) {
    // The code 400 is prepended to the message by ServiceException.getMessage, so the text reads
    // "[400] message".
    super(CODE, message);
  }

  public BadArgumentException(String message, Throwable cause) {
    // ServiceException.create maps code 400 back to this class, keeping the type when an exception
    // is wrapped.
    super(CODE, message, cause);
  }

  public BadArgumentException(Throwable cause) {
    super(CODE, cause);
  }
}
