package com.ixdaro.tech.core.api.exceptions.service;

/** A runtime exception used to indicate the failure of a service dependency */
public final class ServiceDependencyException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 502;

  public ServiceDependencyException(String message) {
    // The message is reported as "[502] message"; ServiceException.create turns code 502 back into
    // this class.
    super(CODE, message);
  }

  public ServiceDependencyException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public ServiceDependencyException(Throwable cause) {
    super(CODE, cause);
  }
}
