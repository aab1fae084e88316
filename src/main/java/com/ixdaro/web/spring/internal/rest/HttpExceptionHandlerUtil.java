package com.ixdaro.web.spring.internal.rest;

import com.ixdaro.tech.core.api.exceptions.service.ServiceException;
import com.ixdaro.tech.core.internal.exceptions.service.ServiceExceptionUtil;

import io.opentelemetry.api.trace.Span;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Utils to handle exception for http server. This handler matches with the exceptions as follows:
 *
 * <ul>
 *   <li>{@link com.ixdaro.tech.core.api.exceptions.service.ServiceException ServiceException}:
 *       with the appropriate status code the logging level.
 *   <li>All other exceptions: It tries to find an appropriate cause in the cause chain based on
 *       {@link HttpExceptionHandlerUtil#DISPLAY_EXCEPTION_TEST the test list}, else the is reported
 *       with an internal error <code>500</code> .
 * </ul>
 *
 * This handler will display the original error message from the throwable and if the error is
 * logged.
 *
 */
public class HttpExceptionHandlerUtil {

  /**
   * Static helpers only; never instantiated.
   */
  private HttpExceptionHandlerUtil() {}

  /**
   * {@link Predicate} to match with the exception that should be shown. All client exceptions
   * ({@link ServiceException} with setter exceptions) must be in this test list.
   */
  private static final Predicate<Throwable> DISPLAY_EXCEPTION_TEST =
      Stream.concat(
              Stream.of(ServiceException.class),
              ServiceExceptionUtil.KNOWN_EXCEPTION_CLASSES.entrySet().stream()
                  .filter(
                      e -> ServiceExceptionUtil.isClientException(e.getValue().intValue())
                      )
                  .map(Map.Entry::getKey))
          .map(c -> (Predicate<Throwable>) c::isInstance)
          .reduce(Predicate::or)
          .orElseThrow();

  /**
   * Error report to generate when we encounter an error
   *
   * @param error the original exception that should be used to generate the response.
   * @param errorMessage the error message that should be used in the response.
   * @param logLevel the log level for the error
   */
  public record ErrorReport(Throwable error, String errorMessage, @Nullable Level logLevel) {

    /**
     * Log the report with the provided logger
     *
     * @param logger the log level for the error
     */
    public void log(Logger logger) {
      // A null level marks a report built without an error id. Such reports are never logged.
      if (logLevel != null && logger.isLoggable(logLevel)) {
        logger.log(logLevel, errorMessage, error);
      }
    }
  }

  /**
   * Create and error report based on the exception that stop the execution.
   *
   * @param error an exception raised by the server.
   * @param targetLogger the logger that should be used to log the error
   * @return the report.
   */
  public static ErrorReport createErrorReport(Throwable error, Logger targetLogger) {
    if (error instanceof ServiceException serviceException) {
      return createServiceReport(serviceException, targetLogger);
    } else {
      return createGenericReport(error, targetLogger);
    }
  }

  private static ErrorReport createServiceReport(ServiceException error, Logger targetLogger) {
    // A ServiceException is shown as it is. Its own message and level are used and its causes are
    // not searched.
    return generateReport(error, error, targetLogger);
  }

  private static ErrorReport createGenericReport(Throwable error, Logger targetLogger) {
    // find an appropriate Exception to display
    Throwable internalError = findExceptionToDisplay(error);
    // The report keeps the thrown exception, so the log gets the full stack. The message and level
    // come from the cause chosen for display.
    return generateReport(error, internalError, targetLogger);
  }

  private static ErrorReport generateReport(
      Throwable error, Throwable internalError, Logger targetLogger) {
    // The level follows the displayed exception, not the outer one.
    Level errorLevel = ServiceException.getLoggingLevel(internalError);
    // Empty only when there is no valid trace and the logger would not log at this level.
    Optional<String> errorToUse = generateErrorId(targetLogger, errorLevel);
    if (errorToUse.isPresent()) {
      // if Uuid was generated append its value to error message
      String errorMessage = createErrorMessage(internalError, errorToUse.orElseThrow());
      return new ErrorReport(error, errorMessage, errorLevel);
    } else {
      // error was not logged, no need for ID
      String errorMessage = createErrorMessage(internalError);
      // Without an id the report gets no level, so it is never logged and the message has no id
      // suffix.
      return new ErrorReport(error, errorMessage, null);
    }
  }

  /**
   * For errors that are not client ones (neither {@link ServiceException} nor client exceptions
   * from the extension), we want to find an exception to show the user some details about it. This
   * will try to find ot in the tree of exceptions.
   */
  private static Throwable findExceptionToDisplay(Throwable ex) {
    // The starting exception itself is never tested, only its causes. If the chain ends before a
    // cause passes DISPLAY_EXCEPTION_TEST, the last cause reached is returned. An exception
    // without a cause is returned unchanged.
    Throwable exToDisplay = ex;
    do {
      if (exToDisplay.getCause() != null || exToDisplay.getCause() == exToDisplay) {
        exToDisplay = exToDisplay.getCause();
      } else {
        return exToDisplay;
      }
    } while (!DISPLAY_EXCEPTION_TEST.test(exToDisplay));

    return exToDisplay;
  }

  private static String createErrorMessage(Throwable ex) {
    return ex.getLocalizedMessage();
  }

  private static String createErrorMessage(Throwable ex, String errorId) {
    // For example, message "Bad input" with id "abc:def" gives "Bad input (Error id: abc:def)".
    return ex.getLocalizedMessage() + " (Error id: " + errorId + ")";
  }

  /**
   * The id is "<uuid>" when there is no valid span, and "<uuid>:<traceId>" when there is one. A
   * valid trace always yields an id, even if the level is not loggable.
   */
  private static Optional<String> generateErrorId(Logger targetLogger, Level errorLevel) {
    final Span currentSpan = Span.current();
    final String traceId =
        currentSpan.getSpanContext().isValid()
            ? currentSpan.getSpanContext().getTraceId()
            : null;
    final UUID errorUuid =
        traceId != null || targetLogger.isLoggable(errorLevel) ? UUID.randomUUID() : null;
    if (traceId == null && errorUuid == null) {
      return Optional.empty();
    } else {
      if (traceId == null) {
        return Optional.of(errorUuid.toString());
      } else {
        return Optional.of(
            Optional.ofNullable(errorUuid).map(Object::toString).orElse("-") + ":" + traceId);
      }
    }
  }
}
