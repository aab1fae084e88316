package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryCancelled;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryDone;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryFailed;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryStarted;
import com.ixdaro.activepivot.core.impl.api.observability.SlowActivePivotQuery;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.query.impl.StreamEventProcessingQuery;
import com.ixdaro.activepivot.core.impl.private_.query.missing.impl.MissingLocationsSolver;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.query.IContextualQuery;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.query.IActivePivotQueryExecutor;
import com.ixdaro.activepivot.core.intf.internal.query.IAsyncAttachedQuery;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.query.IQueryCancellationListener;
import com.ixdaro.activepivot.core.intf.internal.query.IQueryManager;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsSolver;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.QueryCancellationException;
import com.ixdaro.tech.core.api.exceptions.QueryInterruptionException;
import com.ixdaro.tech.core.api.exceptions.QueryTimeoutException;
import com.ixdaro.tech.core.api.exceptions.service.ServiceUnavailableException;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.UnsupportedQueryException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.internal.query.IQueryEvent;
import com.ixdaro.tech.observability.internal.query.QueryDoneEvent;
import com.ixdaro.tech.observability.internal.query.QueryEventDispatcher;
import com.ixdaro.tech.observability.internal.query.QueryEventMetadataBuilder;
import com.ixdaro.tech.observability.internal.query.QueryFailedEvent;
import com.ixdaro.tech.observability.internal.query.QueryId;
import com.ixdaro.tech.observability.internal.query.QueryMetadata;
import com.ixdaro.tech.observability.internal.query.QueryStartedEvent;
import com.ixdaro.tech.observability.internal.query.QueryType;
import com.ixdaro.tech.observability.internal.query.plugin.QueryInfoExtractorPluginUtils;

import io.opentelemetry.api.trace.SpanContext;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Query manager that fork / join the operation needed to compute a query then aggregates the futures
 * of the different operations to produce the result of the query.
 */
@SuppressWarnings("all")
public class ActivePivotQueryManager implements IQueryManager, IMonitoredComponent {

  private static final Logger LOGGER = MessagesQueries.getLogger(ActivePivotQueryManager.class);

  /** Additional grace period for expired queries in seconds. */
  private static final long EXPIRED_QUERIES_GRACE_PERIOD = 5;

  /** Current queries to be run against the cube view. Map of <queryId, queries>. */
  @Getter(AccessLevel.PACKAGE)
  private final ConcurrentMap<Long, QueryExecutionTask<?>> topQueriesFutures =
      new ConcurrentHashMap<>();

  /** The query executor. */
  final IActivePivotQueryExecutor queryExecutor;

  @Getter(AccessLevel.PACKAGE)
  private final IMissingLocationsSolver missingLocationsSolver;

  private final ITimeSupplier clock;

  /** The statistics. */
  private final ActivePivotStatistics statistics;

  private final Supplier<String> nodeNameSupplier;

  /** The security facade helps gather/set/clear informations about the user and its rights. */
  protected ISecurityFacade securityFacade;

  /** Listeners for query cancellation events. */
  private final List<IQueryCancellationListener> queryCancellationListeners =
      new CopyOnWriteArrayList<>();

  /** Starting time of the most recent query. */
  @Getter(AccessLevel.PACKAGE)
  @Setter(AccessLevel.PACKAGE)
  private volatile long lastQueryStartTime;

  /** Flag to allow queries to run. */
  private final AtomicBoolean allowQueries = new AtomicBoolean(true);

  ActivePivotQueryManager(
      IPluginDefinition pluginDefinition,
      ITimeSupplier clock,
      ActivePivotStatistics statistics,
      Supplier<String> nodeNameSupplier) {

    // Instantiate the query executor (which is a plugin)
    this.queryExecutor = IActivePivotQueryExecutor.create(pluginDefinition.getPluginKey());
    this.missingLocationsSolver = new MissingLocationsSolver();
    statistics.getListeners().add(this.missingLocationsSolver);
    this.clock = Objects.requireNonNull(clock);
    this.lastQueryStartTime = this.clock.currentTimeMillis();
    this.securityFacade = Registry.create(ISecurityFacade.class);

    this.statistics = statistics;
    this.nodeNameSupplier = nodeNameSupplier;
  }

  /** @return the number of queries currently running / pending in the query manager */
  public int getRunningQueriesCount() {
    return this.topQueriesFutures.size();
  }

  /**
   * Adds a query cancellation listener.
   *
   * @param listener the listener to add
   */
  public void addQueryCancellationListener(IQueryCancellationListener listener) {
    this.queryCancellationListeners.add(listener);
  }

  /**
   * Removes a query cancellation listener.
   *
   * @param listener the listener to remove
   */
  public void removeQueryCancellationListener(IQueryCancellationListener listener) {
    this.queryCancellationListeners.remove(listener);
  }

  /**
   * Notifies all registered listeners that a query has been cancelled.
   *
   * @param cubeName the cube name
   * @param epochId the epoch id
   * @param queryId the query id that was cancelled
   */
  private void notifyQueryCancelled(String cubeName, long epochId, long queryId) {
    for (IQueryCancellationListener listener : this.queryCancellationListeners) {
      // A listener that throws is logged and skipped, so the other listeners are still notified
      // and the caller never sees the failure.
      try {
        listener.onQueryCancelled(cubeName, epochId, queryId);
      } catch (Exception e) {
        LOGGER.log(
            Level.WARNING,
            e,
            () -> "Error notifying query cancellation listener: " + listener.getClass().getName());
      }
    }
  }

  private void notifyRunningQueriesCancelled(List<Long> cancelledQueryIds) {
    for (IQueryCancellationListener listener : this.queryCancellationListeners) {
      try {
        listener.onRunningQueriesCancelled(cancelledQueryIds);
      } catch (Exception e) {
        LOGGER.log(
            Level.WARNING,
            e,
            () ->
                "Error notifying query cancellation listener: "
                    + listener.getClass().getName());
      }
    }
  }

  private long generateQueryId() {
    return ThreadLocalRandom.current().nextLong(0, Long.MAX_VALUE);
  }

  /**
   * Check if there are any expired query execution tasks that should be cancelled.
   *
   * @return the next duration in milliseconds before the next check should be done, or {@link
   *     OptionalLong#empty()} if no more checks are needed
   */
  OptionalLong checkExpiredQueryExecutionTasks() {
    final long currentTime = this.clock.currentTimeMillis();
    // Adds nothing for a task that has not started, is already done, or has no limit and is not a
    // stream query, so those never hold off the next check. Gives the smallest time left, or empty
    // when nothing is left to watch.
    return this.topQueriesFutures.values().stream()
        .mapMultiToLong(
            (task, consumer) -> {
              long timeLimit;
              // A positive limit gets EXPIRED_QUERIES_GRACE_PERIOD more seconds before it counts
              // as expired. Example: a 30 s limit is only acted on after 35 s, which leaves the
              // scheduled timeout and the timed get the first chance to fire.
              if (task.timeLimit > 0) {
                timeLimit = task.timeLimit + EXPIRED_QUERIES_GRACE_PERIOD;
              } else if (task.query instanceof StreamEventProcessingQuery) {
                // A stream query with no limit is held to the polling period. Going past it only
                // logs a warning, since the completion below needs a positive limit.
                timeLimit = ActivePivotManager.CheckExpiredQueriesTask.EXPIRED_QUERIES_POLLING_PERIOD;
              } else {
                // Some queries do not have a timeout and should not be checked for expiration
                return;
              }
              if (task.queryTaskTimings.hasStarted() && !task.isDone()) {
                final long elapsedTime = task.queryTaskTimings.getDurationSinceStart(currentTime);
                // The limit is in seconds but elapsed time is in milliseconds. Example: 35 s
                // becomes 35000 ms, so 36000 ms elapsed leaves -1000 and the query has expired.
                final long allowedTime = TimeUnit.SECONDS.toMillis(timeLimit);
                final long timeLeft = allowedTime - elapsedTime;
                if (timeLeft < 0) {
                  // Negative time left, the query has exceeded the timeout
                  task.printExpiredQueryWarning(currentTime);
                  if (task.timeLimit > 0) {
                    // Stream processing queries have no timeout
                    task.completeExceptionally(
                        new TimeoutException(
                            "The following query has exceeded its timeout of "
                                + task.timeLimit
                                + " seconds:"
                                + task));
                  }
                } else {
                  // Returning non-negative numbers means we still need to monitor
                  consumer.accept(timeLeft);
                }
              }
            })
        .min();
  }

  @Override
  public void cancelUserQueries(String userName) {
    // Without a user name there is nothing to match. Tasks without security details are never
    // cancelled here.
    if (Objects.isNull(userName)) {
      throw new UnsupportedOperationException(
          "Current user is not authenticated, cannot cancel the associated running queries.");
    }
    this.getTopQueriesFutures()
        .values()
        .forEach(
            query -> {
              String associatedUserName =
                  query.securityDetails != null ? query.securityDetails.getUserName() : null;
              if (userName.equals(associatedUserName)) {
                query.cancel(
                    new CancellationException(
                        "The query was cancelled by the user: " + userName));
              }
            });
  }

  /**
   * Cancel all current queries with the provided cancellation reason.
   *
   * @param reason cancellation reason
   */
  public void killTopQueries(@Nullable String reason) {
    // The ids are copied before the loop so listeners get the set of queries being cancelled even
    // as completed tasks remove themselves from the map.
    List<Long> cancelledQueryIds = new ArrayList<>(this.topQueriesFutures.keySet());
    for (QueryExecutionTask<?> queryTask : this.topQueriesFutures.values()) {
      killQuery(queryTask, reason);
      IHealthEventDispatcher.onEvent(
          new ActivePivotQueryCancelled(queryTask.getPivot().getId(), queryTask.query, reason));
    }
    notifyRunningQueriesCancelled(cancelledQueryIds);
  }

  /** Cancel all current queries, without specifying a cancellation reason. */
  public void killTopQueries() {
    killTopQueries(null);
  }

  private static void killQuery(QueryExecutionTask<?> queryTask, @Nullable String reason) {
    if (reason == null) {
      queryTask.cancel(new QueryCancellationException(queryTask.query));
    } else {
      queryTask.cancel(new QueryCancellationException(queryTask.query, reason));
    }
  }

  /**
   * Cancel the running query with the specified epoch id and query id with the provided
   * cancellation reason. If there is no such query, nothing will be done.
   *
   * @param epochId epoch identifier of the running query that should be cancelled
   * @param queryId query identifier of the running query that should be cancelled
   * @param reason cancellation reason
   */
  public void killRunningQuery(long epochId, long queryId, @Nullable String reason) {
    QueryExecutionTask<?> queryTask = topQueriesFutures.get(queryId);

    if (queryTask != null) {
      // Only checked when assertions are on. Otherwise a wrong epoch id still cancels the query
      // found by id, and the listeners are told the id given by the caller.
      assert queryTask.getPivot().getEpochId() == epochId;

      String cubeName = queryTask.getPivot().getId();
      killQuery(queryTask, reason);
      IHealthEventDispatcher.onEvent(
          new ActivePivotQueryCancelled(cubeName, queryTask.query, reason));
      notifyQueryCancelled(cubeName, epochId, queryId);
    }
  }

  /**
   * Cancel the running query with the specified epoch id and query id, without specifying a
   * cancellation reason. If there is no such query, nothing will be done.
   *
   * @param epochId epoch identifier of the running query that should be cancelled
   * @param queryId query identifier of the running query that should be cancelled
   */
  public void killRunningQuery(long epochId, long queryId) {
    killRunningQuery(epochId, queryId, null);
  }

  /**
   * Cancel the running query with the specified query id. If there is no such query, nothing will
   * be done.
   *
   * @param queryId query identifier of the running query that should be cancelled
   * @return true if a query was cancelled, false otherwise
   */
  public boolean killRunningQueryById(long queryId) {
    QueryExecutionTask<?> queryTask = topQueriesFutures.get(queryId);

    if (queryTask != null) {
      final long epochId = queryTask.getPivot().getEpochId();
      final String cubeName = queryTask.getPivot().getId();
      killQuery(queryTask, null);
      IHealthEventDispatcher.onEvent(
          new ActivePivotQueryCancelled(cubeName, queryTask.query, null));
      notifyQueryCancelled(cubeName, epochId, queryId);
      return true;
    }
    return false;
  }

  /**
   * Gets the list of currently running queries.
   *
   * @return The list of currently running queries as a String.
   */
  public String getRunningQueries() {
    final long currentTime = this.clock.currentTimeMillis();
    final StringBuilder sb = new StringBuilder();
    for (Map.Entry<Long, QueryExecutionTask<?>> entry : this.topQueriesFutures.entrySet()) {
      QueryExecutionTask<?> queryTask = entry.getValue();
      ISecurityDetails securityDetails = queryTask.securityDetails;
      sb.append("EpochId=")
          .append(queryTask.getPivot().getEpochId())
          .append(", QueryId=")
          .append(entry.getKey())
          .append(", TraceId=")
          .append(
              queryTask.getCurrentSpan().getSpanContext().isValid()
                  ? queryTask.getCurrentSpan().getSpanContext().getTraceId()
                  : "N/A")
          .append(", User=")
          .append(securityDetails != null ? securityDetails.getUserName() : null)
          .append(", TimeSinceCreation=")
          .append(queryTask.queryTaskTimings.getDurationSinceCreation(currentTime))
          .append(" ms");
      if (queryTask.queryTaskTimings.hasStarted()) {
        sb.append(", TimeSinceStart=")
            .append(queryTask.queryTaskTimings.getDurationSinceStart(currentTime))
            .append(" ms");
      } else {
        sb.append(", TimeSinceStart=Has not started");
      }
      sb.append(", Cancelled=")
          .append(queryTask.isCancelled() || queryTask.getInterruptor().isInterrupted())
          .append(", Query=")
          .append(queryTask.query)
          .append('\n');
    }
    return sb.toString();
  }

  public List<RunningQueryInfo> getRunningQueriesDetails() {
    final long currentTime = this.clock.currentTimeMillis();
    final List<RunningQueryInfo> runningQueries = new ArrayList<>();
    for (Map.Entry<Long, QueryExecutionTask<?>> entry : this.topQueriesFutures.entrySet()) {
      var queryTask = entry.getValue();
      ISecurityDetails securityDetails = queryTask.securityDetails;
      String traceId =
          queryTask.getCurrentSpan().getSpanContext().isValid()
              ? queryTask.getCurrentSpan().getSpanContext().getTraceId()
              : null;
      long timeSinceStart =
          queryTask.queryTaskTimings.hasStarted()
              ? queryTask.queryTaskTimings.getDurationSinceStart(currentTime)
              : -1;
      runningQueries.add(
          new RunningQueryInfo(
              entry.getKey(),
              queryTask.getPivot().getEpochId(),
              traceId,
              securityDetails != null ? securityDetails.getUserName() : null,
              queryTask.queryTaskTimings.getDurationSinceCreation(currentTime),
              timeSinceStart,
              queryTask.isCancelled() || queryTask.getInterruptor().isInterrupted(),
              queryTask.query.toString()));
    }
    return runningQueries;
  }

  private static final List<IOperationInfo> AVAILABLE_OPERATIONS =
      List.of(
          new SimpleCallOperationInfo(
              "getRunningQueries", "List running queries", String.class),
          new OperationInfo(
              "killRunningQuery",
              "Kill a running query",
              new String[] {"epochId", "queryId"},
              new Class[] {long.class, long.class},
              null),
          new OperationInfo(
              "killRunningQuery",
              "Kill a running query",
              new String[] {"epochId", "queryId", "reason"},
              new Class[] {long.class, long.class, String.class},
              null),
          new SimpleCallOperationInfo("killTopQueries", "Kill enqueued queries"),
          new OperationInfo(
              "killTopQueries",
              "Kill enqueued queries",
              new String[] {"reason"},
              new Class[] {String.class},
              null));

  @Override
  public List<IProperty> getAvailableAttributes() {
    return Collections.emptyList();
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return AVAILABLE_OPERATIONS;
  }

  @Override
  public IStatistics getStatistics() {
    return null;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    return null;
  }

  @Override
  public <ResultT> ResultT execute(IQuery<ResultT> query, IInternalActivePivotVersion pivotVersion)
      throws QueryException {

    this.checkIfCanQuery();

    // If we are already in the fork/join pool use invoke to have a better balance, otherwise
    // use a fork join task.
    final QueryExecutionTask<ResultT> queryTask =
        this.createQueryExecutionTask(null, query, pivotVersion);

    // A sub-query reached from inside the pool runs in place and returns, with no timeout of its
    // own. The limit of the top query governs it.
    if (ForkJoinTask.inForkJoinPool() && !queryTask.isTopLevelQuery()) {
      return queryTask.invoke();
    }

    if (ForkJoinTask.inForkJoinPool()) {
      // A top query started from a pool thread runs on that thread. A call from outside the pool
      // goes to the common pool so the timed get below can return on timeout without running the
      // task itself.
      queryTask.compute();
    } else {
      // We need to use an async execution so that get with timeout
      // does not need to wait on get
      // CommonPool to allow re-entrant tasks
      AtotiPools.commonPool().submit(queryTask);
    }
    // Blocks until the result is ready, for at most the time limit when one is set, and turns a
    // timeout, an interrupt or a failure into the matching QueryException.
    return queryTask.getWithQueriesTimeLimit();
  }

  @Override
  public <ResultT> IFutureQueryResult<ResultT> executeAsync(
      CountedCompleter<?> completer, IQuery<ResultT> query, IInternalActivePivotVersion pivotVersion)
      throws QueryException {

    this.checkIfCanQuery();

    final QueryExecutionTask<ResultT> queryTask =
        this.createQueryExecutionTask(completer, query, pivotVersion);

    if (completer != null) {
      // Registering as a child keeps the caller's completer from finishing before this query does.
      CancellableCountedCompleterWithChildren.addChild(completer, queryTask);
    }

    submitOrFork(queryTask);
    return queryTask;
  }

  /**
   * Schedules a query execution and returns a future of the result in another thread, using the common FJP pool.
   *
   * @param <ResultT> The type of the query result.
   * @param query The {@link IQuery} to execute.
   * @param pivotVersion The pivot version on which to execute the query.
   * @return A future of the result.
   * @throws QueryException Thrown by the query executor.
   */
  @Override
  public <ResultT> CompletionStage<ResultT> executeAsync(
      IQuery<ResultT> query, IInternalActivePivotVersion pivotVersion)
      throws QueryException {
    this.checkIfCanQuery();
    final CompletableExecutionStage<ResultT> completer =
        CompletableExecutionStage.singleChildIdentity();
    final QueryExecutionTask<ResultT> queryTask =
        this.createQueryExecutionTask(completer, query, pivotVersion);
    // The child is added before tryComplete, so the stage cannot complete while its one child is
    // still pending.
    CancellableCountedCompleterWithChildren.addChild(completer, queryTask);
    completer.tryComplete();
    submitOrFork(queryTask);
    // Scheduled after submission. If the task is already done by then, no timeout is set.
    queryTask.scheduleTimeout();
    return completer.toCompletableStage();
  }

  @Override
  public void allowQueries(boolean allowQueries) {
    this.allowQueries.set(allowQueries);
  }

  private void checkIfCanQuery() {
    if (!this.allowQueries.get()) {
      throw new ServiceUnavailableException(
          "Queries are not allowed on this pivot at the moment, please retry later.");
    }
  }

  private void submitOrFork(CancellableCountedCompleter<?> task) {
    if (ForkJoinTask.inForkJoinPool()) {
      task.fork();
    } else {
      // We need to use an async execution so that get with timeout
      // does not need to wait on get
      // CommonPool to allow re-entrant tasks
      AtotiPools.commonPool().submit(task);
    }
  }

  private <ResultT> QueryExecutionTask<ResultT> createQueryExecutionTask(
      CountedCompleter<?> completer, IQuery<ResultT> query, IInternalActivePivotVersion pivotVersion)
      throws QueryException {
    final IEpoch epoch = pivotVersion.getEpoch();

    if (epoch.isShadow()) {
      // We should not be running on shadow pivot
      throw new IllegalStateException(
          "Query should not be executed on shadow version [" + epoch.toHumanString() + "]");
    }

    try {
      pivotVersion.canExecuteQuery();
    } catch (AgentException e) {
      throw new QueryException(query, e);
    }

    final IContext context = pivotVersion.getContext();

    final IQueryCache previousQueryCache = context.get(IQueryCache.class);
    QueryExecutionTask<?> parentQueryTask = null;
    final boolean queryCacheCreated;
    final long taskId;
    // Create a query cache containing a cache for sub locations if we are running a top query
    // i.e ensure all sub queries share the same cache.
    // A query cache from another epoch is not shared.
    if (previousQueryCache == null || previousQueryCache.getActivePivotEpoch() != epoch.getId()) {
      queryCacheCreated = true;
      // Ids are random in [0, Long.MAX_VALUE), so they are never negative and cannot clash with
      // the -1 used by sub-tasks. Two top queries could still draw the same id, and the second put
      // would replace the first in the map.
      taskId = generateQueryId();
      context.set(
          IQueryCache.class,
          new QueryCache(
              epoch.getId(),
              ((ActivePivotVersion) pivotVersion).retrieveMatchingDatabase(),
              taskId));
    } else {
      queryCacheCreated = false;
      // Check if we are in a sub query
      Long topLevelQueryId = (Long) previousQueryCache.get("qfs.topLevelQuery");
      if (topLevelQueryId != null) {
        parentQueryTask = this.topQueriesFutures.get(topLevelQueryId);
      }
      if (parentQueryTask != null) {
        // Sub-tasks live in their parent's subQueriesFutures rather than in topQueriesFutures, so
        // the id passed here is only a marker.
        taskId = -1;
      } else {
        LOGGER.warning(() -> "Could not find parent task for sub-query " + query);
        taskId = generateQueryId();
      }
    }
    // Check if the query has contextual values to apply during execution
    IContextSnapshot originalContext = applyQueryContextValues(query, context);
    // Create the query task that will run this query
    try {
      return completer == null
          ? new QueryExecutionTask<>(pivotVersion, query, parentQueryTask, taskId)
          : new QueryExecutionTask<>(pivotVersion, completer, query, parentQueryTask, taskId);
    } finally {
      if (originalContext != null) {
        ContextUtils.replaceContextValues(context, originalContext);
      }
      if (queryCacheCreated) {
        // Restores the caller's cache, which may be null. Each top query therefore installs its
        // own cache only while its task is being built.
        context.set(IQueryCache.class, previousQueryCache);
      }
    }
  }

  @Nullable
  private static IContextSnapshot applyQueryContextValues(IQuery<?> query, IContext context) {
    if (query instanceof IContextualQuery<?> contextualQuery) {
      final List<? extends IContextValue> contextValues = contextualQuery.getContextValues();
      if (contextValues != null && !contextValues.isEmpty()) {
        // make sure we do not pollute the thread local context of the current thread
        return ContextUtils.applyContextValues(context, contextValues, true);
      }
    }
    return null;
  }

  public void awaitQueryCompletion(List<String> branches) {
    final List<QueryExecutionTask<?>> queriesToAwait =
        this.topQueriesFutures.values().stream()
            .filter(queryTask -> branches.contains(queryTask.pivotVersion.getEpoch().getBranch()))
            .toList();
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.log(
          Level.FINE,
          MessageUtil.formMessage(
              "Waiting for the completion of the following number of queries running on the branches {0}: {1}.",
              branches, queriesToAwait.size()));
    }
    queriesToAwait.forEach(QueryExecutionTask::join);
  }

  /**
   * A Task that runs the query against a pivot version and exposes features to add subqueries for
   * the forkJoin logic.
   *
   * <p>This task gives two more feature compared to a {@link ForkJoinTask}
   *
   * <ul>
   *   <li>an automatic {@link QueryExecutionTask#compute()} method that delegates the execution to
   *       the future of the {@link IAttachedQuery} of the query.
   *   <li>a {@link QueryExecutionTask#getWithQueriesTimeLimit()} which is difference from the
   *       original {@link QueryExecutionTask#get(long, TimeUnit)} as the later does not take into
   *       account the timeout and continue to be "blocked" while the {@link
   *       QueryExecutionTask#get(long, TimeUnit)} will return when the timeout is reach but also
   *       cancel the current future and it's completer.
   * </ul>
   *
   * @param <R> the result of the query
   */
  @SuppressWarnings("serial")
  public class QueryExecutionTask<R> extends ContextualCancellableCountedCompleter<R>
      implements IFutureQueryResult<R> {

    /** The serial version UID for serialization purposes. */
    private static final long serialVersionUID = 60101L;

    /** The query to run on this task. */
    private final IQuery<R> query;

    /** The pivot version the query aggregates on. */
    private final transient IInternalActivePivotVersion pivotVersion;

    /** The parent query task if the query task is the result of a forkJoin split */
    private final QueryExecutionTask<?> parentQueryTask;

    /** The security informations related to the creation time of this task. */
    @Nullable private final ISecurityDetails securityDetails;

    /** The map of current sub-queries which are running against the cube view. */
    private final ConcurrentMap<QueryExecutionTask<?>, QueryExecutionTask<?>> subQueriesFutures;

    /** An identifier for this query task */
    private final long taskId;

    /** Time limit to execute this query in secs. */
    private final int timeLimit;

    /** The timings of the query task. */
    private final QueryTaskTimings queryTaskTimings;

    /** The metadata for this query. */
    private final Map<String, String> queryMetadata;

    /** Future holding the result when done. */
    private transient Future<R> futureResult;

    /** Scheduled Timeout future. */
    private transient ScheduledFuture<?> timeoutFuture;

    QueryExecutionTask(
        final IInternalActivePivotVersion pivotVersion,
        final IQuery<R> query,
        final QueryExecutionTask<?> parentQueryTask,
        final long taskId) {

      super(CancellationUtils.getCurrentInterruptor(), pivotVersion.getContext());

      // Keep a reference to the query
      this.query = query;

      this.pivotVersion = pivotVersion;

      this.queryTaskTimings = new QueryTaskTimings(ActivePivotQueryManager.this.clock);

      // Keep security informations
      securityDetails = securityFacade.snapshotSecurityDetails();

      this.parentQueryTask = parentQueryTask;

      // As sub queries are spawned from the same caller never override the limit once it has been
      // set
      if (this.parentQueryTask == null) {
        this.subQueriesFutures = new ConcurrentHashMap<>();
        // Only top-level tasks read the limit; it defaults to 30 s when the context has none.
        // Sub-tasks get -1, so neither the expiry check nor the timed get ever applies to them.
        this.timeLimit = this.getQueriesTimeLimit();
        this.taskId = taskId;
        this.queryMetadata = QueryEventMetadataBuilder.getMetadata();
      } else {
        this.subQueriesFutures = null;
        this.timeLimit = -1;
        this.taskId = -1;
        this.queryMetadata = Map.of();
      }
      // This runs last in the constructor because it publishes the task to the shared maps, where
      // other threads can see it.
      this.addToFuturesMap();
    }

    QueryExecutionTask(
        final IInternalActivePivotVersion pivotVersion,
        final CountedCompleter<?> completer,
        final IQuery<R> query,
        final QueryExecutionTask<?> parentTask,
        final long taskId) {

      super(completer, pivotVersion.getContext());

      // Keep a reference to the query
      this.query = query;

      this.pivotVersion = pivotVersion;

      this.queryTaskTimings = new QueryTaskTimings(ActivePivotQueryManager.this.clock);

      // Keep security informations
      this.securityDetails = securityFacade.snapshotSecurityDetails();

      this.parentQueryTask = parentTask;

      // As sub queries are spawned from the same caller never override the limit once it has been
      // set
      if (this.parentQueryTask == null) {
        this.subQueriesFutures = new ConcurrentHashMap<>();
        this.timeLimit = this.getQueriesTimeLimit();
        this.taskId = taskId;
        this.queryMetadata = QueryEventMetadataBuilder.getMetadata();
      } else {
        this.subQueriesFutures = null;
        this.timeLimit = -1;
        this.taskId = -1;
        this.queryMetadata = Map.of();
      }
      this.addToFuturesMap();
    }

    private int getQueriesTimeLimit() {
      final IQueriesTimeLimit queryTimeLimit =
          IQueriesTimeLimit.getFromContext(this.pivotVersion.getContext());
      // When the context has no limit the default is 30 seconds. A limit of zero or less disables
      // the timed get and the scheduled timeout.
      return queryTimeLimit != null
          ? queryTimeLimit.getTimeLimitInSeconds()
          : 30;
    }

    @Override
    public IInternalActivePivotVersion getPivot() {
      return this.pivotVersion;
    }

    public boolean isTopLevelQuery() {
      return this.parentQueryTask == null;
    }

    protected void addToFuturesMap() {
      if (parentQueryTask == null) {
        getTopQueriesFutures().put(this.taskId, this);
      } else {
        parentQueryTask.subQueriesFutures.put(this, this);
      }
    }

    private void removeFromFuturesMap() {
      if (this.parentQueryTask == null) {
        QueryExecutionTask<?> removed = getTopQueriesFutures().remove(this.taskId);
        // Failing when the task is not the one mapped under its id shows a broken invariant, for
        // example two queries that drew the same id.
        if (removed != this) {
          throw new IllegalStateException(
              "Could not remove query task " + this + " from current queries map.");
        }
      } else {
        if (!parentQueryTask.subQueriesFutures.remove(this, this)) {
          throw new IllegalStateException(
              "Could not remove query task " + this + " from current queries map.");
        }
      }
    }

    @Override
    protected ICancellableTask pushExecutionContext() {
      ICancellableTask prev = super.pushExecutionContext();
      if (securityDetails != null) {
        securityFacade.setSecurityDetails(securityDetails);
      }
      return prev;
    }

    @Override
    protected void popExecutionContext(ICancellableTask prevTask) {
      if (securityDetails != null) {
        securityFacade.clearSecurityDetails();
      }
      super.popExecutionContext(prevTask);
    }

    @Override
    protected void computeSafely() throws Throwable {
      // start throws if it was already called, so a task that is computed twice fails here and
      // does not reset its timings.
      queryTaskTimings.start();
      setLastQueryStartTime(queryTaskTimings.getStartTime());
      this.sendQueryStartedEvents();
      try {
        this.futureResult = executeAttachedAsync(this, this.attachQuery(this.query));
      } catch (QueryException ex) {
        // The failure is kept in futureResult so that getRawResult reports it, since getRawResult
        // would otherwise find futureResult unset.
        this.futureResult = new FutureValue<>(ex);
        throw ex;
      }
    }

    private void sendQueryStartedEvents() {
      IHealthEventDispatcher.onEvent(new ActivePivotQueryStarted(this.query));
      if (this.isTopLevelQuery()) {
        QueryEventDispatcher.onEvent(
            (Supplier<IQueryEvent>) () -> {
              final SpanContext spanContext = this.getCurrentSpan().getSpanContext();
              return new QueryStartedEvent(
                  QueryMetadata.forQueryTask(
                      this.taskId,
                      QueryInfoExtractorPluginUtils.getQueryType(query).orElse(QueryType.UNKNOWN).name(),
                      this.queryMetadata),
                  QueryInfoExtractorPluginUtils.getQueryText(query).orElseGet(query::toString),
                  nodeNameSupplier.get(),
                  Instant.ofEpochMilli(this.queryTaskTimings.getStartTime()),
                  spanContext.isValid() ? spanContext.getTraceId() : null,
                  this.securityDetails != null ? this.securityDetails.getUserName() : null);
            });
      }
    }

    private <ResultT> IAsyncAttachedQuery<ResultT> attachQuery(IQuery<ResultT> query)
        throws UnsupportedQueryException {
      return (IAsyncAttachedQuery<ResultT>)
          IAttachedQuery.create(query.getType(), query, this.pivotVersion);
    }

    private <ResultT> Future<ResultT> executeAttachedAsync(
        QueryExecutionTask<ResultT> parent, IAsyncAttachedQuery<ResultT> attachedQuery)
        throws QueryException {
      return ActivePivotQueryManager.this.queryExecutor.executeAsync(parent, attachedQuery);
    }

    @Override
    protected boolean autoComplete() {
      // Query tasks can take a very long time to run, so it is better to auto complete them
      // as soon as all their subtasks are done to avoid busy waiting
      return true;
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
      super.onRegularCompletion(caller);
      // Cancel the timeout if not started or not done,
      // we need to check only on regular completion else the exception will be propagated and
      // caught again
      if (this.timeoutFuture != null && !this.timeoutFuture.cancel(false)) {
        ensureSubQueriesCompletion();
        // Time out occurred => let the get method throw the exception
        throw new QueryTimeoutException(this.query, this.timeLimit);
      }
      queryTaskTimings.complete();
      ActivePivotQueryManager.this.statistics.afterQueryExecution(
          query, this.queryTaskTimings.getExecutionDuration());
      this.report(null);
      // Remove at the end so that an exception thrown above will trigger an exception of that
      // subtask.
      this.removeFromFuturesMap();
      this.ensureSubQueriesCompletion();
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
      this.cleanseCache();
      if (this.timeoutFuture != null) {
        this.timeoutFuture.cancel(false);
      }
      // The compare-and-set makes sure that only the first exceptional completion reports and
      // unregisters the task. A second one would find it gone and throw from removeFromFuturesMap.
      if (queryTaskTimings.completeExceptionally()) {
        // Only the first completion is reported
        this.report(ex);
        this.removeFromFuturesMap();
      }
      this.ensureSubQueriesCompletion();
      // Cleanup comes first so that the sub-tasks and the timeout are settled before the exception
      // goes on to the parent completer.
      return completeExceptionallyIfNeeded(ex, caller);
    }

    private void ensureSubQueriesCompletion() {
      // All sub queries should be done when this task can be done
      // Check for unterminated tasks and complete them exceptionally
      if (this.subQueriesFutures != null) {
        for (QueryExecutionTask<?> subTask : this.subQueriesFutures.keySet()) {
          if (!subTask.isDone()) {
            // Uses the wall clock rather than the injected clock, so the reported duration can
            // differ from the other timings under a test clock.
            subTask.printExpiredQueryWarning(System.currentTimeMillis());
            subTask.completeExceptionally(
                new IxdaRoRuntimeException(
                    "A sub-query is not done while its parent query is done. SubQuery="
                        + subTask
                        + ", ParentQuery"
                        + this));
          }
        }
      }
    }

    @Override
    public R getRawResult() {
      // Checks for interruption first, so a cancelled query fails fast instead of waiting on the
      // inner future.
      interruptor.checkInterruption();
      final Future<R> fr = this.futureResult;
      try {
        return fr.get();
      } catch (Exception ex) {
        throw new IxdaRoRuntimeException(this.query.toString(), ex);
      }
    }

    /**
     * Method wrapping the original {@link #get(long, TimeUnit)} as the later does not take into
     * account the timeout and continue to be "blocked" while {@link #getWithQueriesTimeLimit()}
     * will return as soon as the timeout is reach but also cancel the current task and its future.
     *
     * @return the result for this query
     * @throws QueryException thrown if the result could not be generated
     */
    @Override
    public R getWithQueriesTimeLimit() throws QueryException {
      try {
        if (this.timeLimit <= 0) {
          return get();
        }
        // Start the timeout monitoring for fork / join tasks
        if (ForkJoinTask.inForkJoinPool()) {
          // Outside the pool no timeout is scheduled here. The timed get alone bounds the wait for
          // a task that was submitted to the common pool.
          scheduleTimeout();
        }
        return get(this.timeLimit, TimeUnit.SECONDS);
      } catch (java.util.concurrent.TimeoutException e) {
        cancel(e);
        ActivePivotQueryManager.this.statistics.queryTimeout(this.query);
        IHealthEventDispatcher.onEvent(
            new SlowActivePivotQuery(
                this.getPivot().getId(),
                queryTaskTimings.getDurationSinceStart(),
                this.query,
                this.timeLimit));
        throw new QueryTimeoutException(this.query, this.timeLimit, e);
      } catch (InterruptedException e) {
        cancel(e);
        throw new QueryInterruptionException(this.query, e);
      } catch (ExecutionException e) {
        final Throwable cause = e.getCause() != null ? e.getCause() : e;
        cancel(cause);
        throw new QueryException(
            this.query,
            "Could not execute query at epoch " + this.pivotVersion.getEpoch() + ".",
            cause);
      } catch (CancellationException e) {
        // Cancellation is not cancelled again; it is only wrapped for the caller.
        throw new QueryCancellationException(this.query, e);
      } catch (Exception t) {
        cancel(t);
        throw t;
      }
    }

    @Override
    public void cancel(Throwable cause) {
      super.cancel(cause);
      cleanseCache();
    }

    private void cleanseCache() {
      if (this.getPivot().getAggregatesCache() != null) {
        this.getPivot().getAggregatesCache().invalidateTransientEntries();
      }
    }

    @Override
    public void scheduleTimeout() {
      try {
        // Scheduling twice would lose the first handle, and a later regular completion could not
        // cancel it.
        if (this.timeoutFuture != null) {
          throw new IxdaRoRuntimeException(
              "Trying to schedule the timeout of " + this + " more than once.");
        }
        if (this.timeLimit > 0 && !this.isDone()) {
          this.timeoutFuture =
              AtotiPools.getSchedulerService()
                  .schedule(
                      () -> {
                        IHealthEventDispatcher.onEvent(
                            new SlowActivePivotQuery(
                                this.getPivot().getId(),
                                queryTaskTimings.getDurationSinceStart(),
                                this.query,
                                this.timeLimit));
                        // Runs on the scheduler thread. onRegularCompletion sees that this has run
                        // because cancel(false) on the future then returns false.
                        cancel(new QueryTimeoutException(this.query, this.timeLimit));
                      },
                      this.timeLimit,
                      TimeUnit.SECONDS);
        }
      } catch (Exception t) {
        cancel(t);
        throw t;
      }
    }

    private void report(Throwable exception) {
      // Notify the health monitoring system.
      if (exception == null) {
        IHealthEventDispatcher.onEvent(
            new ActivePivotQueryDone(
                this.getPivot().getId(), queryTaskTimings.getExecutionDuration(), this.query));
      } else {
        IHealthEventDispatcher.onEvent(
            new ActivePivotQueryFailed(
                this.getPivot().getId(),
                queryTaskTimings.getExecutionDuration(),
                this.query,
                exception));
      }
      if (this.isTopLevelQuery()) {
        final QueryId queryId = new QueryId.TaskId(this.taskId);
        final Instant end = Instant.ofEpochMilli(queryTaskTimings.getCompletionTime());
        if (exception == null) {
          QueryEventDispatcher.onEvent(new QueryDoneEvent(queryId, end));
        } else {
          QueryEventDispatcher.onEvent(new QueryFailedEvent(queryId, end, exception));
        }
      }

      if (LOGGER.isLoggable(Level.FINE)) {
        final StringBuilder builder = new StringBuilder();
        builder
            .append("Query ")
            .append(exception == null ? " successfully completed " : " failed to complete")
            .append(" in ")
            .append(queryTaskTimings.getExecutionDuration())
            .append("ms after pending in the queue for ")
            .append(queryTaskTimings.getDurationBeforeStarting())
            .append("ms.");
        final IQueryCache queryCache = this.pivotVersion.getContext().get(IQueryCache.class);
        if (queryCache != null) {
          // The cache may hold "querySequenceNumber"; it is logged only when present.
          final Object sequenceNumber = queryCache.get("querySequenceNumber");
          if (sequenceNumber != null) {
            builder.append(" (sequence id #").append(sequenceNumber).append(")");
          }
        }
        builder.append(System.lineSeparator()).append(this.query);
        LOGGER.log(Level.FINE, builder.toString());
      }
    }

    private void printExpiredQueryWarning(long currentTime) {
      LOGGER.warning(
          () ->
              "Expired query has been running for "
                  + queryTaskTimings.getDurationSinceStart(currentTime)
                  + " ms: ["
                  + this.taskId
                  + "] "
                  + this.query);
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine(
            () -> "Pending tasks for [" + this.taskId + "] are:\n" + this.printPendingCompleters());
      }
    }

    @Override
    public String toString() {
      return "QueryTask on pivot ["
          + this.pivotVersion
          + "] for query ["
          + this.query
          + "]";
    }
  }

  /** Timings of a query task. */
  private static class QueryTaskTimings {

    /** The value used to indicate that a given timing has not been reached yet. */
    private static final long NOT_REACHED = -1L;

    /** Time supplier. */
    private final ITimeSupplier timeSupplier;

    /** Only {@link QueryExecutionTask#computeSafely()} is supposed to call {@link #start()}. */
    private long startTime;

    /** When the query completed, or {@link #NOT_REACHED}. */
    private final AtomicLong completionTime;

    /** When this object was instantiated. */
    private final long creationTime;

    /**
     * Constructor.
     *
     * @param timeSupplier The time supplier.
     */
    QueryTaskTimings(ITimeSupplier timeSupplier) {
      this.completionTime = new AtomicLong(NOT_REACHED);
      this.timeSupplier = timeSupplier;
      this.creationTime = timeSupplier.currentTimeMillis();
      this.startTime = NOT_REACHED;
    }

    /** Only {@link QueryExecutionTask#computeSafely()} is supposed to call this method. */
    public void start() {
      if (startTime != NOT_REACHED) {
        throw new IllegalStateException("The query has already started.");
      }
      startTime = this.timeSupplier.currentTimeMillis();
    }

    public boolean hasStarted() {
      return startTime != NOT_REACHED;
    }

    public void complete() {
      if (completionTime.get() != NOT_REACHED) {
        throw new IllegalStateException("The query has already completed.");
      }
      completionTime.set(this.timeSupplier.currentTimeMillis());
    }

    public boolean completeExceptionally() {
      // Returns false when a completion time is already set, so only one completer wins.
      return completionTime.compareAndSet(NOT_REACHED, this.timeSupplier.currentTimeMillis());
    }

    public long getStartTime() {
      if (startTime == NOT_REACHED) {
        throw new IllegalStateException("The query has not started yet.");
      }
      return startTime;
    }

    public long getDurationSinceCreation(long currentTime) {
      return currentTime - creationTime;
    }

    public long getCompletionTime() {
      long completionTimeValue = completionTime.get();
      if (completionTimeValue == NOT_REACHED) {
        throw new IllegalStateException("The query has not completed yet.");
      }
      return completionTimeValue;
    }

    public long getExecutionDuration() {
      // Assumes the task has started. A task that failed before starting would give a completion
      // time minus -1.
      return getCompletionTime() - startTime;
    }

    public long getDurationBeforeStarting() {
      if (startTime == NOT_REACHED) {
        throw new IllegalStateException("The query has not started yet.");
      }
      return startTime - creationTime;
    }

    public long getDurationSinceStart() {
      return getDurationSinceStart(this.timeSupplier.currentTimeMillis());
    }

    public long getDurationSinceStart(long currentTime) {
      if (startTime == NOT_REACHED) {
        throw new IllegalStateException("The query has not started yet.");
      }
      return currentTime - startTime;
    }
  }
}
