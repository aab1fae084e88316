package com.ixdaro.database.internal.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.RequiredArgsConstructor;

/**
 * Turns the failures met while reading the result of a query into the exception reported for the
 * query: an unchecked exception naming the query, with the failure as cause.
 */
@RequiredArgsConstructor
public class QueryErrorHandling {

  /** Description of the query, put in the messages. */
  private final String queryDescription;

  /**
   * @param e the failure
   * @return the exception to throw: the failure itself if it is unchecked, else an
   *     {@link IxdaRoRuntimeException} naming the query
   */
  public RuntimeException wrap(final Exception e) {
    // Unchecked failures come back unchanged, so they keep their own type and are never wrapped
    // twice. Only checked ones get the query description.
    if (e instanceof RuntimeException runtimeException) {
      return runtimeException;
    }
    return new IxdaRoRuntimeException("Failed to read the result of the query " + this.queryDescription, e);
  }
}
