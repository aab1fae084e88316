package com.ixdaro.tech.core.internal.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.exceptions.service.ServiceException;

import java.util.Map;
import java.util.Optional;

import org.slf4j.event.Level;

/** Utility methods for dealing with service exceptions. */
public class ServiceExceptionUtil {

  private ServiceExceptionUtil() {}

  /** A map for known types of exceptions and their corresponding status codes. */
  public static final Map<Class<?>, Integer> KNOWN_EXCEPTION_CLASSES =
      Map.of(
          ConfigurationException.class, 400,
          IllegalArgumentException.class, 400);

  /**
   * Returns true if the given code is within the client error range (4xx).
   *
   * @param statusCode integer to check
   * @return true if the given code is within the client error range (4xx).
   */
  public static boolean isClientException(int statusCode) {
    return statusCode >= 400 && statusCode < 500;
  }

  /**
   * Returns true if the given code is within the client error range (4xx).
   *
   * @param t the Throwable for which to return the status code
   * @return true if the status code of the given Throwable is within the client error range (4xx).
   */
  public static boolean isClientException(Throwable t) {
    if (t instanceof ServiceException serviceException) {
      return isClientException(serviceException.getCode());
    }
    // If the status code is an HTTP client error code (i.e. in 4xx),
    // the method returns true, otherwise it returns false (in particular, it returns false for null)
    final Integer code = getStatusCodeForKnownExceptionType(t).orElse(500);
    return isClientException(code.intValue());
  }

  /**
   * Returns the HTTP code of the given exception.
   *
   * @param t the Throwable for which to return the status code
   * @return the HTTP code of the given exception.
   */
  public static int getStatusCode(Throwable t) {
    // Errors are checked first so they always give 500, whatever other type they might also match.
    if (t instanceof Error) {
      return 500;
    } else if (t instanceof final ServiceException e) {
      return e.getCode();
    }

    final Optional<Integer> code = getStatusCodeForKnownExceptionType(t);
    if (code.isPresent()) {
      return code.get();
    }

    // Adds default behavior for other common Throwable types
    if (t instanceof RuntimeException) {
      return 500;
    } else if (t instanceof Exception) {
      return 400;
    } else {
      // Returns a 500 error code as safe fallback in all other cases
      return 500;
    }
  }

  /**
   * Returns the status code for a known exception type (e.g. {@link ConfigurationException} or
   * {@link IllegalArgumentException}).
   *
   * @param t the Throwable for which to return the status code
   * @return the status code for t
   */
  private static Optional<Integer> getStatusCodeForKnownExceptionType(Throwable t) {
    // Map.of has no defined iteration order, so a throwable matching several keys gets whichever
    // entry comes first; both entries give 400 now, but a new entry with a different code would
    // make the result unpredictable.
    return KNOWN_EXCEPTION_CLASSES.entrySet().stream()
        .filter(e -> e.getKey().isInstance(t))
        .map(Map.Entry::getValue)
        .findFirst();
  }

  /**
   * Returns the {@link java.util.logging.Level level} to log for the provided throwable.
   *
   * <p>This is the same as {@link #getLoggingLevel(Throwable)}.
   *
   * @param t Throwable to log
   * @return {@link java.util.logging.Level} to log for this throwable.
   */
  public static java.util.logging.Level getJulLoggingLevel(Throwable t) {
    // Client errors (4xx) are logged at FINE (DEBUG), everything else at SEVERE (ERROR); this must
    // stay in step with getLoggingLevel.
    if (isClientException(t)) {
      return java.util.logging.Level.FINE;
    } else {
      return java.util.logging.Level.SEVERE;
    }
  }

  /**
   * Returns the {@link Level level} to log for the provided throwable.
   *
   * <ul>
   *   <li>{@link Level#DEBUG} for client exception
   *   <li>{@link Level#ERROR} for other exceptions
   * </ul>
   *
   * @param t Throwable to log
   * @return {@link Level} to log for this throwable.
   */
  public static Level getLoggingLevel(Throwable t) {
    if (isClientException(t)) {
      return Level.DEBUG;
    } else {
      return Level.ERROR;
    }
  }
}
