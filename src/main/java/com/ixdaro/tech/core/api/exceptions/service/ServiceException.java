package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.exceptions.service.ServiceExceptionUtil;

import java.util.logging.Level;

/**
 * Exception for the REST services.
 *
 * <p>This exception has a convenient method {@link #create(int, String, Throwable)} that permits to
 * retrieve a sub-class out of a status code and a message.
 *
 * <pre>{@code
 * throw ServiceException.create(status, message, cause);
 * }</pre>
 */
public class ServiceException extends IxdaRoRuntimeException {

  /** Serial UID */
  private static final long serialVersionUID = 60105L;

  /** The exception code */
  private final int exceptionCode;

  /* Constructors */

  /**
   * Constructor
   *
   * @param code the code of as instance of ServiceException
   * @param message The detailed message for this exception
   */
  protected ServiceException(final int code, final String message) {
    // Code and message are stored separately; getMessage later adds the code as a prefix.
    super(message);
    this.exceptionCode = code;
  }

  /**
   * Constructor
   *
   * @param code the code of as instance of ServiceException
   * @param message The detailed message for this exception
   * @param cause The wrapped exception for this ServiceException
   */
  protected ServiceException(final int code, final String message, final Throwable cause) {
    super(message, cause);

    this.exceptionCode = code;
  }

  /**
   * Constructor
   *
   * @param code the code of as instance of ServiceException
   * @param cause The wrapped exception for this ServiceException
   */
  protected ServiceException(final int code, final Throwable cause) {
    super(cause);

    // The code is independent of the cause, so it need not match any status carried by the cause.
    this.exceptionCode = code;
  }

  /**
   * Retrieves the error code of this exception.
   *
   * @return the error code of this exception.
   */
  public int getCode() {
    // The raw code, without the prefix that getMessage adds.
    return this.exceptionCode;
  }

  /**
   * Retrieves the message associated with this exception.
   *
   * @return the message associated with this exception.
   */
  @Override
  public String getMessage() {
    // Prefixes every message with its code; for example, code 404 and "x" give "[404] x". A null
    // message shows as "[404] null".
    return String.format("[%d] %s", this.exceptionCode, super.getMessage());
  }

  /**
   * A convenient method to retrieve use the different exception classes within the Active Pivot
   * framework.
   *
   * @param status the source status
   * @param content the message content (usually)
   * @param cause The cause of this exception
   * @return a specific exception
   */
  public static ServiceException create(
      final int status, final String content, final Throwable cause) {
    final ServiceException e;

    // Known HTTP statuses map to their dedicated subclasses; any other value, including 2xx or
    // negative numbers, gives a plain ServiceException carrying that code.
    switch (status) {
      case 400:
        e = new BadArgumentException(content, cause);
        break;
      case 401:
        e = new UnauthorizedAccessException(content, cause);
        break;
      case 402:
        e = new PaymentRequiredException(content, cause);
        break;
      case 403:
        e = new ForbiddenAccessException(content, cause);
        break;
      case 404:
        e = new NotFoundException(content, cause);
        break;
      case 405:
        // Status 405 maps to NotImplementedException here.
        e = new NotImplementedException(content, cause);
        break;
      case 408:
        e = new TimeoutException(content, cause);
        break;
      case 409:
        e = new ConflictException(content, cause);
        break;
      case 500:
        e = new InternalServiceException(content, cause);
        break;
      case 502:
        e = new ServiceDependencyException(content, cause);
        break;
      case 503:
        e = new ServiceUnavailableException(content, cause);
        break;
      default:
        // Fallback path: the unknown status is kept as the code.
        e = new ServiceException(status, content, cause);
    }
    return e;
  }

  /**
   * Determines whether a given Service Exception is a client exception, based on its code.
   *
   * @param e the source Service Exception
   * @return {@code true} if this exception can be considered as a client exception
   */
  public static boolean isClientException(final ServiceException e) {
    // Decided from the stored code only, not from the cause.
    return ServiceExceptionUtil.isClientException(e.getCode());
  }

  /**
   * Determines the level of gravity of a given Service Exception
   *
   * @param t the source Throwable
   * @return {@code true} if this Throwable can be considered as a client exception; {@code false} as
   *     an internal server exception.
   */
  public static boolean isClientException(final Throwable t) {
    return ServiceExceptionUtil.isClientException(t);
  }

  /**
   * Retrieves the HTTP status code of a given Throwable object
   *
   * @param t the source Throwable
   * @return the HTTP status code
   */
  public static int getStatusCode(final Throwable t) {
    return ServiceExceptionUtil.getStatusCode(t);
  }

  /**
   * Determines the logging level of a given Throwable
   *
   * @param t the source Throwable
   * @return the logging level matching the "level" of criticity expected.
   */
  public static Level getLoggingLevel(final Throwable t) {
    return ServiceExceptionUtil.getJulLoggingLevel(t);
  }

  /**
   * Transform the given exception in a user-friendly exception. The cause is transmitted and could
   * be retrieve by the user in debug for instance.
   *
   * @param e the exception to wrap
   * @param defaultMsg the default message to display
   * @return a {@link ServiceException} carrying the exception cause
   */
  public static ServiceException wrap(final Exception e, final String defaultMsg) {
    // The status is derived from the original exception, so the wrapper keeps its HTTP category
    // while showing the default message.
    final int status = getStatusCode(e);
    return create(status, defaultMsg, e);
  }
}
