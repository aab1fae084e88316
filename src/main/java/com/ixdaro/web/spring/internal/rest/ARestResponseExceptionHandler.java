package com.ixdaro.web.spring.internal.rest;

import com.ixdaro.tech.core.api.exceptions.service.ServiceException;
import com.ixdaro.web.core.api.websocket.JsonError;

import java.util.logging.Logger;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Base class to handle exceptions raised by REST API. This Handler matches with any exception
 * thrown in any {@link org.springframework.web.bind.annotation.RestController REST controller } and
 * generates a response with a relevant JSON error. The generated JSON contains both a message and a
 * code (as per {@link ServiceException#getMessage()} and {@link ServiceException#getCode()}).
 *
 * <p>This handler captures the following exception:
 *
 * <ul>
 *   <li>Any instance of {@link ServiceException} extracting its message and code.
 *   <li>{@link Exception}: with status code {@link HttpStatus#INTERNAL_SERVER_ERROR 500} if no
 *       {@link ServiceException} can be found in the exception cause chain.</li>
 * </ul>
 *
 */
public abstract class ARestResponseExceptionHandler {

  /**
   * Get the logger to use to log exceptions.
   *
   * @return the logger.
   */
  protected abstract Logger getLogger();

  /**
   * Handler for events which implement {@link ServiceException}.
   *
   * @param ex the exception raised.
   * @return a response entity containing the JSON response.
   */
  @ExceptionHandler(ServiceException.class)
  public final ResponseEntity<JsonError> handleServiceException(ServiceException ex) {
    // The HTTP status comes from the exception's own code, so each ServiceException decides its
    // status. Spring picks this handler over the generic one because ServiceException is the
    // closer match.
    return logAndCreateResponse(ex, ex.getCode());
  }

  /**
   * Handler for the generic {@link Exception}.
   *
   * @param ex the exception raised.
   * @return a response entity containing the JSON response.
   */
  @ExceptionHandler(Exception.class)
  public final ResponseEntity<JsonError> handleException(Exception ex) {
    // Anything else answers 500, but the message in the body may still come from a displayable
    // cause found in the chain.
    return logAndCreateResponse(ex, HttpStatus.INTERNAL_SERVER_ERROR.value());
  }

  /**
   * Log and create the response.
   *
   * @param ex the exception raised.
   * @param status the status code of the response
   * @return a response entity containing the JSON response.
   */
  private ResponseEntity<JsonError> logAndCreateResponse(Exception ex, int status) {
    Logger logger = this.getLogger();

    // Create error report and log it
    final HttpExceptionHandlerUtil.ErrorReport report =
        HttpExceptionHandlerUtil.createErrorReport(ex, logger);
    // The report is logged only if it carries a level the logger accepts. When an error id exists,
    // it appears both in the response message and in that log entry, so a client error can be
    // matched to the log.
    report.log(logger);

    // Create response with error
    return ResponseEntity.status(status).body(new JsonError(report.errorMessage(), report.error()));
  }
}
