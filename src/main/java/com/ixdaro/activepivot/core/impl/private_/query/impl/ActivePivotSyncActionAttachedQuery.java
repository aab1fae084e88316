/*
 * Attached query of type "ActivePivotSyncActionQuery" that runs the originating query's action
 * against a pivot version. The action receives the caller's parent completer, the session held by
 * the base class and the query's argument, and returns the Future produced by the action.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncActionQuery;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.query.impl.AAsyncAttachedQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * {@link ActivePivotSyncActionAttachedQuery} id "ActivePivotSyncActionQuery"
 *
 * {@link ActivePivotSyncActionQuery} <- {@link IActivePivotVersion} -> {@link
 * ActivePivotSyncActionAttachedQuery}
 */
public class ActivePivotSyncActionAttachedQuery<ResultT, ArgumentT>
    extends AAsyncAttachedQuery<ResultT, ActivePivotSyncActionQuery<ResultT, ArgumentT>>
    implements IAttachedQuery<ResultT> {

  /** Constructor. */
  public ActivePivotSyncActionAttachedQuery(
      final ActivePivotSyncActionQuery<ResultT, ArgumentT> originatingQuery,
      final IActivePivotVersion forkedPivot) {
    super(originatingQuery, forkedPivot);
  }

  @Override
  public String getType() {
    // The same key that AttachedQueryExtendedPlugin uses to register this class.
    return "ActivePivotSyncActionQuery";
  }

  @Override
  public Future<ResultT> executeAsync(CountedCompleter<?> parent) throws QueryException {
    // Any exception from looking up or starting the action is wrapped in a QueryException that
    // carries the originating query; failures inside the returned Future are not caught here.
    try {
      return originatingQuery
          .getAction()
          .execute(parent, session, originatingQuery.getArg());
    } catch (final Exception ex) {
      throw new QueryException(originatingQuery, ex);
    }
  }
}
