package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 *
 * Exception thrown when a query has been cancelled because its timeout has been reached.
 */
public final class QueryTimeoutException extends QueryException {

  /** UID  */
  private static final long serialVersionUID = 794614622240928845L;

  /**
   * Constructor
   *
   * @param q
   * @param timeout the timeout in seconds
   */
  public QueryTimeoutException(final IQuery<?> q, int timeout) {
    // The timeout is in seconds; for example, 30 gives "timeout of 30 seconds".
    super(q, "The following query has been cancelled because the timeout of " + timeout + " seconds has been reached.");
  }

  /**
   * @param q
   * @param timeout the timeout in seconds
   * @param cause
   */
  public QueryTimeoutException(final IQuery<?> q, int timeout, Throwable cause) {
    // Same message as above, with the underlying failure kept as the cause.
    super(q, "The following query has been cancelled because the timeout of " + timeout + " seconds has been reached.", cause);
  }
}
