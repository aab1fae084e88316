package com.ixdaro.tech.core.api.exceptions.service;

/** Service exception of the HTTP status 503. */
public final class ServiceUnavailableException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /**
   * Every constructor passes this code to ServiceException, so the status is always 503, whatever
   * message or cause is given.
   */
  public static final int CODE = 503;

  public ServiceUnavailableException(String message) {
    super(CODE, message);
  }

  public ServiceUnavailableException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public ServiceUnavailableException(Throwable cause) {
    super(CODE, cause);
  }
}
