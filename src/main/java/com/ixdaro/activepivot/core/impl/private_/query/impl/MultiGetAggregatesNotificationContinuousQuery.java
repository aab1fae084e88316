package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithBranches;
import com.ixdaro.activepivot.core.intf.internal.query.IMultiGetAggregatesNotificationQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.ixdaro.tech.core.api.query.IQuery;

/**
 * Internal representation of a {@link IMultiGetAggregatesNotificationQuery} continuous query:
 *
 * <ul>
 *   <li>{@link AActivePivotContinuousQuery}: all of the base logic to manage a continuous query
 *   <li>{@link IQueryCache}: in order to disable it (when we add or remove a {@link
 *       IMultiGetAggregatesNotificationQuery}, we must provide a context without cache)
 *   <li>{@link IMultiGetAggregatesNotificationContinuousQuery}: the end-user API
 * </ul>
 *
 * @see IMultiGetAggregatesNotificationQuery
 * @see IMultiGetAggregatesNotificationContinuousQuery
 * @see AActivePivotContinuousQuery
 */
public class MultiGetAggregatesNotificationContinuousQuery
    extends AActivePivotContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>>
    implements IMultiGetAggregatesNotificationContinuousQuery {

  /** The underlying {@link #query} with the right type */
  protected final IMultiGetAggregatesNotificationQuery underlyingQuery;

  /**
   * Constructor.
   *
   * @param name Name of the query or {@code null} when using an auto-generated one
   * @param query The original {@link IMultiGetAggregatesNotificationQuery query}
   * @param framework The manager
   */
  public MultiGetAggregatesNotificationContinuousQuery(
      String name,
      IMultiGetAggregatesNotificationQuery query,
      IInternalMultiVersionActivePivot framework) {
    super(name, query, framework);
    this.underlyingQuery = query;
  }

  @Override
  public String getType() {
    return "MULTI_GET_AGGREGATES";
  }

  @Override
  public int[] currentView() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void register() {
    pivot.getAggregatesContinuousQueryEngine().register(this);
  }

  @Override
  protected void unregister() {
    pivot
        .getAggregatesContinuousQueryEngine()
        .unregister(this);
  }

  @Override
  public IMultiGetAggregatesNotificationQuery getUnderlyingQuery() {
    return this.underlyingQuery;
  }

  /**
   * Snapshots the context with the query cache removed, because adding or removing this query must
   * see a context without cache.
   */
  @Override
  protected IContextSnapshot snapshotContext(
      final IMultiVersionActivePivot pivot, IQuery<int[]> query) {
    final IContext context = pivot.getContext();
    // Kept so the pivot's own cache can be put back after the snapshot.
    final IQueryCache queryCache = context.get(IQueryCache.class);
    // This clears the cache on the pivot's shared context object, not on a copy. That is why the
    // restore below is needed.
    context.set(IQueryCache.class, null);
    try {
      return super.snapshotContext(pivot, query);
    } finally {
      // Runs in finally so the original cache is restored even if the snapshot throws.
      context.set(IQueryCache.class, queryCache);
    }
  }
}
