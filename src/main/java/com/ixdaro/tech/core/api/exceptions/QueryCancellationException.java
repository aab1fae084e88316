package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 *
 * Exception thrown when a query has been canceled before it completed its execution.
 */
public final class QueryCancellationException extends QueryException {

  /** UID */
  private static final long serialVersionUID = 794614622240928845L;

  /**
   * Constructor
   *
   * @param q
   */
  public QueryCancellationException(final IQuery<?> q) {
    // Generic message with no cause and no reason.
    super(q, "The following query has been canceled before it completed its execution");
  }

  /**
   * @param q
   * @param t
   */
  public QueryCancellationException(final IQuery<?> q, final Throwable t) {
    // The message ends with a colon; the details come from the cause.
    super(q, "The following query has been canceled before it completed its execution:", t);
  }

  /**
   * @param q
   * @param reason
   */
  public QueryCancellationException(final IQuery<?> q, final String reason) {
    // The reason is appended verbatim; a null reason shows as "null".
    super(
        q,
        "The following query has been canceled before it completed its execution due to the following reason: "
        + reason);
  }
}
