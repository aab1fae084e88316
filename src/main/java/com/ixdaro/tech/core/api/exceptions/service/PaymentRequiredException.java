package com.ixdaro.tech.core.api.exceptions.service;

/** A runtime exception used to indicate a payment is required */
public final class PaymentRequiredException extends ServiceException {

  private static final long serialVersionUID = 60105L;

  /** A common code for the exception subclasses, usable in switch statements */
  public static final int CODE = 402;

  public PaymentRequiredException(String message) {
    // The message is reported as "[402] message"; ServiceException.create turns code 402 back into
    // this class.
    super(CODE, message);
  }

  public PaymentRequiredException(String message, Throwable cause) {
    super(CODE, message, cause);
  }

  public PaymentRequiredException(Throwable cause) {
    super(CODE, cause);
  }
}
