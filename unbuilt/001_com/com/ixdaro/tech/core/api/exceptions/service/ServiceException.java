package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.exceptions.service.ServiceExceptionUtil;

import org.slf4j.event.Level;

/**
 * Exception thrown to indicate some statuses related to HTTP statuses. This exception can be
 * translated in an HTTP status code. It can also be converted into a {@link Level} for logging
 * purposes.
 */
public class ServiceException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 60105L;

  /** The HTTP status code of the exception */
  private final int exceptionCode;

  protected ServiceException(final int exceptionCode, final String message) {
    super(message);
    this.exceptionCode = exceptionCode;
  }

  protected ServiceException(final int exceptionCode, final String message, final Throwable cause) {
    super(message, cause);
    this.exceptionCode = exceptionCode;
  }

  protected ServiceException(final int exceptionCode, final Throwable cause) {
    super(cause);
    this.exceptionCode = exceptionCode;
  }

  /**
   * @return the code associated to this exception
   */
  public int getCode() {
    return exceptionCode;
  }

  @Override
  public String getMessage() {
    // Every message carries its code as a prefix, e.g. code 404 with "missing" gives "[404]
    // missing"; a null message gives "[404] null".
    return String.format("[%d] %s", exceptionCode, super.getMessage());
  }

  /**
   * Creates a {@link ServiceException} that matches the given HTTP code.
   *
   * @param code HTTP code
   * @param message the message
   * @param cause the cause
   * @return the exception
   */
  public static ServiceException create(
      final int code, final String message, final Throwable cause) {
    final ServiceException e;
    // Only codes with a dedicated subclass get that type; any other code, including non-HTTP
    // values, falls to the default branch and keeps its code on a plain ServiceException.
    switch (code) {
      case BadArgumentException.CODE:
        e = new BadArgumentException(message, cause);
        break;
      case UnauthorizedAccessException.CODE:
        e = new UnauthorizedAccessException(message, cause);
        break;
      case ForbiddenAccessException.CODE:
        e = new ForbiddenAccessException(message, cause);
        break;
      case NotImplementedException.CODE:
        e = new NotImplementedException(message, cause);
        break;
      // Codes 404, 409 and 503 are written as literals here, so changing the CODE constant of
      // those classes would not change this mapping.
      case 404:
        e = new NotFoundException(message, cause);
        break;
      case 409:
        e = new ConflictException(message, cause);
        break;
      case TimeoutException.CODE:
        e = new TimeoutException(message, cause);
        break;
      case PaymentRequiredException.CODE:
        e = new PaymentRequiredException(message, cause);
        break;
      case InternalServiceException.CODE:
        e = new InternalServiceException(message, cause);
        break;
      case 503:
        e = new ServiceUnavailableException(message, cause);
        break;
      case ServiceDependencyException.CODE:
        e = new ServiceDependencyException(message, cause);
        break;
      default:
        // The subclasses are final and the constructors protected, so this branch is the only way
        // to build a ServiceException with an arbitrary code from outside the package hierarchy.
        e = new ServiceException(code, message, cause);
    }
    return e;
  }

  /**
   * Indicates if a {@link ServiceException} is a client exception. Indeed, some codes refer to a
   * client exception, some other to a server exception.
   *
   * @param e the exception to evaluate
   * @return <code>true</code> if <code>e</code> is a client exception, <code>false</code> otherwise
   */
  public static boolean isClientException(final ServiceException e) {
    // Only the numeric code is judged here, so a subclass and a plain ServiceException with the
    // same code are classified alike.
    return ServiceExceptionUtil.isClientException(e.getCode());
  }

  /**
   * Indicates if an exception is a client exception. Indeed, some codes refer to a client
   * exception, some other to a server exception.
   *
   * @param t the exception to evaluate
   * @return <code>true</code> if <code>t</code> is a client exception, <code>false</code> otherwise
   */
  public static boolean isClientException(final Throwable t) {
    return ServiceExceptionUtil.isClientException(t);
  }

  /**
   * Returns the HTTP status code related to an exception.
   *
   * @param t the exception to evaluate
   * @return the HTTP status code of the exception
   */
  public static int getStatusCode(final Throwable t) {
    return ServiceExceptionUtil.getStatusCode(t);
  }

  /**
   * Retrieves the JUL logging {@link java.util.logging.Level} associated to an exception.
   *
   * @param t the exception to evaluate
   * @return the logging level of the exception
   */
  public static java.util.logging.Level getJulLoggingLevel(final Throwable t) {
    return ServiceExceptionUtil.getJulLoggingLevel(t);
  }

  /**
   * Retrieves the SLF4J {@link Level} associated to an exception.
   *
   * @param t the exception to evaluate
   * @return the logging level of the exception
   */
  public static Level getLoggingLevel(final Throwable t) {
    return ServiceExceptionUtil.getLoggingLevel(t);
  }

  /**
   * Create a new ServiceException from an existing exception
   *
   * @param e The source exception
   * @param message The message for the new exception
   */
  public static ServiceException wrap(final Exception e, final String message) {
    // The status code is taken from the source exception, so wrapping keeps the HTTP status and
    // the source stays reachable as the cause.
    return create(ServiceException.getStatusCode(e), message, e);
  }
}
