package com.ixdaro.tech.core.api.query;

/**
 * Queryable.
 */
public interface IQueryable {

  /**
   * Executes a query.
   *
   * @param <ResultT> Query result type
   * @param query the query instance
   * @return query result
   * @throws QueryException if any error occurs
   */
  <ResultT> ResultT execute(final IQuery<ResultT> query)
      throws QueryException;

}
