package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.QueriesTimeLimit;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.impl.private_.query.impl.StreamEventProcessingQuery;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.AggregatesContinuousQueryEngineStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextGroupMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextGroupMonitorsGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryMonitoringUtil;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ProcessingStepTiming;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.StreamNodesGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.TimingAggregationType;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.TimingWithIdentifier;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.TopKResultHolder;
import com.ixdaro.activepivot.core.impl.private_.stream.TransactionStream;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IActivePivotContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.api.realtime.IResettingEvent;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.api.realtime.IStreamListener;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithBranches;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;
import com.ixdaro.tech.core.api.registry.impl.ExtendedPluginInjector;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersion;

import gnu.trove.map.TIntObjectMap;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine managing all continuous aggregate queries.
 */
public abstract class AAggregatesContinuousQueryEngine implements IAggregatesContinuousQueryEngine {

  /** The logger for the continuous query engine combined with getAggregates queries. */
  private static final Logger LOGGER = CubeLoggerConstants.CONTINUOUS_QUERY_LOGGER;

  /** The list of operations available on the IMonitoredComponent interface */
  protected static final List<IOperationInfo> availableOperations;

  static {
    final List<IOperationInfo> operations = new ArrayList<>();
    operations.add(new SimpleCallOperationInfo("rebuild", "Rebuild the indexation structure."));
    operations.add(
        new OperationInfo(
            "reset",
            "Reset the engine and unregister all continuous queries.",
            new String[] {"schemaChanged"},
            new Class<?>[] {boolean.class},
            null));
    operations.add(
        new SimpleCallOperationInfo(
            "killAllQueries",
            "Kills all continuous queries. The listeners are not notified and will be left in an inconsistent state"));
    operations.add(
        new SimpleCallOperationInfo(
            "report",
            "Report all statistics of the query engine",
            String.class));
    operations.add(
        new OperationInfo(
            "setSlowEventProcessingThreshold",
            "Set the time threshold (in ms) over which an event processing is considered as slow to log statistics about this event",
            new String[] {"threshold"},
            new Class[] {long.class},
            String.class));
    operations.add(
        new OperationInfo(
            "setSlowEventPublishingThreshold",
            "Set the time threshold (in ms) over which an event publishing is considered as slow to log statistics about this event",
            new String[] {"threshold"},
            new Class[] {long.class},
            String.class));
    operations.add(
        new OperationInfo(
            "setMaxImpactSize",
            "Sets the maximum impact default size above which a full (range) impact  is returned",
            new String[] {"maxImpactSize"},
            new Class[] {Integer.class},
            null));
    // The list is read-only once built, so the shared static can be returned directly by
    // getAvailableOperations.
    availableOperations = Collections.unmodifiableList(operations);
  }

  /** Shared event id generator. */
  protected static final AtomicLong eventIdGenerator = new AtomicLong(0);

  /** The associated pivot. */
  protected final IInternalMultiVersionActivePivot pivot;

  /** The active pivot registry of continuous queries */
  protected final ContinuousQueryRegistry registry;

  /** Acting on the stream listening determines if an event is handled or not */
  protected final IEventPolicy eventPolicy;

  /** The properties of this engine */
  @Nullable private final Properties properties;

  /** The registry of multi continuous queries, mapped by name */
  protected final Map<String, IMultiGetAggregatesNotificationContinuousQuery> multiQueries =
      new HashMap<>();

  /** The registry of multi continuous queries, mapped by their underlying GAQs */
  protected final Map<IGetAggregatesContinuousQuery, IMultiGetAggregatesNotificationContinuousQuery>
      queryToMultiQuery = new HashMap<>();

  /**
   * The registry of multi continuous queries that listen to the transactions to check for new
   * members. Mapped by name.
   */
  protected final Map<String, IMultiGetAggregatesNotificationContinuousQuery> memberMultiQueries =
      new HashMap<>();

  /** Statistics */
  protected final AggregatesContinuousQueryEngineStatistics statistics;

  /** Thread-safe listener to streams. */
  protected final IStreamListener multiListener = this::onEvent;

  /** Continuous query monitor */
  protected final Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor>
      multiQueryMonitors = new HashMap<>();

  protected final StreamNodesGrouper streamNodesGrouper;

  protected final ContextGroupMonitorsGrouper contextGroupMonitorsGrouper;

  protected final MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper
      multiQueryMonitorsGrouper;

  /**
   * Written by event processing threads and read by the report, so it is volatile; the empty value
   * means no event has been seen yet.
   */
  protected volatile String latestEventType = "";

  /** Slow event threshold in ms. A non-positive number disables the feature */
  public static final long DEFAULT_SLOW_EVENT_THRESHOLD = 30000;

  /**
   * A processing of an event taking more than the threshold is considered to encompass a slow
   * processing and triggers the display of statistics.
   */
  public volatile long slowEventProcessingThreshold = DEFAULT_SLOW_EVENT_THRESHOLD;

  /** A publishing of an event taking more than the threshold triggers the display of statistics. */
  public volatile long slowEventPublishingThreshold = DEFAULT_SLOW_EVENT_THRESHOLD;

  /**
   * Constructor.
   *
   * @param pivot the pivot the query engine belongs to
   * @param eventPolicy policy to determine how to consume events
   * @param properties the properties of this engine, may be null
   */
  protected AAggregatesContinuousQueryEngine(
      IInternalMultiVersionActivePivot pivot,
      IEventPolicy eventPolicy,
      @Nullable final Properties properties) {
    this.pivot = pivot;
    this.eventPolicy = eventPolicy;
    // The policy receives the engine before the registry and statistics are built, so it must not
    // use them during setEngine.
    this.eventPolicy.setEngine(this);
    this.properties = properties;
    this.registry = this.createContinuousQueryRegistry(pivot);
    this.statistics =
        new AggregatesContinuousQueryEngineStatistics(
            "Statistics for continuous query engine " + getType());
    this.streamNodesGrouper = new StreamNodesGrouper(this);
    this.contextGroupMonitorsGrouper = new ContextGroupMonitorsGrouper(this);
    this.multiQueryMonitorsGrouper = new MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper(this);
    // Monitoring can be switched on for every statistic by a global property; it is off by
    // default.
    if (PropertyRegistry.getBoolean(IxdaRoProperty.CONTINUOUS_QUERY_MONITORING_PROPERTY, false)) {
      statistics.enableAll();
    }
  }

  protected ContinuousQueryRegistry createContinuousQueryRegistry(
      IMultiVersionActivePivot actpiv) {
    return new ContinuousQueryRegistry();
  }

  /**
   * Exposes the number of entries in the store.
   *
   * @return the number of entries.
   */
  public int getNbOfEntries() {
    return registry.getNbOfEntries();
  }

  /** Exposes the number of context groups in the store. */
  public int getNbOfContextGroups() {
    return registry.getNbOfContextGroups();
  }

  /**
   * Exposes the number of continuous getAggregates queries attached to the store.
   *
   * @return the number of continuous getAggregates queries.
   */
  public int getNbOfContinuousGetAggregatesQueries() {
    return registry.getNbOfContinuousGetAggregatesQueries();
  }

  /**
   * Exposes the number of MDX queries attached to the store.
   *
   * @return the number of MDX queries.
   */
  public int getNbOfMultiContinuousQueries() {
    // Read under the subscription lock because register and unregister change the map under the
    // write lock.
    registry.subscriptionsRWLock.readLock().lock();
    try {
      return multiQueries.size();
    } finally {
      registry.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * Gets map of all monitored {@link IMultiGetAggregatesNotificationContinuousQuery multiQuery}.
   *
   * @return the map of monitored multiQuery by id.
   */
  public Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor>
      getMultiQueryMonitors() {
    return this.multiQueryMonitors;
  }

  /**
   * Exposes the number of streams attached to the store.
   *
   * @return the number of streams.
   */
  public int getNbOfStreams() {
    return registry.getNbOfStreams();
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    return Arrays.asList(
        new Property("Nb of {location,measure} entries", "NbOfEntries"),
        new Property("Nb of streams", "NbOfStreams"),
        new Property("Nb of context groups", "NbOfContextGroups"),
        new Property("Nb of continuous GetAggregates Queries", "NbOfContinuousGetAggregatesQueries"),
        new Property("Nb of continuous Mdx Queries", "NbOfMultiContinuousQueries"));
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return availableOperations;
  }

  @Override
  public AggregatesContinuousQueryEngineStatistics getStatistics() {
    return this.statistics;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
    children.put("By stream", this.streamNodesGrouper);
    children.put("By GAQ", this.contextGroupMonitorsGrouper);
    children.put("By continuous mdx query", this.multiQueryMonitorsGrouper);
    return children;
  }

  @Override
  public void ensureStream(String streamKey) {
    // Creates the stream node if it does not already exist.
    this.registry.getOrCreateStreamNode(streamKey, this);
  }

  @Override
  public void registerHandlersDependencies(
      Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersDependencies) {
    // Adds to or replaces existing dependencies per key; existing keys that are not passed in are
    // kept.
    this.registry.handlersDependencies.putAll(handlersDependencies);
  }

  public ContinuousQueryRegistry getRegistry() {
    return this.registry;
  }

  public IInternalMultiVersionActivePivot getPivot() {
    return this.pivot;
  }

  @Override
  public Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries() {
    return this.registry.getAllRegisteredQueries();
  }

  @Override
  public boolean isEmpty() {
    final Lock lock = this.registry.subscriptionsRWLock.readLock();
    lock.lock();
    try {
      return this.multiQueries.isEmpty()
          && this.memberMultiQueries.isEmpty()
          && this.registry.isEmpty();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Map<String, IStream<?>> getStreams() {
    final Lock lock = this.registry.subscriptionsRWLock.readLock();
    lock.lock();
    try {
      Map<String, IStream<?>> streams = new HashMap<>();
      String key;

      for (Map.Entry<String, StreamNode<?>> meta : registry.getStreams().entrySet()) {
        key = meta.getKey();
        streams.put(key, meta.getValue().getStream());
      }
      return streams;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void register(final IGetAggregatesContinuousQuery query) {
    final long startTime = System.nanoTime();
    try {
      this.registry.register(query, this.pivot, this);
    } finally {
      if (this.statistics.isEnabled()) {
        this.statistics.endRegistrationTimingWithStartTime(startTime);
      }
    }
  }

  @Override
  public void register(final IMultiGetAggregatesNotificationContinuousQuery multiQuery) {
    this.registry.subscriptionsRWLock.writeLock().lock();
    boolean registered = false;
    try {
      final long start = System.nanoTime();

      // The new query is put into the map only if the name is free, so the check and insert are a
      // single map operation; on a later failure, the catch block below undoes this
      // registration, and on a duplicate the existing query is left untouched.
      final IMultiGetAggregatesNotificationContinuousQuery prevMultiQuery =
          this.multiQueries.putIfAbsent(multiQuery.getName(), multiQuery);
      registered = prevMultiQuery == null;
      final List<IGetAggregatesContinuousQuery> listGaqs =
          multiQuery.getUnderlyingQuery().getChildrenGAQs();
      if (prevMultiQuery != null) {
        throw new IxdaRoRuntimeException(
            "Impossible to register a second multi query with an existing id: "
                + multiQuery.getName());
      }

      final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor =
          new MultiGetAggregatesNotificationContinuousQueryMonitor(multiQuery, this);
      this.multiQueryMonitors.put(multiQuery.getName(), multiQueryMonitor);

      for (final IGetAggregatesContinuousQuery cQuery : listGaqs) {
        final IMultiGetAggregatesNotificationContinuousQuery previous =
            this.queryToMultiQuery.put(cQuery, multiQuery);
        // A GAQ belongs to at most one multi query; processEvent relies on that single mapping.
        if (previous != null) {
          throw new IxdaRoRuntimeException(
              "A query cannot belong to several multi queries:"
                  + cQuery.getName()
                  + " belongs to "
                  + previous.getName()
                  + " and "
                  + multiQuery.getName());
        }
        // A push multi query needs every underlying GAQ to push; a non-push multi query may still
        // hold push GAQs.
        if (multiQuery.isPushEnabled() && !cQuery.isPushEnabled()) {
          throw new BadArgumentException(
              "All underlying queries of a \"push\" multi-query must define the same behaviour regarding data"
                  + " push."
                  + "Here, `"
                  + multiQuery.getName()
                  + "` [multi] is set to push while `"
                  + cQuery.getName()
                  + "` is not.");
        }
        final GetAggregatesContinuousQueryMonitor cGaqMonitor =
            this.registry.getContinuousGAQMonitor(cQuery.getName());
        if (null != cGaqMonitor) {
          cGaqMonitor.setMultiQuery(multiQueryMonitor);
        }
      }

      if (multiQuery.getUnderlyingQuery().listenNewOrRemovedMembers()) {
        // The transaction stream listener is only attached when the first member-listening query
        // arrives.
        if (this.memberMultiQueries.isEmpty()) {
          this.ensureListenToTransactionStream();
        }
        this.memberMultiQueries.put(multiQuery.getName(), multiQuery);
      }

      final MultiGetAggregatesNotificationContinuousQueryStatistics multiQueryStatistics =
          multiQueryMonitor.getStatistics();

      if (multiQueryStatistics.isEnabled()) {
        multiQueryStatistics.endRegistrationWithDuration(System.nanoTime() - start);
      }

    } catch (Exception e) {
      // restore to a correct state: remove the monitor and the underlying queries registered
      if (!registered) {
        throw e;
      }
      this.multiQueries.remove(multiQuery.getName());
      this.multiQueryMonitors.remove(multiQuery.getName());
      if (this.memberMultiQueries.remove(multiQuery.getName()) != null
          && this.memberMultiQueries.isEmpty()) {
        this.unregisterMultiListenerFromTransactionStream();
      }
      for (final IGetAggregatesContinuousQuery cQuery :
          multiQuery.getUnderlyingQuery().getChildrenGAQs()) {
        // The two-argument remove only drops links owned by this multi query, so GAQs that belong
        // to another multi query are left alone.
        if (this.queryToMultiQuery.remove(cQuery, multiQuery)) {
          final GetAggregatesContinuousQueryMonitor cGaqMonitor =
              this.registry.getContinuousGAQMonitor(cQuery.getName());
          if (null != cGaqMonitor) {
            cGaqMonitor.setMultiQuery(null);
          }
        }
      }
      throw e;
    } finally {
      this.registry.subscriptionsRWLock.writeLock().unlock();
    }
  }

  @Override
  public void unregister(final IGetAggregatesContinuousQuery query) {
    final long startTime = System.nanoTime();
    try {
      this.registry.unregister(query, this.pivot);
    } finally {
      if (this.statistics.isEnabled()) {
        this.statistics.endUnregistrationTimingWithStartTime(startTime);
      }
    }
  }

  @Override
  public void unregister(final IMultiGetAggregatesNotificationContinuousQuery multiQuery) {
    this.registry.subscriptionsRWLock.writeLock().lock();
    try {
      final String multiQueryName = multiQuery.getName();

      final IMultiGetAggregatesNotificationContinuousQuery prevMultiQuery =
          this.multiQueries.remove(multiQueryName);
      if (prevMultiQuery == null) {
        return;
      }

      // A different query registered under the same name is an error, but it has already been
      // removed from the map at this point.
      if (!multiQuery.equals(prevMultiQuery)) {
        throw new IxdaRoRuntimeException(
            "Impossible to unregister a query which does not match with the registered one: "
                + multiQueryName);
      }

      for (final IGetAggregatesContinuousQuery query :
          multiQuery.getUnderlyingQuery().getChildrenGAQs()) {
        this.queryToMultiQuery.remove(query);
      }
      this.memberMultiQueries.remove(multiQueryName);
      // The transaction listener is detached once no remaining multi query listens to member
      // changes.
      if (this.memberMultiQueries.isEmpty()) {
        this.unregisterMultiListenerFromTransactionStream();
      }

      this.multiQueryMonitors.remove(multiQueryName);
    } finally {
      this.registry.subscriptionsRWLock.writeLock().unlock();
    }
  }

  public IMultiGetAggregatesNotificationContinuousQuery getMultiGetAggregatesContinuousQuery(
      final IGetAggregatesContinuousQuery query) {
    // Read without the subscription lock; callers needing a consistent view must hold it.
    return this.queryToMultiQuery.get(query);
  }

  public ContextGroupMonitor getContextGroupMonitor(final int contextGroupId) {
    return this.registry.getContextGroupMonitors().get(contextGroupId);
  }

  public TIntObjectMap<ContextGroupMonitor> getContextGroupMonitors() {
    return this.registry.getContextGroupMonitors();
  }

  /** Ensure that the multiListener listens to the "TRANSACTION" stream. */
  protected void ensureListenToTransactionStream() {
    // The transaction stream may not be registered yet, in which case nothing is attached.
    final StreamNode<?> node = this.registry.getStreams().get("TRANSACTION");
    if (node != null) {
      ((TransactionStream) node.getStream()).ensureMultiListener();
    }
  }

  /** Unregister the multiListener from the "TRANSACTION" stream. */
  protected void unregisterMultiListenerFromTransactionStream() {
    final StreamNode<?> node = this.registry.getStreams().get("TRANSACTION");
    if (node != null) {
      ((TransactionStream) node.getStream()).removeMultiListener();
    }
  }

  @Override
  public IVersion rebuild(CountedCompleter<?> completer) {
    final CancellableCountedCompleter<Void> rebuildAction =
        new CancellableCountedCompleter<Void>(completer) {
          private static final long serialVersionUID = 60113L;

          @Override
          protected void computeSafely() throws Throwable {
            AAggregatesContinuousQueryEngine.this.rebuild();
          }
        };
    // The pending count is raised before the task is forked or submitted, so the parent completer
    // cannot complete before the rebuild runs; the rebuild itself always returns null instead of a
    // version.
    completer.addToPendingCount(1);
    // Forking is only valid from a fork-join worker thread; from other threads the task is
    // submitted to the common pool instead.
    if (ForkJoinTask.inForkJoinPool()) {
      rebuildAction.fork();
    } else {
      AtotiPools.commonPool().submit(rebuildAction);
    }
    return null;
  }

  public void rebuild() throws IxdaRoException {
    // Need to lock to avoid new subscriptions while rebuilding
    this.registry.subscriptionsRWLock.writeLock().lock();
    try {
      final Map<String, IMultiGetAggregatesNotificationContinuousQuery> copy =
          new HashMap<>(this.multiQueries);
      this.multiQueries.clear();
      this.memberMultiQueries.clear();
      this.queryToMultiQuery.clear();
      // Member listening is dropped here and is enabled again by register for any re-registered
      // query that listens to new or removed members.
      this.unregisterMultiListenerFromTransactionStream();
      this.multiQueryMonitors.clear();

      this.registry.rebuild(this.pivot.getMostRecentVersion().getHandlerRegistry(), this);

      for (final IMultiGetAggregatesNotificationContinuousQuery cQuery : copy.values()) {
        this.register(cQuery);
      }

    } finally {
      this.registry.subscriptionsRWLock.writeLock().unlock();
    }
  }

  @Override
  public <EventT> boolean onEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("Received event of type " + (event != null ? event.getClass() : "null"));
    }
    // Reset events go to the policy's reset path; all other events, including null, go through
    // consumeEvent.
    if (StreamEventUtil.isResetEvent(event)) {
      return this.eventPolicy.consumeResetEvent(stream, (IResettingEvent) event, epoch);
    }

    return this.eventPolicy.consumeEvent(stream, event, epoch);
  }

  @Override
  public void close() {
    this.killAllQueries();
  }

  @Override
  public void reset(boolean schemaChanged) {
    Map<
            IMultiGetAggregatesNotificationContinuousQuery,
            List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>>>
        multiListeners = new HashMap<>();
    Map<
            IGetAggregatesContinuousQuery,
            List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>>>
        gaqListeners = new HashMap<>();
    // Re-read those from the query engine: only one worker at a time
    final Lock writeLock = this.registry.subscriptionsRWLock.writeLock();
    writeLock.lock();
    try {
      // The listeners are stopped under the write lock so that no event processing can start on
      // these queries while they are detached.
      final List<? extends IMultiGetAggregatesNotificationContinuousQuery> multiQueries =
          new ArrayList<>(this.multiQueries.values());
      for (final IMultiGetAggregatesNotificationContinuousQuery multiQuery : multiQueries) {
        multiListeners.put(multiQuery, multiQuery.stopWithoutDeregistration());
      }
      final List<ContinuousQueryRegistry.QueryRegistrationInfo> cQueries =
          new ArrayList<>(this.registry.continuousQueries.values());
      for (final ContinuousQueryRegistry.QueryRegistrationInfo registration : cQueries) {
        final IGetAggregatesContinuousQuery cq = registration.getContinuousQuery();
        gaqListeners.put(cq, cq.stopWithoutDeregistration());
      }
      // The registry reset is expected to empty all multi query maps and monitors through this
      // engine, as checked by the asserts below.
      this.registry.reset(this.pivot.getMostRecentVersion().getHandlerRegistry(), this);
      assert this.multiQueries.isEmpty();
      assert this.memberMultiQueries.isEmpty();
      assert this.queryToMultiQuery.isEmpty();
      assert this.multiQueryMonitors.isEmpty();
      LOGGER.log(Level.INFO, "Continuous queries have been reset");

    } catch (AgentException ex) {
      LOGGER.log(Level.WARNING, "Continuous queries could not be reset", ex);
      // On failure every query is killed so that the engine is not left half reset, and the error
      // is rethrown wrapped.
      this.killAllQueries();
      throw new IxdaRoRuntimeException(ex);
    } finally {
      // The write lock is released before queries are unregistered from the pivot and listeners
      // notified, so those callbacks run without holding the subscription lock.
      writeLock.unlock();
      // Unregister all those queries without notifying
      for (IContinuousQuery<?, ?> q : multiListeners.keySet()) {
        this.pivot.unregisterContinuousQuery(q.getName());
      }
      for (IContinuousQuery<?, ?> q : gaqListeners.keySet()) {
        this.pivot.unregisterContinuousQuery(q.getName());
      }
      // notify all listeners
      NotifyResetAction resetAction =
          new NotifyResetAction(multiListeners, gaqListeners, schemaChanged);
      // Notification runs even if the reset failed, so listeners collected before the failure are
      // still told to reset.
      resetAction.invoke();
    }
  }

  /**
   * Processes the given event.
   *
   * @param stream the stream the query engine listens to
   * @param event the event to process
   * @param epoch the epoch for this event processing.
   * @param <EventT> the type of the event
   * @return always true
   */
  protected <EventT> boolean doOnEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
    final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads =
        getEventHeads(event);
    final IActivePivotVersion pivotVersion = getEventPivotVersion(event, epoch, heads);
    // A null version means the event has no version to evaluate against, and the event is dropped
    // but still reported as handled.
    if (pivotVersion != null) {
      doOnEvent(stream, event, pivotVersion, heads);
    }
    return true;
  }

  /**
   * Processes the given event.
   *
   * <p>This method is called when all info related to the pivotVersion are found for the given
   * event.
   *
   * @param stream the stream the query engine listens to
   * @param event the event to process
   * @param <EventT> the type of the event
   * @return always true
   */
  protected <EventT> boolean doOnEvent(
      IStream<EventT> stream,
      EventT event,
      IActivePivotVersion pivotVersion,
      Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {

    boolean enableEventStat = this.statistics.isEnabled();

    Span span = Observability.getSpanBuilder("Continuous Query Engine").startSpan();
    try (Scope ignored = span.makeCurrent()) {
      IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> tasks =
          computeNotificationTasks(stream, event, pivotVersion, heads, enableEventStat);
      // A null result means either nothing was impacted or processing failed and was already
      // logged.
      if (tasks == null) {
        return true;
      }

      publishEvent(stream, event, pivotVersion, tasks, enableEventStat);

      return true;
    } catch (Exception e) {
      span.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      span.end();
    }
  }

  /** Counted completer for notify reset query listeners */
  protected class NotifyResetAction extends CountedCompleter<Void> {

    private static final long serialVersionUID = 60113L;

    /** The impacted multi queries. */
    protected final Map<
            IMultiGetAggregatesNotificationContinuousQuery,
            List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>>>
        multiListeners;
    /** The impacted gaqs. */
    protected final Map<
            IGetAggregatesContinuousQuery,
            List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>>>
        gaqListeners;

    /**
     * Forwarded to every listener's reset call.
     */
    protected final boolean schemaChanged;

    /**
     * Constructor.
     *
     * @param multiListeners The impacted multi queries and their listener
     * @param gaqListeners The impacted gaqs and their listener
     * @param schemaChanged whether the schema changed
     */
    public NotifyResetAction(
        final Map<
                IMultiGetAggregatesNotificationContinuousQuery,
                List<? extends IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>>>>
            multiListeners,
        final Map<
                IGetAggregatesContinuousQuery,
                List<? extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>>>
            gaqListeners,
        final boolean schemaChanged) {
      this.multiListeners = multiListeners;
      this.gaqListeners = gaqListeners;
      this.schemaChanged = schemaChanged;
    }

    @Override
    public void compute() {
      notifyReset(this.multiListeners);
      notifyReset(this.gaqListeners);
      tryComplete();
    }

    /**
     * Calls {@link IContinuousQueryListener#reset(IMultiVersionActivePivot, boolean,
     * IActivePivotContinuousQuery)} for all specified queries.
     *
     * @param listenersByQuery The listeners to call
     * @param <R> type of the query result
     * @param <U> type of the update
     */
    protected <R, U extends IContinuousQueryUpdate<R>> void notifyReset(
        Map<? extends IActivePivotContinuousQuery<R, U>, List<? extends IContinuousQueryListener<R, U>>>
            listenersByQuery) {
      listenersByQuery.forEach(
          (query, listeners) -> {
            // The count is raised before forking so that a child finishing early cannot complete
            // the parent too soon.
            addToPendingCount(1);
            new NotifyQueryResetAction<>(
                    this, pivot, query, listeners, this.schemaChanged)
                .fork();
          });
    }
  }

  /** Counted completer for notify query onReset to listeners of the given query */
  protected static class NotifyQueryResetAction<R, U extends IContinuousQueryUpdate<R>>
      extends ContextualCancellableCountedCompleter<Void> {

    private static final long serialVersionUID = 60113L;

    protected final IMultiVersionActivePivot pivot;
    /**
     * Transient: the query and listeners are not serialized with the task.
     */
    protected final transient IActivePivotContinuousQuery<R, U> continuousQuery;
    protected final transient List<? extends IContinuousQueryListener<R, U>> listeners;
    protected final boolean schemaChanged;

    /**
     * Constructor.
     *
     * @param parent The parent task
     * @param pivot The pivot
     * @param query The query which will be reset
     * @param listeners The continuous query listeners
     * @param schemaChanged whether the schema changed
     */
    public NotifyQueryResetAction(
        CountedCompleter<?> parent,
        IMultiVersionActivePivot pivot,
        IActivePivotContinuousQuery<R, U> query,
        List<? extends IContinuousQueryListener<R, U>> listeners,
        boolean schemaChanged) {
      // Runs with the pivot context and the query's own snapshot, so listeners see the values the
      // query was registered with.
      super(parent, pivot.getContext(), query.getContextSnapshot());
      this.pivot = pivot;
      this.continuousQuery = query;
      this.listeners = listeners;
      this.schemaChanged = schemaChanged;
    }

    @Override
    protected void computeSafely() throws Throwable {
      for (IContinuousQueryListener<R, U> listener : this.listeners) {
        listener.reset(this.pivot, this.schemaChanged, this.continuousQuery);
      }
    }
  }

  public void killAllQueries() {
    final Lock lock = this.registry.subscriptionsRWLock.writeLock();

    lock.lock();
    try {
      // Listeners are removed without being notified, so their clients are left in an inconsistent
      // state, as the exposed operation states.
      for (final IMultiGetAggregatesNotificationContinuousQuery multiQuery :
          this.multiQueries.values()) {
        // to kill all queries we do not notify listeners, only unregister
        multiQuery.removeAllListeners();
      }
      this.multiQueries.clear();
      this.memberMultiQueries.clear();
      this.queryToMultiQuery.clear();
      this.unregisterMultiListenerFromTransactionStream();

      this.multiQueryMonitors.clear();

      // The registry reset is called under the write lock so that no event processing can see a
      // partly emptied registry.
      this.registry.reset(this.pivot.getMostRecentVersion().getHandlerRegistry(), this);
      LOGGER.log(Level.INFO, "Continuous queries have been reset");

    } finally {
      lock.unlock();
    }
  }

  /**
   * Called when a crash happens in the call to {@link IStreamListener#onEvent(IStream, Object,
   * IEpoch)} of the query engine. Logs the failure by default.
   *
   * @param event The event that was handled when the crash happened
   * @param <EventT> The type of the event that was handled
   * @param stream the stream the query engine listens to
   * @param e The crash
   */
  protected <EventT> void onEventProcessingException(
      EventT event, IStream<EventT> stream, final Exception e) {
    LOGGER.log(
        Level.SEVERE,
        "Event processing failed for event " + event + " on stream " + stream.getType(),
        e);
  }

  /**
   * Called when a crash happens during event publishing. Logs the failure by default.
   *
   * @param event The event that was handled when the crash happened
   * @param <EventT> The type of the event that was handled
   * @param stream the stream the query engine listens to
   * @param e The crash
   */
  protected <EventT> void onEventPublishingException(
      EventT event, IStream<EventT> stream, final Exception e) {
    LOGGER.log(
        Level.SEVERE,
        "Event publishing failed for event " + event + " on stream " + stream.getType(),
        e);
  }

  protected long generateEventId(@SuppressWarnings("unused") Object event) {
    // Ids come from a counter shared by every engine, so they are unique across engines in the
    // process; the event itself is ignored here.
    return eventIdGenerator.getAndIncrement();
  }

  /**
   * Configures the {@link QueriesTimeLimit} necessary for computing continuous queries.
   *
   * @param currentLimit the time limit defined in the current context
   * @return the time limit that should be used in continuous queries executed from a listener, so
   *     in a distributed or non-distributed context.
   */
  protected IQueriesTimeLimit getContinuousQueriesTimeLimit(IQueriesTimeLimit currentLimit) {
    // Distributed pivots keep the caller's limit, while local ones run continuous queries without
    // a limit.
    if (this.pivot.isDistributed()) {
      return currentLimit;
    } else {
      return QueriesTimeLimit.withoutLimit();
    }
  }

  private <EventT>
      IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> computeNotificationTasks(
          IStream<EventT> stream,
          EventT event,
          IActivePivotVersion pivotVersion,
          Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
          boolean enableEventStat) {

    long startTime = System.nanoTime();

    if (this.statistics.isEnabled()) {
      this.statistics.beginEvent();
    }
    IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> tasks = null;
    try {
      tasks = processEvent(pivotVersion, heads, stream, event);
    } catch (Exception ex) {
      onEventProcessingException(event, stream, ex);
    } finally {
      // The duration is measured and the latest event type recorded in the finally block, so both
      // are updated even when processing fails.
      final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
      this.latestEventType = stream.getType();
      // Statistics are recorded only if they were enabled at the start and still are, since
      // monitoring can be turned off while an event is running.
      if (enableEventStat && this.statistics.isEnabled()) {
        this.statistics.endUpdateComputingTimingWithStartTime(startTime);
        this.computeEventProcessingStatistics(stream, event, elapsedTime);
      }
    }
    return tasks;
  }

  private <EventT> void publishEvent(
      IStream<EventT> stream,
      EventT event,
      IActivePivotVersion pivotVersion,
      IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> tasks,
      boolean enableEventStat) {

    final long notificationStart = System.nanoTime();
    boolean enableStatForPublishing = this.statistics.isEnabled();
    if (enableStatForPublishing) {
      this.statistics.beginUpdateNotification();
    }

    try {
      this.publishEvents(tasks);
    } catch (Exception e) {
      onEventPublishingException(event, stream, e);
      // A failed publication returns early, but the finally block still closes the statistics for
      // this event.
      return;
    } finally {
      final long elapsedTime =
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - notificationStart);
      if (enableEventStat && this.statistics.isEnabled()) {
        final long epochId = pivotVersion.getEpochId();
        this.statistics.endEvent(epochId);
      }
      if (enableStatForPublishing && this.statistics.isEnabled()) {
        this.statistics.endUpdateNotification();
        this.computeEventPublicationStatistics(stream, event, pivotVersion, tasks, elapsedTime);
      }
    }
  }

  private <EventT> void computeEventProcessingStatistics(
      IStream<EventT> stream, EventT event, final long elapsedTime) {
    // A zero or negative threshold turns slow-event logging off; with 30000 ms, an event taking
    // 30000 ms or more is logged.
    if (this.slowEventProcessingThreshold > 0
        && elapsedTime >= this.slowEventProcessingThreshold) {
      StringBuilder sb = new StringBuilder();
      sb.append("Event has been processed for ").append(elapsedTime).append("ms").append("\n");
      reportLastEventStatistics(sb, event, stream.getType());
      LOGGER.info(sb.toString());
    }
  }

  protected <EventT> void computeEventPublicationStatistics(
      IStream<EventT> stream,
      EventT event,
      IActivePivotVersion pivotVersion,
      IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> tasks,
      final long elapsedTime) {

    final long epochId = pivotVersion.getEpochId();

    final List<ForkJoinTask<?>> notificationTasks = tasks.getLeft();
    if (notificationTasks != null) {
      for (ForkJoinTask<?> task : notificationTasks) {
        // The cast assumes every left-side task was made by NotificationTaskCreator; the right
        // side likewise holds only group tasks.
        final NotificationTaskCreator.GetAggregatesContinuousQueryNotificationTask cTask =
            (NotificationTaskCreator.GetAggregatesContinuousQueryNotificationTask) task;
        cTask.getContinuousQueryMonitor().onUpdatePublicationFinished(event, epochId);
      }
    }

    final List<ForkJoinTask<?>> notificationGroupTasks = tasks.getRight();
    if (notificationGroupTasks != null) {
      for (ForkJoinTask<?> task : notificationGroupTasks) {
        final NotificationGroupTaskCreator.MultiGetAggregatesNotificationContinuousQueryNotificationTask gcTask =
            (NotificationGroupTaskCreator.MultiGetAggregatesNotificationContinuousQueryNotificationTask) task;
        gcTask
            .getMultiQueryMonitor()
            .onUpdatePublicationFinished(event, stream.getType(), epochId);
      }
    }

    if (this.slowEventPublishingThreshold > 0
        && elapsedTime >= this.slowEventPublishingThreshold
        && LOGGER.isLoggable(Level.INFO)) {
      StringBuilder sb = new StringBuilder();
      sb.append("Event has been published for " + elapsedTime + "ms").append("\n");
      reportLastEventStatistics(sb, event, stream.getType());
      LOGGER.info(sb.toString());
    }
  }

  /**
   * Method called when a streamed object is received. It is responsible for creating the {@link
   * StreamEventProcessingQuery} and to perform the getAggregates queries required to compute an
   * update for each continuous query.
   *
   * @param pivotVersion the pivot version inside which the query is performed.
   * @param heads the heads associated with the event
   * @param stream the stream
   * @param event the streamed object to process.
   * @param <EventT> the type of the streamed object.
   * @return the notification tasks of the continuous queries and of the multi queries, or null if
   *     nothing has to be notified
   * @throws QueryException if an error occurs during the processing of the event.
   */
  protected <EventT>
      IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> processEvent(
          IActivePivotVersion pivotVersion,
          Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
          IStream<EventT> stream,
          EventT event)
          throws QueryException {

    long eventId = generateEventId(event);

    StreamEventProcessingQuery<EventT> eventProcessingQuery =
        createStreamEventProcessingQuery(pivotVersion, stream, event, eventId);
    IContext ctx = pivotVersion.getContext();
    // modify timeout so that missing data will not prevent update
    // of continuous queries
    IQueriesTimeLimit prevLimit = IQueriesTimeLimit.getFromContext(ctx);
    // Lifts the time limit only for the duration of the event query; the finally block restores
    // the previous limit on the shared version context even if the query throws, so later
    // non-continuous queries on that version keep their own limit.
    IQueriesTimeLimit.setInContext(ctx, getContinuousQueriesTimeLimit(prevLimit));
    final List<NotificationTaskCreator<EventT>> creators;
    try {
      creators = pivotVersion.execute(eventProcessingQuery);
    } finally {
      IQueriesTimeLimit.setInContext(ctx, prevLimit);
    }
    // A null or empty creator list means no GAQ is impacted, and then no plain notification list
    // is created.
    final boolean potentialImpacts = creators != null && !creators.isEmpty();
    final List<ForkJoinTask<?>> notificationTasks =
        potentialImpacts ? new ArrayList<>(creators.size()) : null;
    // Group tasks are still needed when nothing is impacted but some multi query listens to new or
    // removed members, since a transaction alone can change its result; only when both are absent
    // is there nothing to publish.
    final List<ForkJoinTask<?>> notificationGroupTasks =
        this.memberMultiQueries.isEmpty() && !potentialImpacts ? null : new ArrayList<>();
    // A null result is the signal to doOnEvent that publishing can be skipped entirely.
    if (null == notificationGroupTasks) { // Nothing impacted and no multi query listens to members
      return null;
    }
    // Need to lock to avoid new subscriptions while doing the calculation
    this.registry.subscriptionsRWLock.readLock().lock();
    try {
      final Map<String, IMultiGetAggregatesNotificationContinuousQuery> impactedMultiQueries;
      if (potentialImpacts) {
        impactedMultiQueries = new HashMap<>();

        for (final NotificationTaskCreator<EventT> creator : creators) {
          notificationTasks.addAll(creator.createNotificationTasks());

          // A GAQ maps to at most one multi query, because register rejects a GAQ that already
          // belongs to another one.
          final IMultiGetAggregatesNotificationContinuousQuery multiQuery =
              this.queryToMultiQuery.get(creator.registeredQuery.getContinuousQuery());
          if (null != multiQuery) {
            final String multiQueryName = multiQuery.getName();
            // Keyed by name, so a multi query whose several GAQs are impacted is still evaluated
            // only once.
            impactedMultiQueries.put(multiQueryName, multiQuery);
            if (this.statistics.isEnabled()) {
              this.multiQueryMonitors.get(multiQueryName).onEventProcessingFinished(event, stream.getType());
            }
          }
        }
      } else {
        impactedMultiQueries = Collections.emptyMap();
      }
      if (impactedMultiQueries.isEmpty() && this.memberMultiQueries.isEmpty()) {
        // The right side is null here, which publishEvents and computeEventPublicationStatistics
        // must accept.
        return new Pair<>(notificationTasks, null);
      }

      // check if the transaction impacted new or removed members
      final int[] hierarchiesWithNewMembers;
      final int[] hierarchiesWithRemovedMembers;
      if (event instanceof IActivePivotTransactionInfo) {
        final IActivePivotTransactionInfo transactionInfo = (IActivePivotTransactionInfo) event;

        final IPair<int[], int[]> impactedHiers = retrieveHiersWithNewOrRemovedMembers(transactionInfo);
        hierarchiesWithNewMembers = impactedHiers.getLeft();
        hierarchiesWithRemovedMembers = impactedHiers.getRight();
      } else {
        hierarchiesWithNewMembers = null;
        hierarchiesWithRemovedMembers = null;
      }
      boolean newOrRemovedMembers =
          hierarchiesWithNewMembers != null || hierarchiesWithRemovedMembers != null;

      // When only member changes matter but the event is not a transaction, or the transaction
      // added or removed nothing, no group task is needed.
      if (impactedMultiQueries.isEmpty() && !newOrRemovedMembers) {
        // No multi query to be evaluated because of no Impact and no new or removed members
        return new Pair<>(notificationTasks, null);
      }

      // With no direct impact, only member-listening queries can qualify, so the smaller map is
      // scanned; otherwise every multi query is scanned so impacted and member-listening ones are
      // both seen.
      final Collection<IMultiGetAggregatesNotificationContinuousQuery> localMultiQueries =
          impactedMultiQueries.isEmpty() ? this.memberMultiQueries.values() : this.multiQueries.values();

      for (final IMultiGetAggregatesNotificationContinuousQuery multiQuery : localMultiQueries) {
        final String name = multiQuery.getName();
        final boolean impacted = impactedMultiQueries.containsKey(name);
        // A multi query is skipped unless it was impacted, or members changed and it listens to
        // member changes.
        if (!impacted
            && (!newOrRemovedMembers
                || !multiQuery.getUnderlyingQuery().listenNewOrRemovedMembers())) {
          continue;
        }

        // The flag lets the group task tell an actual impact apart from a pure member change.
        final Pair<Boolean, EventT> compositeEvent = new Pair<>(impacted, event);

        final NotificationGroupTaskCreator<Pair<Boolean, EventT>> notificationTaskCreator =
            new NotificationGroupTaskCreator<>(
                pivotVersion,
                eventProcessingQuery.getDatabaseVersion(),
                heads,
                multiQuery,
                this.multiQueryMonitors.get(name),
                multiQuery.getContextSnapshot(),
                hierarchiesWithNewMembers,
                hierarchiesWithRemovedMembers,
                compositeEvent,
                eventId);

        notificationGroupTasks.addAll(notificationTaskCreator.createNotificationTasks());
      }
    } finally {
      this.registry.subscriptionsRWLock.readLock().unlock();
    }
    return new Pair<>(notificationTasks, notificationGroupTasks);
  }

  protected void publishEvents(IPair<List<ForkJoinTask<?>>, List<ForkJoinTask<?>>> tasks) {
    final List<ForkJoinTask<?>> notificationTasks = tasks.getLeft();
    final List<ForkJoinTask<?>> notificationGroupTasks = tasks.getRight();

    // Runs all notifications in the common pool
    ConcurrencyUtils.safeInvokeAll(AtotiPools.commonPool(), notificationTasks);
    ConcurrencyUtils.safeInvokeAll(AtotiPools.commonPool(), notificationGroupTasks);
  }

  /**
   * Helper method to get info of any new or removed members in the transaction.
   *
   * @param transactionInfo information about the transaction
   * @return the impacted hierarchies with new members and the ones with removed members, null
   *     when there are none.
   */
  protected Pair<int[], int[]> retrieveHiersWithNewOrRemovedMembers(
      IActivePivotTransactionInfo transactionInfo) {
    int[] hiers = transactionInfo.getHierarchiesWithNewMember();
    // Empty arrays are turned into null so that the caller only has to check for null when
    // deciding whether any member changed.
    final int[] hierarchiesWithNewMembers =
        null == hiers || hiers.length == 0 ? null : hiers;
    hiers = transactionInfo.getHierarchiesWithRemovedMember();
    final int[] hierarchiesWithRemovedMembers =
        null == hiers || hiers.length == 0 ? null : hiers;
    return new Pair<>(hierarchiesWithNewMembers, hierarchiesWithRemovedMembers);
  }

  /**
   * Creates the query to process the stream event. At this point, queries for individual
   * hierarchies can be created in order to gather all requirements for evaluating the event.
   *
   * @param pivotVersion the pivot version to query.
   * @param stream the stream which generated the event
   * @param object the object that was streamed by the {@link IStream}.
   * @param eventId the unique id of the streamed object.
   * @param <EventT> the type of the streamed event.
   * @return the query to process the event.
   */
  protected <EventT> StreamEventProcessingQuery<EventT> createStreamEventProcessingQuery(
      IActivePivotVersion pivotVersion, IStream<EventT> stream, EventT object, long eventId) {

    var snapshot = registry.snapshot(stream.getType(), object, pivotVersion);

    StreamEventProcessingQuery<EventT> eventProcessingQuery =
        new StreamEventProcessingQuery<>(snapshot, object, eventId);

    return eventProcessingQuery;
  }

  /**
   * Gets the listener to all streams.
   *
   * @return the listener to all streams.
   */
  public IStreamListener getMultiListener() {
    return multiListener;
  }

  public void acquireReadLockSubscriptions() {
    registry.subscriptionsRWLock.readLock().lock();
  }

  public void releaseReadLockSubscriptions() {
    registry.subscriptionsRWLock.readLock().unlock();
  }

  /**
   * Read without the subscription lock.
   */
  public boolean needListenerForTransaction() {
    // True while at least one multi query listens to new or removed members.
    return !memberMultiQueries.isEmpty();
  }

  /**
   * Gets the parent {@link MultiGetAggregatesNotificationContinuousQueryMonitor monitor} with the
   * given GAQ, if any.
   *
   * @param query its child query
   * @return the multiQueryMonitor currently containing the given GAQ, null if none
   */
  public MultiGetAggregatesNotificationContinuousQueryMonitor getParentMultiQueryMonitor(
      IGetAggregatesContinuousQuery query) {
    final IMultiGetAggregatesNotificationContinuousQuery multiQuery =
        this.queryToMultiQuery.get(query);
    if (null == multiQuery) {
      return null;
    }
    return multiQueryMonitors.get(multiQuery.getName());
  }

  public MultiGetAggregatesNotificationContinuousQueryMonitor getMultiQueryMonitor(
      final String multiQueryName) {
    return this.multiQueryMonitors.get(multiQueryName);
  }

  /**
   * Read without the subscription lock, unlike getNbOfMultiContinuousQueries.
   */
  public int getNbOfMultiQueries() {
    return multiQueries.size();
  }

  public String report() {
    final StringBuilder sb = new StringBuilder();
    final TopKResultHolder topKStreams = this.streamNodesGrouper.getTopK(5);

    sb.append(String.format("%s: %s\n", "Query engine plugin key", getType()))
        .append("\n")
        .append(String.format("%s: %s\n", "Type of the latest event", this.latestEventType))
        .append(
            String.format(
                "%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()))
        .append("-----------------------------------------------\n")
        .append("LATEST TIME:\n")
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Total time - latest (ms)", statistics.getLatestEventDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update computation - latest (ms)",
                statistics.getLatestUpdateComputationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update publication - latest (ms)",
                statistics.getLatestUpdateNotificationDuration()))
        .append("-----------------------------------------------\n")
        .append("AVG TIME:\n")
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Total time - avg (ms)", statistics.getAvgEventDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update computation - avg (ms)",
                statistics.getAvgUpdateComputationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update publication - avg (ms)",
                statistics.getAvgUpdateNotificationDuration()))
        .append("-----------------------------------------------\n")
        .append("MAX TIME:\n")
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Total time - max (ms)", statistics.getMaxEventDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update computation - max (ms)",
                statistics.getMaxUpdateComputationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update publication - max (ms)",
                statistics.getMaxUpdateNotificationDuration()))
        .append("-----------------------------------------------\n")
        .append("TOP K:\n")
        .append(topKStreams)
        .append(this.multiQueryMonitorsGrouper.getTopK(5, ProcessingStepTiming.EVENT));

    getTopKContinuousMdxQueriesOrderedByStream(sb, topKStreams, TimingAggregationType.LATEST);
    getTopKContinuousMdxQueriesOrderedByStream(sb, topKStreams, TimingAggregationType.AVG);

    final List<String> mdxQueries = new ArrayList<>();
    this.multiQueryMonitorsGrouper.getQueriesInfo(mdxQueries);

    final List<String> gaqs = new ArrayList<>();
    this.contextGroupMonitorsGrouper.getUnderlyingContinuousQueriesInfo(gaqs);

    sb.append("CONTINUOUS QUERIES INFO:\n")
        .append("Continuous MDX queries:\n")
        .append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(mdxQueries, 1))
        .append("Continuous GAQs:\n")
        .append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(gaqs, 1));

    return sb.toString();
  }

  /**
   * Sets the maximum default size for an entry above which a full (range) impact is returned.
   *
   * @param maxImpactSize the maximum size.
   */
  public void setMaxImpactSize(final Integer maxImpactSize) {
    // Applies the given size to the handler plugin registered under the key "STORED".
    ExtendedPluginInjector.inject(IAggregatesContinuousHandler.class, "STORED", maxImpactSize);
  }

  /**
   * Sets the threshold over which an event processing is considered as slow to investigate or to
   * log statistics about the event.
   *
   * <p>Note: Log can only be printed if the level is Level.INFO
   *
   * @param threshold update event processing duration to set a slow event
   */
  public String setSlowEventProcessingThreshold(final long threshold) {
    // A zero or negative value turns slow-processing logging off.
    slowEventProcessingThreshold = threshold;
    return "Successfully set threshold to " + threshold;
  }

  /**
   * Sets the threshold over which an event publication is considered as slow to log statistics
   * about the event.
   *
   * <p>Note: Log can only be printed if the level is Level.INFO
   *
   * @param threshold update publication duration to set a slow event
   */
  public String setSlowEventPublishingThreshold(final long threshold) {
    // A zero or negative value turns slow-publishing logging off.
    slowEventPublishingThreshold = threshold;
    return "Successfully set threshold to " + threshold;
  }

  /**
   * Gets the statistics info of the given stream type and adds it to the given {@link
   * StringBuilder}.
   *
   * @param sb the StringBuilder to add statistic info to
   * @param slowEvent Slow event
   * @param streamKey stream node key
   */
  public void reportLastEventStatistics(
      final StringBuilder sb, final Object slowEvent, final String streamKey) {
    sb.append(String.format("%s: %s\n", "Slow event", slowEvent.toString()))
        .append(String.format("%s: %s\n", "Query engine plugin key", getType()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Total time - latest (ms)", statistics.getLatestEventDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update computation - latest (ms)",
                statistics.getLatestUpdateComputationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - Update publication - latest (ms)",
                statistics.getLatestUpdateNotificationDuration()));

    final StreamNode<?> streamNode = this.registry.getStreams().get(streamKey);
    // Only stream keys that are already registered are expected here.
    assert streamNode != null;

    sb.append("-----------------------------------------------\n");
    streamNode.reportLastEventStatistics(sb);

    for (MultiGetAggregatesNotificationContinuousQueryMonitor multiQuery :
        this.multiQueryMonitors.values()) {
      sb.append("-----------------------------------------------\n");
      multiQuery.reportLastEventStatistics(sb, streamKey);
    }

    final List<String> mdxQueries = new ArrayList<>();
    this.multiQueryMonitorsGrouper.getQueriesInfo(mdxQueries);

    final List<String> gaqs = new ArrayList<>();
    this.contextGroupMonitorsGrouper.getUnderlyingContinuousQueriesInfo(gaqs);

    sb.append("-----------------------------------------------\n")
        .append("Continuous MDX queries:\n")
        .append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(mdxQueries, 1))
        .append("-----------------------------------------------\n")
        .append("Continuous GAQs:\n")
        .append(ContinuousQueryMonitoringUtil.listToStringWithIndentation(gaqs, 1));
  }

  /**
   * @param sb the report string builder
   * @param topKStreams a in order of latest/avg/max {@link TopKResultHolder}
   * @param aggregationType the aggregation type
   */
  protected void getTopKContinuousMdxQueriesOrderedByStream(
      final StringBuilder sb,
      final TopKResultHolder topKStreams,
      final TimingAggregationType aggregationType) {
    if (topKStreams.getNbResult() == 0) {
      return;
    }
    final Map<String, StreamNode<?>> streams = this.registry.getStreams();

    final Map<String, List<TimingWithIdentifier>> topStreams =
        topKStreams.getByProcessingStep(aggregationType, ProcessingStepTiming.EVENT);

    // The top-K result is expected to hold a single group under the key "default".
    assert topStreams.size() == 1;

    sb.append(
        String.format(
            "Top %d %s with the longest %s %s\n",
            5,
            "continuous GAQs",
            aggregationType.toString(),
            "total event processing time ordered by their stream"));

    for (TimingWithIdentifier topStream : topStreams.get("default")) {
      final String streamKey = ContinuousQueryMonitoringUtil.getPluginKey(topStream.getIdentifier());
      // Assumes every stream listed in the top-K is still registered; a missing one would fail
      // below.
      final StreamNode<?> streamNode = streams.get(streamKey);

      sb.append(ContinuousQueryMonitoringUtil.indent(1))
          .append(String.format("%s: %s\n", "Stream", streamKey))
          .append(streamNode.getTopKContinuousGAQs(5, aggregationType, ProcessingStepTiming.EVENT));
    }
    sb.append("-----------------------------------------------\n");
  }

  /**
   * Gets continuous queries branch.
   *
   * @param event event
   * @param epoch epoch
   * @return continuous queries branch of the given event or epoch.
   * @see StreamEventUtil#getEventBranch(Object, IEpoch)
   */
  protected String getEventBranch(Object event, IEpoch epoch) {
    return StreamEventUtil.getEventBranch(event, epoch);
  }

  /**
   * Gets event head or pivot heads.
   *
   * @param event event
   * @return heads of the given event if found or pivot heads if not.
   * @see StreamEventUtil#getEventHeads(Object)
   */
  protected Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getEventHeads(
      Object event) {
    final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads =
        StreamEventUtil.getEventHeads(event);
    // Falls back to the pivot's current heads when the event does not carry its own.
    return heads != null ? heads : this.pivot.getHeads();
  }

  /**
   * Gets event pivot version.
   *
   * @param event event
   * @param epoch epoch
   * @param heads event heads
   * @return a pivot version or null
   * @see StreamEventUtil#getEventPivotVersion(Object, IEpoch, Map)
   */
  protected IActivePivotVersion getEventPivotVersion(
      Object event, IEpoch epoch, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
    return StreamEventUtil.getEventPivotVersion(event, epoch, heads);
  }

  /**
   * Policy determining how to consume the events
   */
  public interface IEventPolicy {

    /**
     * Sets the engine for this policy
     *
     * @param engine the associated engine
     */
    void setEngine(AAggregatesContinuousQueryEngine engine);

    /**
     * Handles a reset event
     *
     * @param stream The stream that published the reset event
     * @param resetEvent The reset event received from the stream
     * @param epoch the epoch attached to the reset event
     * @return true if the engine should continue to listen to events from the stream, false
     *     otherwise
     */
    boolean consumeResetEvent(IStream<?> stream, final IResettingEvent resetEvent, IEpoch epoch);

    /**
     * Handles an event received from the stream
     *
     * @param <EventT> type of the event
     * @param stream The stream that published the event
     * @param event The event to process
     * @param epoch Epoch attached to the event
     * @return true if the event was processed correctly thus the engine should continue to listens
     *     to stream, false otherwise
     */
    <EventT> boolean consumeEvent(IStream<EventT> stream, EventT event, IEpoch epoch);
  }

  /**
   * Encapsulates the queries performed when an object is streamed.
   *
   * <p>It holds all the informations required to create the getAggregates queries on the pivot.
   */
  public static class ContinuousAggregatesRetriever {
    /** The retriever used to get aggregates. */
    protected final IInternalActivePivotAggreggatesRetriever underlying;

    protected final IInternalMeasuresProvider measuresProvider;

    protected final ICubeFilter filter;

    /**
     * Constructor. Creates a getAggregates retriever.
     *
     * @param measuresProvider measures provider
     * @param pivotVersion pivot version in which the getAggregates will be performed
     * @param contextSnapshot context snapshot containing stream context values
     * @param event streamed object that triggered the query
     */
    public ContinuousAggregatesRetriever(
        final IMeasuresProvider measuresProvider,
        final IActivePivotVersion pivotVersion,
        final IContextSnapshot contextSnapshot,
        final Object event) {
      // Filters built with OR are rejected before the retriever is created, because continuous
      // queries cannot handle them.
      this(
          (IInternalMeasuresProvider) measuresProvider,
          ((IInternalActivePivotVersion) pivotVersion)
              .createContinuousAggregatesRetriever(measuresProvider, contextSnapshot, event),
          getFilterFromContext(contextSnapshot));
    }

    /**
     * Constructor. Creates a getAggregates retriever.
     *
     * @param measuresProvider measures provider
     * @param underlyingRetriever underlying retriever
     * @param filter filter from snapshot
     */
    protected ContinuousAggregatesRetriever(
        IInternalMeasuresProvider measuresProvider,
        IInternalActivePivotAggreggatesRetriever underlyingRetriever,
        ICubeFilter filter) {
      this.measuresProvider = measuresProvider;
      this.underlying = underlyingRetriever;
      this.filter = filter;
    }

    /**
     * Get current filter from the given snapshot.
     *
     * <p>When using an MDX query, additional filters on multi-select measures can occur. Continuous
     * queries are not able to manage this kind of filter, so they are rejected.
     *
     * @param contextSnapshot context snapshot containing stream context values
     * @return current filter
     */
    private static ICubeFilter getFilterFromContext(IContextValueStore contextSnapshot) {
      // Throws for snapshots whose filters combine conditions with OR, such as those from
      // multi-select measures.
      AllFilters.ensureNoOr(contextSnapshot);
      return CubeFilter.getFromContext(contextSnapshot);
    }

    /**
     * Schedules async executions of all planned requests.
     *
     * @param parent the parent task.
     */
    public void executeAllPlanned(final CancellableCountedCompleter<?> parent) {
      this.underlying.executeAllPlanned(parent);
    }

    /**
     * Creates and executes a {@link IAggregatesRetrievalDescription getAggregates query} for a
     * selection and a set of measures.
     *
     * @param selection the selection for the getAggregates.
     * @param filter Filter to apply to the retrieval
     * @param measures the set of measure names concerned by the query.
     * @return the results of the query.
     */
    public IInternalScopedAggregatesRetrievalResult getResults(
        Collection<ILocation> selection, ICubeFilter filter, Collection<String> measures) {

      Set<IAggregatesRetrievalDescription> retrievals =
          AggregatesRetrievalDescription.toRetrievalsDescription(
              selection, measures, this.measuresProvider, filter);

      return this.underlying.getResults(this.measuresProvider, retrievals);
    }

    /**
     * Fetch cell values for the given measure and a collections of locations. The impacts are used
     * to compute the intersections between the locations to retrieve and the input locations
     * participating in the original query.
     *
     * @param entry location and measure of the query
     * @param contributors contributors
     */
    public void prefetch(final AggregatesEntry entry, final IImpact contributors) {
      // Only the measure of the entry is prefetched, over the locations of the contributors'
      // impact, using the filter taken from the snapshot.
      this.underlying.prefetch(
          this.measuresProvider,
          AggregatesRetrievalDescription.toRetrievalsDescription(
              contributors.getImpact(),
              Collections.singleton(entry.getMeasure()),
              this.measuresProvider,
              this.filter));
    }

    /**
     * Creates {@link IAggregatesRetrieval getAggregates query} for a
     * selection and a set of measures. Requested data isn't fetched yet.
     *
     * @param selection the selection for the getAggregates.
     * @param filter Filter to apply to the retrieval
     * @param measures the set of measure names concerned by the query.
     * @param queries the queries to fill.
     */
    public void getRetrievals(
        Collection<ILocation> selection,
        ICubeFilter filter,
        Collection<String> measures,
        Set<IAggregatesRetrieval> queries) {
      this.underlying.getRetrievals(
          selection,
          AggregatesRetrievalDescription.getMeasureMembersByName(measures, this.measuresProvider),
          this.measuresProvider,
          filter,
          queries);
    }

    /**
     * Gets the retriever object used to get all measures of entries in the scopedEntrySet.
     *
     * @return the retriever.
     */
    public IInternalActivePivotAggreggatesRetriever getUnderlying() {
      return this.underlying;
    }
  }

  /**
   * A special shared {@link ContinuousAggregatesRetriever aggregates retriever} used by the shared
   * multi query (scoping query)
   */
  public static class QuerySpecificContinuousAggregatesRetriever
      extends ContinuousAggregatesRetriever {

    public QuerySpecificContinuousAggregatesRetriever(
        ContinuousAggregatesRetriever sharedMeasuresRetriever, IMeasuresProvider measuresProvider) {
      // Uses the shared retriever and its filter, but the given measures provider.
      super(
          (IInternalMeasuresProvider) measuresProvider,
          sharedMeasuresRetriever.getUnderlying(),
          sharedMeasuresRetriever.filter);
    }
  }

  @Override
  @Nullable
  public Properties getProperties() {
    return this.properties;
  }
}
