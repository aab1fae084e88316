package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 * Exception thrown when a query has been interrupted before it completed its execution.
 */
public final class QueryInterruptionException extends QueryException {

  private static final long serialVersionUID = 60200L;

  /**
   * Constructor.
   *
   * @param query The query has been interrupted.
   * @param e The interruption exception.
   */
  public QueryInterruptionException(final IQuery query, final InterruptedException e) {
    // The interruption is kept as the cause.
    super(query, "The following query has been interrupted before it completed its execution:", e);
  }
}
