package com.ixdaro.tech.core.api.exceptions.service;

/** Service exception of the HTTP status 404. */
public final class NotFoundException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /**
   * Passed to ServiceException, so getMessage gives "[404] ..." and create(404, ...) builds this
   * class.
   */
  public static final int CODE = 404;

  public NotFoundException(String message) {
    super(CODE, message);
  }

  public NotFoundException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public NotFoundException(Throwable cause) {
    super(CODE, cause);
  }
}
