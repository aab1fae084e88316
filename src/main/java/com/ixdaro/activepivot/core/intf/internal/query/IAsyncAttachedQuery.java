package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Copy of the {@link IAttachedQuery} API but for asynchronous executions.
 *
 * @param <ResultT> Return type of the attached query.
 */
public interface IAsyncAttachedQuery<ResultT> extends IAttachedQuery<ResultT> {

  /**
   * Executes the attached query, asynchronously.
   *
   * @param task The forked task.
   * @return The result.
   */
  Future<ResultT> executeAsync(CountedCompleter<?> task) throws QueryException;
}
