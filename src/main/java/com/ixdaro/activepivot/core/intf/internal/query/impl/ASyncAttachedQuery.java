package com.ixdaro.activepivot.core.intf.internal.query.impl;

import com.ixdaro.activepivot.core.intf.internal.query.IAsyncAttachedQuery;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.query.AAttachedQuery;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base class for attached queries executed synchronously behind the asynchronous interface:
 * {@link #executeAsync(CountedCompleter)} runs {@link #execute()} and wraps its result.
 *
 * @param <ResultT>    The type of the result of the {@link #originatingQuery}.
 * @param <SessionT>   The type of the {@link #session} in which the {@link #originatingQuery} is executed.
 * @param <QueryT>     The type of the originating {@link IQuery} the method {@link #execute()} executes in the
 *                     context of a {@link #session}.
 */
public abstract class ASyncAttachedQuery<ResultT, SessionT, QueryT extends IQuery<ResultT>>
    extends AAttachedQuery<ResultT, SessionT, QueryT>
    implements IAsyncAttachedQuery<ResultT> {

  protected ASyncAttachedQuery(
      final QueryT originatingQuery, final SessionT session) {
    super(originatingQuery, session);
  }

  @Override
  public final Future<ResultT> executeAsync(CountedCompleter<?> parent) throws QueryException {
    // The returned future is already complete, and any QueryException thrown by execute reaches
    // the caller directly rather than through the future.
    return new FutureValue<>(execute());
  }
}
