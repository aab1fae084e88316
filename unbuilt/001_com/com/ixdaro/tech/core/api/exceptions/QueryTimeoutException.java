package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 * Exception thrown when a query has reached its timeout.
 *
 */
public final class QueryTimeoutException extends QueryException {

  private static final long serialVersionUID = 60200L;

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   * @param timeout The timeout (in seconds) of this query.
   */
  public QueryTimeoutException(final IQuery query, final int timeout) {
    // The cast picks the Long overload instead of the Throwable one, which would otherwise be
    // ambiguous with null.
    this(query, timeout, (Long) null);
  }

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   * @param timeout The timeout (in seconds) of this query.
   * @param maxTimeout The maximum timeout that can be given for a query. only used if
   *     not null.
   */
  public QueryTimeoutException(
      final IQuery query, final int timeout, final Long maxTimeout) {
    super(query, buildMessage(timeout, maxTimeout));
  }

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   * @param timeout The timeout (in seconds) of this query.
   * @param cause the cause of the exception.
   */
  public QueryTimeoutException(final IQuery query, final int timeout, final Throwable cause) {
    // Passes no max timeout, so the message has no upper-bound sentence.
    this(query, timeout, null, cause);
  }

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   * @param timeout The timeout (in seconds) of this query.
   * @param maxTimeout The maximum timeout that can be given for a query. only used if
   *     not null.
   * @param cause the cause of the exception.
   */
  public QueryTimeoutException(
      final IQuery query, final int timeout, final Long maxTimeout, final Throwable cause) {
    super(query, buildMessage(timeout, maxTimeout), cause);
  }

  private static String buildMessage(final int timeout, final Long maxTimeout) {
    final StringBuilder msg =
        new StringBuilder("The following query has been cancelled because the timeout of ")
            .append(timeout)
            .append(" seconds has been reached.");
    // The hint is added only when a maximum is known. Example: timeout 30, maxTimeout 60 gives
    // "...timeout of 30 seconds has been reached. It can be increased up to 60 seconds."
    if (maxTimeout != null) {
      msg.append(" It can be increased up to ").append(maxTimeout).append(" seconds.");
    }
    return msg.toString();
  }
}
