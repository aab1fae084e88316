package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.AggregateProviderStatistics;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.UnsupportedQueryException;
import com.ixdaro.tech.mvcc.api.IVersion;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * Snapshot of an {@link IActivePivot ActivePivot} cube allowing the execution of some {@link IQuery objects}.
 * <li>An {@link IActivePivot} can be queried by passing it an {@link IQuery}.</li>
 * <li>If you need the cube to use an {@link ISafeContext}, you have to get one before constructing the query.</li>
 * <li>You can modify the way the result of a query is returned by initiating and passing in a {@link QueryResultMode} while constructing it.</li>
 * <li>You can execute a query asynchronously by calling the {@link IActivePivotVersion#executeAsync(com.ixdaro.tech.core.api.query.IQuery)} method.</li>
 *
 */
public interface IActivePivotVersion extends IVersion, IActivePivot {

  /**
   * Blocks the calling thread until all internal notifications have been completed.
   */
  void awaitNotifications();

  /**
   * Blocks the calling thread until all internal notifications have been completed.
   *
   * @param timeoutMillis the timeout after which {@link AggregateCacheRegisterUpdater#TIMED_OUT_ON_AWAIT_NOTIFICATIONS_ERROR}
   *                         error is thrown
   *
   * @throws TimeoutException if the termination was not reached in time
   */
  void awaitNotifications(long timeoutMillis) throws TimeoutException;

  /**
   * Blocks the calling thread until all internal notifications have been completed.
   *
   * @param timeout the timeout after which {@link AggregateCacheRegisterUpdater#TIMED_OUT_ON_AWAIT_NOTIFICATIONS_ERROR}
   *                         error is thrown
   *
   * @throws TimeoutException if the termination was not reached in time
   */
  default void awaitNotifications(final Duration timeout) throws TimeoutException {
    // The Duration is truncated to whole milliseconds by toMillis. A timeout below one millisecond
    // becomes 0.
    awaitNotifications(timeout.toMillis());
  }

  /**
   * Returns true if all internal notifications have been completed.
   *
   * @return notification state
   */
  boolean areNotificationsDone();

  /**
   * Accessor to the Locations converter of the cube
   *
   * @return the location converter
   */
  ILocationConverter getLocationConverter();

  /**
   * Checks if agent can execute a query. Context condition to be valid are:
   * <li>This cube is started.</li>
   * <li>This cube is not frozen.</li>
   * <li>The owning {@link IActivePivotManager} is running (if any).</li>
   * <li>There is no job scheduler running on the cube (managed by the manager).</li>
   * <li>The number of running queries is not greater than the maximum queries.</li>
   *
   * @throws AgentException
   *           if the cube is in a state that prevents the execution of the query.
   */
  void canExecuteQuery() throws AgentException;

  /**
   * Executes asynchronously the provided query. Throws an {@link QueryException}
   * if the query is empty, or if cube is unable to execute it; otherwise, returns
   * a {@link CompletionStage} which completes as the execution of the query does.
   *
   * <p>The returned future may be cancelled.
   *
   * @param <ResultT> the query's result type.
   * @param query the query to execute.
   * @return a {@link CompletionStage} of the query's result type.
   *
   * @throws UnsupportedQueryException if the query is unsuppored by this active
   *  pivot version.
   * @throws QueryException if the query is empty or if the cube is unable to
   *  execute it.
   *
   * @see IActivePivot#SUPPORTED_QUERIES_PACKAGE
   *
   * @implNote future
   *           completion, normal or exceptional, <i>happens before</i> any
   *           dependent stage is executed.
   *           <p>
   *           The cube can execute any query contained in the
   *           package {@code com.quartetfs.biz.pivot.query} included in its
   *           containing {@code jar}. This feature is provided
   *           for backward-compatibility with deprecated CRD and
   *           ACL queries, and might be dropped in a later version.
   */
  <ResultT> CompletionStage<ResultT> executeAsync(IQuery<ResultT> query)
      throws UnsupportedQueryException, QueryException;

  /**
   * Returns the statistics of the aggregate provider with the given id.
   *
   * @param aggregateProviderId the unique identifier of the aggregate provider to get statistics of
   *
   * @return the aggregate provider statistics, or <code>null</code> if no aggregate provider is found with such id
   */
  AggregateProviderStatistics getAggregateProviderStatistics(final String aggregateProviderId);

  /**
   * @return the list of names of aggregate providers holding a partial aggregation (indexed by partition).
   */
  Collection<String> getPartialAggregateProviderNames();

}
