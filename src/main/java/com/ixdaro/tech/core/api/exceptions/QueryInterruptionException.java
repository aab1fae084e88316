package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 *
 * Exception thrown when a query has been interrupted before it completed its execution.
 */
public final class QueryInterruptionException extends QueryException {

  /** UID  */
  private static final long serialVersionUID = 794614622240928845L;

  /**
   * Constructor
   *
   * @param q
   * @param t
   */
  public QueryInterruptionException(final IQuery<?> q, final InterruptedException t) {
    // Only accepts an InterruptedException, so the cause is always a thread interruption.
    super(q, "The following query has been interrupted before it completed its execution:", t);
  }
  
  
  
}
