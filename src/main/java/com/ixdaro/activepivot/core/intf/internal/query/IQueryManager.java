package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * The query manager is responsible for the execution of queries.
 *
 */
public interface IQueryManager {

  /**
   * Executes the input query on the pivot.
   *
   * @param query The query to execute.
   * @param pivot The pivot on which the query should be executed.
   * @param <ResultT> Return type of the query.
   * @return the result.
   * @throws QueryException if the query cannot be created.
   */
  <ResultT> ResultT execute(final IQuery<ResultT> query, final IInternalActivePivotVersion pivot)
      throws QueryException;

  /**
   * Executes the input query asynchronously on the target pivot.
   *
   * <p>Depending on the implementation, some or all of the parallelization process of the execution
   * will happen in the <b>caller thread</b>.
   *
   * <p>No listener is triggered with this method.
   *
   * @param task A task to create forked sub tasks if needed
   * @param query The query to execute
   * @param pivot The pivot on which the query should be executed.
   * @param <ResultT> Return type of the query.
   * @return The result as a future compliant object.
   */
  <ResultT> IFutureQueryResult<ResultT> executeAsync(
      final CountedCompleter<?> task,
      final IQuery<ResultT> query,
      final IInternalActivePivotVersion pivot)
      throws QueryException;

  /**
   * Executes the input query asynchronously on the target pivot.
   *
   * <p>Depending on the implementation, some or all of the parallelization process of the execution
   * will happen in the <b>caller thread</b>.
   *
   * <p>No listener is triggered when using this method.
   *
   * @param query The query to execute
   * @param pivot The pivot on which the query should be executed.
   * @param <ResultT> Return type of the query.
   * @return The result as a future compliant object.
   */
  <ResultT> CompletionStage<ResultT> executeAsync(
      final IQuery<ResultT> query, final IInternalActivePivotVersion pivot)
      throws QueryException;

  /**
   * Cancels all queries of the user.
   *
   * @param name The name of the user of the queries to cancel.
   */
  void cancelUserQueries(String name);

  /**
   * Allows (or forbids) queries. This is intended for controlling queries while an update is in
   * progress.
   *
   * @param allowed Whether to allow queries.
   */
  void allowQueries(boolean allowed);
}
