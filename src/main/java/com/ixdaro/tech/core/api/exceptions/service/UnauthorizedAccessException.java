package com.ixdaro.tech.core.api.exceptions.service;

/**
 * A runtime exception used to indicate client was not authenticated and request can't be processed
 */
public final class UnauthorizedAccessException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 401;

  public UnauthorizedAccessException(String message) {
    // The message is reported as "[401] message"; ServiceException.create turns code 401 back into
    // this class.
    super(CODE, message);
  }

  public UnauthorizedAccessException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  /**
   * Unlike the sibling classes, this cause-only constructor is protected, so callers outside the
   * package must pass a message.
   */
  protected UnauthorizedAccessException(Throwable cause) {
    super(CODE, cause);
  }
}
