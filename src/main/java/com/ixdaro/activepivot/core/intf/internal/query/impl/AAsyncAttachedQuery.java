package com.ixdaro.activepivot.core.intf.internal.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.query.IAsyncAttachedQuery;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.query.AAttachedQuery;

import java.util.concurrent.Future;

/**
 * Base class for <i>attached</i> {@link IQuery} that are associated with a specific
 * {@link IActivePivotVersion}. {@link #execute()} runs the asynchronous execution and waits for its
 * result.
 *
 * @param <ResultT>  The type of the result of the {@link #originatingQuery}
 * @param <QueryT>   The {@link IQuery} the method {@link #execute()} executes.
 */
public abstract class AAsyncAttachedQuery<ResultT, QueryT extends IQuery<ResultT>>
    extends AAttachedQuery<ResultT, IActivePivotVersion, QueryT>
    implements IAsyncAttachedQuery<ResultT> {

  protected AAsyncAttachedQuery(
      final QueryT originatingQuery, final IActivePivotVersion pivotVersion) {
    super(originatingQuery, pivotVersion);
  }

  @Override
  public final ResultT execute() throws QueryException {
    try {
      // A fresh sync object is made per call, so concurrent executions of the same query never
      // share one.
      final CompletionSync sync = new CompletionSync();
      final Future<ResultT> futureResult = executeAsync(sync);
      // Invoking the sync before reading the future drives the asynchronous work on this thread,
      // so the get that follows returns a completed result instead of blocking.
      sync.invoke();
      return futureResult.get();
    } catch (final InterruptedException ex) {
      // Restore the interrupted status
      Thread.currentThread().interrupt();
      throw new QueryException(originatingQuery, ex);
    } catch (final Exception ex) {
      throw new QueryException(originatingQuery, ex);
    }
  }
}
