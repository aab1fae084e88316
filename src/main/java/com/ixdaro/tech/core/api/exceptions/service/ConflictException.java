package com.ixdaro.tech.core.api.exceptions.service;

/** Service exception of the HTTP status 409. */
public final class ConflictException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /**
   * Passed to ServiceException, so getMessage gives "[409] ..." and create(409, ...) builds this
   * class.
   */
  public static final int CODE = 409;

  public ConflictException(String message) {
    super(CODE, message);
  }

  public ConflictException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public ConflictException(Throwable cause) {
    super(CODE, cause);
  }
}
