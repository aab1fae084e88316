package com.ixdaro.activepivot.core.intf.internal.query;

import java.util.List;

/**
 * This is to be notified of queries cancellation by a user while they are running. It cannot
 * determine whether a query actually stops running because of that cancellation.
 *
 */
public interface IQueryCancellationListener {

  /**
   * Callback when an existing query is cancelled. Only the first query in an ongoing query chain
   * will be signaled because other queries on the same chain directly depend on it and they will be
   * cancelled by the {@link IQueryExecutionListener}.
   *
   * <p>To keep continuous query chains working, this does nothing when the query is a continuous
   * one.
   *
   * @param name The user name of the user that cancelled the query.
   * @param queryId Id of the query that was cancelled.
   * @param sessionId Id of the query's session.
   */
  void onQueryCancelled(String name, long queryId, long sessionId);

  /**
   * Callback when a user has cancelled his running queries. Other queries in the same session will
   * be cancelled by the {@link IQueryExecutionListener}.
   *
   * @param queryIds The IDs of all running queries that were cancelled after the user asked for
   *     their query to be interrupted.
   */
  void onRunningQueriesCancelled(List<Long> queryIds);
}
