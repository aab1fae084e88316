package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.concurrent.Future;

/**
 * Represents the result of an asynchronous query execution.
 *
 * <p>This result only knows the query execution state, i.e. whether it is done, or canceled. It does
 * not know the current state of resources required by the query:
 *
 * <ul>
 *   <li>Used memory by the execution plan,
 *   <li>Computation costs.
 * </ul>
 *
 * <p>This result is threadsafe.
 *
 * @param <ResultT> Type of the result computed by the query.
 */
public interface IFutureQueryResult<ResultT> extends Future<ResultT> {

  /** @return The pivot on which the query has been ran. */
  IActivePivotVersion getPivot();

  /**
   * Wait for the asynchronous execution to finish, or cancel it if relevant.
   *
   * @return The result.
   * @throws QueryException If this query has been cancelled or could not be executed for any other
   *     reason.
   */
  ResultT getWithQueriesTimeLimit() throws QueryException;

  /**
   * Schedules a timeout for the query that was executed.
   *
   * <p>It is supposed to be called at the end of the query execution. It is possible to call this
   * method on a already completed or cancelled query.
   */
  void scheduleTimeout();
}
