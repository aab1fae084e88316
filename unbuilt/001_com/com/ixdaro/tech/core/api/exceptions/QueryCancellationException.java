package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 * Exception thrown when a query has been canceled before it completed its execution.
 *
 */
public final class QueryCancellationException extends QueryException {

  private static final long serialVersionUID = 60200L;

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   */
  public QueryCancellationException(final IQuery query) {
    // The query passed here is given to the parent together with the message.
    super(query, "The following query has been canceled before it completed its execution");
  }

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   * @param t The cause.
   */
  public QueryCancellationException(final IQuery query, final Throwable t) {
    super(query, "The following query has been canceled before it completed its execution:", t);
  }

  /**
   * Constructor.
   *
   * @param query The query that has been cancelled.
   * @param reason The reason.
   */
  public QueryCancellationException(final IQuery query, final String reason) {
    // The reason is appended after a colon and space, so it should be a complete phrase.
    super(
        query,
        "The following query has been canceled before it completed its execution due to the following reason: "
            + reason);
  }
}
