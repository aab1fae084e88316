package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.private_.query.impl.AdditionalMeasuresHelper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextGroupMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.ixdaro.activepivot.core.impl.private_.stream.NoopStream;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.database.api.IDatabaseAware;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Holds all the stuffs required to run {@link IAggregatesContinuousHandlerInfo continuous queries
 * handlers}: streams, {@link ContextGroupMonitor}, etc.
 */
public class ContinuousQueryRegistry {

  /** Class logger */
  private static final Logger LOGGER = CubeLoggerConstants.CONTINUOUS_QUERY_LOGGER;

  /**
   * A dictionary which maps {@link AggregatesEntry} to the index of the queried entry in {@link
   * #getAggregatesEntries()}.
   */
  protected IWritableDictionary<AggregatesEntry> entries;

  /**
   * A dictionary which maps {@link IContextSnapshot} to the id of the context group in {@link
   * #getContextGroupMonitors()}.
   */
  protected final IWritableDictionary<IContextSnapshot> contextDictionary = new Dictionary<>();

  /** Table measure name &rarr; associated handlers info. */
  protected final ConcurrentMap<
      String, Set<IAggregatesContinuousHandlerInfo>> handlersDependencies;

  /** Table stream key &rarr; associated stream node. */
  protected final ConcurrentMap<String, StreamNode<?>> streams;

  /**
   * Table query name &rarr; associated query registration info ({@link QueryRegistrationInfo}).
   *
   * <p>This structure is not thread-safe and must only be used from within {@link
   * #subscriptionsRWLock}.
   */
  protected final Map<String, QueryRegistrationInfo> continuousQueries;

  /**
   * A table which maps context group id to statistics summary.
   *
   * <p>This structure is not thread-safe and must only be used from within {@link
   * #subscriptionsRWLock}.
   */
  protected final TIntObjectMap<ContextGroupMonitor> contextGroupMonitors;

  /**
   * A lock for reading and writing {@link #continuousQueries}, {@link #streams}, {@link #entries}
   * and {@link #contextGroupMonitors}, and for writing to {@link #contextDictionary}. Reading
   * {@link #contextDictionary} does not require this lock.
   */
  protected final ReadWriteLock subscriptionsRWLock;

  public ContinuousQueryRegistry() {
    this.continuousQueries = new HashMap<>();
    this.contextGroupMonitors = new TIntObjectHashMap<>();
    this.subscriptionsRWLock = new ReentrantReadWriteLock();
    this.handlersDependencies = new ConcurrentHashMap<>();
    this.streams = new ConcurrentHashMap<>();
    this.entries = new Dictionary<>();
  }

  /**
   * Lock-free lookup, so two callers can race to build a node for the same key; putIfAbsent
   * decides which node wins and the loser's node is dropped.
   */
  StreamNode<?> getOrCreateStreamNode(String streamKey, AAggregatesContinuousQueryEngine engine) {
    StreamNode<?> streamNode = streams.get(streamKey);
    if (streamNode == null) {
      IMultiVersionActivePivot mvPivot = engine.getPivot();
      IStream<?> stream = IStream.create(streamKey, mvPivot);
      // A database-aware stream in a distributed cube is replaced by a NoopStream, so it never
      // gets a database; only a local cube gives the stream the selection session's database.
      if (stream instanceof IDatabaseAware) {
        if (mvPivot.isDistributed()) {
          stream = new NoopStream(streamKey, mvPivot);
        } else {
          ((IDatabaseAware) stream)
              .setDatabase(((MultiVersionActivePivot) mvPivot).getSelectionSession().getDatabase());
        }
      }

      // When another thread inserted first, its node is returned so every caller shares one node
      // per key. The stream built here is then never used.
      final StreamNode<?> oldNode = streams.putIfAbsent(streamKey, createStreamNode(engine, stream));
      if (oldNode != null) {
        return oldNode;
      }
    }
    // Only a node that existed before this call is returned here. When this call inserts the node,
    // streamNode is still null and null is returned, so callers that need the node read it again
    // from the streams map.
    return streamNode;
  }

  protected StreamNode<?> createStreamNode(
      AAggregatesContinuousQueryEngine engine, IStream<?> stream) {
    return new StreamNode<>(this, engine, stream);
  }

  /**
   * Registers a continuous query so that updates of its measures with the same context value are
   * grouped together.
   *
   * @param continuousQuery Query to register.
   * @param pivot the pivot serving the query
   * @param engine the continuous query engine
   */
  public void register(
      final IGetAggregatesContinuousQuery continuousQuery,
      final IInternalMultiVersionActivePivot pivot,
      final AAggregatesContinuousQueryEngine engine) {
    this.subscriptionsRWLock.writeLock().lock();
    try {
      // Query names are unique keys; a duplicate is rejected before any state changes, so a failed
      // call leaves the registry untouched.
      if (this.continuousQueries.containsKey(continuousQuery.getName())) {
        throw new IxdaRoRuntimeException(
            "Impossible to register a second query with an existing id: "
                + continuousQuery.getName());
      }
      final IInternalActivePivotVersion pivotVersion = pivot.getHead();
      final RegisteredContinuousQuery registeredContinuousQuery =
          new RegisteredContinuousQuery(continuousQuery, pivotVersion);

      // Rebuild the measures provider: it must now support specific measures
      // for the created location.
      IMeasuresProvider measuresProvider = pivotVersion.getMeasuresProvider();
      final IGetAggregatesQuery query = continuousQuery.getUnderlyingQuery();
      final Collection<IMeasureMemberDescription> additionalMeasures =
          query.getAdditionalMeasures();

      // Only queries with additional measures get their own measures provider from the head
      // version; all other queries share the version's default provider.
      if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
        measuresProvider =
            pivotVersion.getOrCreateMeasuresProvider(
                registeredContinuousQuery);
      }

      // The context group must exist before the registration info is stored, because the monitor
      // lookup just below assumes computeContextGroupId created it.
      final int contextGroupId =
          computeContextGroupId(
              registeredContinuousQuery, pivotVersion, measuresProvider, engine);

      final QueryRegistrationInfo completeRegistrationInfo =
          new QueryRegistrationInfo(
              registeredContinuousQuery, contextGroupId, pivot, pivotVersion, measuresProvider);
      // The query is stored before it is attached to streams, so the streams and the query map
      // must stay in step. A failure in registerToStreams leaves the name registered.
      this.continuousQueries.put(continuousQuery.getName(), completeRegistrationInfo);
      {
        this.contextGroupMonitors.get(contextGroupId).registerContinuousGAQ(continuousQuery);
      }
      // This reads the handlers map held by the registration info, so the info must be built
      // first.
      this.registerToStreams(completeRegistrationInfo);

    } finally {
      this.subscriptionsRWLock.writeLock().unlock();
    }
  }

  /**
   * Un-registers a continuous query.
   *
   * @param query Query to un-register
   * @param pivot the pivot whose versions drop the query's measures provider
   */
  public void unregister(final IGetAggregatesContinuousQuery query, final IMultiVersionActivePivot pivot) {
    this.subscriptionsRWLock.writeLock().lock();
    try {
      final String queryName = query.getName();
      // The entry is removed first. An unknown name is a no-op, but a name that maps to a
      // different query throws only after its entry has been removed.
      final QueryRegistrationInfo prevCQuery = this.continuousQueries.remove(queryName);

      if (prevCQuery == null) {
        // no info about registering query, nothing to remove
        return;
      }

      if (!query.equals(prevCQuery.getContinuousQuery())) {
        // One single name is allowed per continuous query
        throw new IxdaRoRuntimeException(
            "Impossible to unregister a query which does not match with the registered one: "
                + query.getName());
      }

      // Unregister the query from its streams
      this.unregisterFromStreams(prevCQuery);

      // Every version in the history drops this query's measures provider, not just the head,
      // because older versions may still hold it.
      pivot
          .getVersionHistory()
          .forEachVersion(
              version ->
                  ((IInternalActivePivotVersion) version)
                      .unregisterMeasuresProvider(prevCQuery.registeredContinuousQuery));

      final ContextGroupMonitor contextGroupMonitor =
          this.contextGroupMonitors.get(prevCQuery.contextGroupId);
      contextGroupMonitor.unregisterContinuousGAQ(queryName);

      // A group with no registered streams left is dropped from the monitors. Its snapshot stays
      // in contextDictionary, so the id is not reused until the next rebuild or reset.
      if (contextGroupMonitor.getRegisteredStreams().isEmpty()) {
        this.contextGroupMonitors.remove(
            contextGroupMonitor
                .getContextGroupId()); // no more point to push updates to this context group.
      }
    } finally {
      this.subscriptionsRWLock.writeLock().unlock();
    }
  }

  /**
   * Rebuilds the continuous-queries engine: all meta data are cleaned up, only the registered
   * queries are unregistered then registered again.
   *
   * @param handlerRegistry The source handler registry used to rebuild the engine's streams
   * @param engine The engine to update
   */
  public void rebuild(
      final IAggregatesContinuousHandlerRegistry handlerRegistry,
      final AAggregatesContinuousQueryEngine engine) {
    // Rebuild <=> unregister all + reset stream stuff + register all

    this.subscriptionsRWLock.writeLock().lock();
    // The write lock is reentrant, so the nested unregister and register calls can take it again
    // on the same thread.
    try {
      // 0- ensure that old data are deleted
      final Map<String, QueryRegistrationInfo> copy = new HashMap<>(this.continuousQueries);
      for (final QueryRegistrationInfo registration : copy.values()) {
        this.unregister(registration.getContinuousQuery(), engine.pivot);
      }

      // 1- reset streams and handlers
      entries = new Dictionary<>();
      // The dictionaries are cleared after all queries are unregistered, because unregister still
      // needs the old context group ids and stream indexes.
      contextDictionary.clear();
      this.contextGroupMonitors.clear();

      handlersDependencies.clear();
      // The handlers are reloaded before queries register again, because registration checks
      // measures against handlersDependencies. Existing stream nodes are kept; missing ones are
      // created.
      this.handlersDependencies.putAll(handlerRegistry.getHandlersInfoDependencies());
      for (Set<IAggregatesContinuousHandlerInfo> infos : this.handlersDependencies.values()) {
        if (infos != null) {
          for (IAggregatesContinuousHandlerInfo info : infos) {
            getOrCreateStreamNode(info.getStreamKey(), engine);
          }
        }
      }

      // 2- register queries
      for (final QueryRegistrationInfo registration : copy.values()) {
        // Each query gets a fresh registration against the current head version, so it may land in
        // a different context group id.
        this.register(
            registration.getContinuousQuery(), engine.pivot, engine); // new measures provider register here
      }
    } finally {
      subscriptionsRWLock.writeLock().unlock();
    }
  }

  /**
   * Returns {@code true} if this engine has registered no queries, {@code false} otherwise.
   *
   * @return {@code true} if this engine has registered no queries, {@code false} otherwise
   * @see #continuousQueries
   */
  public boolean isEmpty() {
    final Lock lock = this.subscriptionsRWLock.readLock();
    lock.lock();
    try {
      return this.continuousQueries.isEmpty();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Resets the continuous-queries engine: all meta data are cleaned up, the registered queries are
   * unregistered then their {@link IGetAggregatesContinuousQuery#removeAllListeners() listeners are
   * removed}.
   *
   * @param handlerRegistry the source handler registry used to rebuild the engine's streams
   * @param engine the engine to update
   */
  public void reset(
      final IAggregatesContinuousHandlerRegistry handlerRegistry,
      final AAggregatesContinuousQueryEngine engine) {
    final Lock writeLock = this.subscriptionsRWLock.writeLock();
    writeLock.lock();
    try {
      /*
       * reset context group monitors
       * -> remove listeners
       * -> unregister queries
       */

      final List<QueryRegistrationInfo> copy = new ArrayList<>(this.continuousQueries.values());
      for (final QueryRegistrationInfo registration : copy) {
        this.unregister(registration.getContinuousQuery(), engine.pivot);
        // Listeners are removed only after the query is detached from its streams.
        registration.getContinuousQuery().removeAllListeners();
      }

      // entries is replaced rather than cleared, so a dictionary returned earlier by
      // getAggregatesEntries keeps its old contents.
      entries = new Dictionary<>();
      contextDictionary.clear();
      this.contextGroupMonitors.clear();

      /*
       * reset streams and handlers
       */
      resetStreamAndHandlers(handlerRegistry, engine);

    } finally {
      writeLock.unlock();
    }
  }

  protected void resetStreamAndHandlers(
      final IAggregatesContinuousHandlerRegistry handlerRegistry,
      final AAggregatesContinuousQueryEngine engine) {
    handlersDependencies.clear();
    // Every stream is stopped before its node is dropped, because once a node leaves the map
    // nothing can reach its stream to stop it.
    this.streams.values().forEach(node -> node.getStream().stop());
    // Destroy stream nodes to destroy them and the streams indexes
    this.streams.clear();

    Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfoDependencies =
        handlerRegistry.getHandlersInfoDependencies();
    handlersDependencies.putAll(handlersInfoDependencies);

    // Populate stream with nodes containing their index
    for (Set<IAggregatesContinuousHandlerInfo> infos : handlersInfoDependencies.values()) {
      if (infos != null) {
        for (IAggregatesContinuousHandlerInfo info : infos) {
          getOrCreateStreamNode(info.getStreamKey(), engine);
        }
      }
    }
  }

  /**
   * Computes the context group of the given continuous query and returns its id.
   *
   * @param registeredQuery the query which context group should be computed.
   * @param pivotVersion the pivot version which will effectively serve this query.
   * @param measuresProvider the measures used to serve this query
   * @param engine the engine owning a newly created context group monitor
   * @return the id of context values of the given query.
   */
  protected int computeContextGroupId(
      final IRegisteredGetAggregatesContinuousQuery registeredQuery,
      final IInternalActivePivotVersion pivotVersion,
      final IMeasuresProvider measuresProvider,
      final AAggregatesContinuousQueryEngine engine) {
    final IGetAggregatesContinuousQuery cQuery = registeredQuery.getContinuousQuery();
    final IContextSnapshot contextSnapshot = cQuery.getContextSnapshot();
    Collection<String> measureNames = cQuery.getUnderlyingQuery().getMeasureSelections();

    // A query with no measures is grouped as if it asked for contributors.COUNT, so its filtered
    // context is still computed.
    if (measureNames.isEmpty()) {
      measureNames = Collections.singleton("contributors.COUNT");
    }
    // Queries are grouped by their context after filtering for the measures they ask for. Two
    // queries whose raw contexts differ only in ways those measures ignore share one group.
    final IContextSnapshot filteredContextSnapshot =
        pivotVersion
            .getContext()
            .computeMeasureFilteredContext(
                measureNames,
                measuresProvider,
                pivotVersion.getAnalysisAggregationProcedures(),
                contextSnapshot);
    assert IBranch.getFromContext(filteredContextSnapshot)
            != null
        : "Context should contain IBranch in query " + registeredQuery.toString();
    // Equal filtered snapshots map to the same id, so the id is stable while the dictionary is not
    // cleared.
    final int id = this.contextDictionary.map(filteredContextSnapshot);

    // Get the context group monitor
    ContextGroupMonitor contextGroupMonitor = this.contextGroupMonitors.get(id);
    if (null == contextGroupMonitor) {
      contextGroupMonitor = new ContextGroupMonitor(engine, id, filteredContextSnapshot);
      this.contextGroupMonitors.put(id, contextGroupMonitor);
    }
    return id;
  }

  private void registerToStreams(final QueryRegistrationInfo registeredInfo) {
    final IGetAggregatesQuery query = registeredInfo.getContinuousQuery().getUnderlyingQuery();
    final Collection<ILocation> locations;

    locations = query.getLocations();

    final Collection<String> measures = query.getMeasureSelections();
    final ISubCubeProperties subCubeProperties =
        ISubCubeProperties.getFromContext(
            registeredInfo.getContinuousQuery().getContextSnapshot());

    final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfo = registeredInfo.handlers;

    // Additional measures skip the granted check, because they are not in handlersDependencies.
    final Set<String> additionalMeasureNames = AdditionalMeasuresHelper.getAdditionalMeasureNames(query);
    for (final String measure : measures) {
      if (measure == null) {
        continue;
      }
      final boolean isAdditionalMeasure =
          additionalMeasureNames != null && additionalMeasureNames.contains(measure);

      final boolean isGrantedMeasure =
          handlersDependencies.containsKey(measure)
              && (subCubeProperties == null || subCubeProperties.isMeasureGranted(measure));

      // A measure that is neither additional nor granted is logged and skipped. The query still
      // registers for its other measures.
      if (!isAdditionalMeasure && !isGrantedMeasure) {
        LOGGER.warning(
            MessageUtil.formMessage(
                "Query {0} asked measure {1} which is not granted",
                registeredInfo.getContinuousQuery(), measure));
        continue;
      }

      // Get handlers for each additional/registered measure
      final Set<IAggregatesContinuousHandlerInfo> handlers = handlersInfo.get(measure);
      // This assumes handlersInfo has an entry for every measure that got past the check above,
      // and that every handler's stream key already has a node.
      for (final IAggregatesContinuousHandlerInfo handlerInfo : handlers) {
        final StreamNode<?> streamNode = streams.get(handlerInfo.getStreamKey());

        final TObjectIntHashMap<ILocation> locationEntriesIdx = new TObjectIntHashMap<>();
        for (final ILocation location : locations) {
          if (location != null) {
            final AggregatesEntry entry;
            // Entries for additional measures are scoped to this query, so another query's measure
            // with the same name at the same location does not share an index.
            if (isAdditionalMeasure) {
              entry = new AggregatesEntry(location, measure, registeredInfo.registeredContinuousQuery);
            } else {
              entry = new AggregatesEntry(location, measure);
            }
            // Identical non-additional (location, measure) pairs from different queries map to one
            // shared index.
            final int idx = entries.map(entry);

            locationEntriesIdx.put(location, idx);
          }
        }

        streamNode.register(
            registeredInfo.registeredContinuousQuery,
            registeredInfo.contextGroupId,
            handlerInfo,
            locationEntriesIdx);
      }
    }
  }

  private void unregisterFromStreams(final QueryRegistrationInfo registeredInfo) {
    final IGetAggregatesQuery query = registeredInfo.getContinuousQuery().getUnderlyingQuery();
    final Collection<String> measures = query.getMeasureSelections();
    final Set<String> additionalMeasures = AdditionalMeasuresHelper.getAdditionalMeasureNames(query);
    final ISubCubeProperties subCubeProperties =
        ISubCubeProperties.getFromContext(
            registeredInfo.getContinuousQuery().getContextSnapshot());

    final Collection<ILocation> locations;

    locations = query.getLocations();

    // A query with no locations, or whose only location is null, registered no entries, so there
    // is nothing to detach.
    final int numLocations = locations != null ? locations.size() : 0;
    if (numLocations == 0 || Collections.singletonList(null).equals(locations)) {
      // No registration of the query
      // OR query on [[null]] locations
      // no need to unregister.
      return;
    }

    // Handlers are grouped by stream key, so each stream gets one unregister call for all handlers
    // of this query.
    final Map<String, Set<IAggregatesContinuousHandlerInfo>> stream2HandlersRestriction =
        new HashMap<>();

    // we can safely unregister handlers associated to this query.
    for (final String measure : measures) {
      if (measure == null) {
        continue;
      }
      final boolean isAdditionalMeasure =
          additionalMeasures != null && additionalMeasures.contains(measure);
      // This check matches the one in registerToStreams, so only streams that were actually
      // registered are unregistered.
      final boolean isGrantedMeasure =
          handlersDependencies.containsKey(measure)
              && (subCubeProperties == null || subCubeProperties.isMeasureGranted(measure));
      if (!isAdditionalMeasure && !isGrantedMeasure) {
        continue;
      }
      final Set<IAggregatesContinuousHandlerInfo> handlers = registeredInfo.handlers.get(measure);
      if (handlers != null) {
        this.addHandlersToRestriction(stream2HandlersRestriction, handlers);
      }
    }

    // Invoke stream for unregistration
    for (final Map.Entry<String, Set<IAggregatesContinuousHandlerInfo>> entry :
        stream2HandlersRestriction.entrySet()) {
      final StreamNode<?> streamNode = streams.get(entry.getKey());
      streamNode.unregister(
          registeredInfo.registeredContinuousQuery, registeredInfo.contextGroupId, entry.getValue());
    }
  }

  protected void addHandlersToRestriction(
      Map<String, Set<IAggregatesContinuousHandlerInfo>> stream2HandlersRestriction,
      Set<IAggregatesContinuousHandlerInfo> handlers) {
    for (final IAggregatesContinuousHandlerInfo handler : handlers) {
      Set<IAggregatesContinuousHandlerInfo> handlersRestriction =
          stream2HandlersRestriction.computeIfAbsent(handler.getStreamKey(), __ -> new HashSet<>());
      handlersRestriction.add(handler);
    }
  }

  /**
   * Streams the events to the appropriate handlers so that snapshots of aggregates are flushed to
   * the appropriate query publicators.
   *
   * @param streamKey the key of the stream to feed
   * @param event the events to stream
   * @param pivotVersion the pivot version
   */
  @SuppressWarnings("unchecked")
  public <EventT> StreamNode<EventT>.Snapshot snapshot(
      final String streamKey, final EventT event, final IActivePivotVersion pivotVersion) {
    this.subscriptionsRWLock.readLock().lock();
    try {
      // The unchecked cast relies on the caller passing an event of the type the stream with this
      // key expects.
      StreamNode<EventT> stream = (StreamNode<EventT>) streams.get(streamKey);
      if (stream == null) {
        throw new IxdaRoRuntimeException("No stream is registered for stream key " + streamKey);
      }
      return stream.snapshot(pivotVersion, event, this.entries);
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * Returns the context value reference corresponding to the given id.
   *
   * @param contextGroupId context id given by the {@link #getContextGroupMonitors()} table.
   * @return the related context object.
   */
  public IContextSnapshot getContext(int contextGroupId) {
    // No lock is taken; reads of contextDictionary are allowed without subscriptionsRWLock.
    return this.contextDictionary.read(contextGroupId);
  }

  /**
   * @return {@link #streams}.
   */
  public Map<String, StreamNode<?>> getStreams() {
    return streams;
  }

  /**
   * @return {@link #getAggregatesEntries()}.size()
   */
  public int getNbOfEntries() {
    this.subscriptionsRWLock.readLock().lock();
    try {
      return entries.size();
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * @return {@link #contextDictionary}.size()
   */
  public int getNbOfContextGroups() {
    this.subscriptionsRWLock.readLock().lock();
    try {
      return this.contextDictionary.size();
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * @return {@link #continuousQueries}.size()
   */
  public int getNbOfContinuousGetAggregatesQueries() {
    this.subscriptionsRWLock.readLock().lock();
    try {
      return this.continuousQueries.size();
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * @return {@link #streams}.{@link Map#size() size()}.
   */
  public int getNbOfStreams() {
    return streams.size();
  }

  /**
   * Returns the table: aggregates entry &rarr; index of the entry in {@link
   * #getAggregatesEntries()}
   *
   * @return the dictionary which maps aggregated cells to their index
   */
  public IDictionary<AggregatesEntry> getAggregatesEntries() {
    this.subscriptionsRWLock.readLock().lock();
    try {
      // The lock only covers reading the field. The dictionary returned is live and may later be
      // replaced or mutated without the caller knowing.
      return this.entries;
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  public TIntObjectMap<ContextGroupMonitor> getContextGroupMonitors() {
    this.subscriptionsRWLock.readLock().lock();
    try {
      // A copy is returned so callers can iterate it without holding the lock.
      return new TIntObjectHashMap<>(this.contextGroupMonitors);
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * Returns the list of all registered continuous queries.
   *
   * @return registered queries wrappers.
   */
  public Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries() {
    this.subscriptionsRWLock.readLock().lock();
    try {
      final ArrayList<IRegisteredGetAggregatesContinuousQuery> result =
          new ArrayList<>(this.continuousQueries.size());
      for (final QueryRegistrationInfo reg : this.continuousQueries.values()) {
        result.add(reg.registeredContinuousQuery);
      }
      return result;
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  /**
   * Returns the monitor for a given continuous query name.
   *
   * @param queryName query name for which the monitor should be returned
   * @return a quick statistics summary of the continuous query, if registered. {@code null}
   *     otherwise.
   */
  public GetAggregatesContinuousQueryMonitor getContinuousGAQMonitor(final String queryName) {
    // Both maps are read under subscriptionsRWLock.
    this.subscriptionsRWLock.readLock().lock();
    try {
      final QueryRegistrationInfo registeredCQuery = this.continuousQueries.get(queryName);
      if (null != registeredCQuery) {
        final ContextGroupMonitor contextGroupMonitor =
            this.contextGroupMonitors.get(registeredCQuery.contextGroupId);
        if (null != contextGroupMonitor) {
          return contextGroupMonitor.getContinuousGAQMonitor(queryName);
        }
      }
      return null;
    } finally {
      this.subscriptionsRWLock.readLock().unlock();
    }
  }

  public final class QueryRegistrationInfo {

    /** Wrapper of registered GAQ. */
    protected final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery;

    /** Context group id for the current GAQ, used to update stats. */
    protected final int contextGroupId;

    /** Relevant handlers for the query. */
    protected final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlers;

    public IGetAggregatesContinuousQuery getContinuousQuery() {
      return this.registeredContinuousQuery.getContinuousQuery();
    }

    /**
     * @param registeredContinuousQuery the registered query
     * @param contextGroupId the context group id of the query
     * @param pivot the pivot serving the query
     * @param pivotVersion the pivot version serving the query
     * @param measuresProvider the measures used to serve the query
     */
    public QueryRegistrationInfo(
        final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery,
        final int contextGroupId,
        final IInternalMultiVersionActivePivot pivot,
        final IInternalActivePivotVersion pivotVersion,
        final IMeasuresProvider measuresProvider) {

      this.registeredContinuousQuery = registeredContinuousQuery;
      this.contextGroupId = contextGroupId;

      final Collection<IMeasureMemberDescription> additionalMeasures =
          registeredContinuousQuery.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures();
      if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
        // A query with additional measures gets its own copy of the shared handlers, with its
        // extra handlers added on top, so the shared map is not changed.
        this.handlers = new HashMap<>(ContinuousQueryRegistry.this.handlersDependencies);
        // For each additional measure, create the appropriate handler.
        final Map<String, Set<IAggregatesContinuousHandlerInfo>> additionalHandlers =
            pivotVersion.getHandlerRegistry().initAdditionalHandlers(measuresProvider, pivot.getAggregatesContinuousQueryEngine());

        this.handlers.putAll(additionalHandlers);
      } else {
        // Queries without additional measures share the live handlersDependencies map, so a
        // rebuild's clear and putAll is visible through it.
        this.handlers = ContinuousQueryRegistry.this.handlersDependencies;
      }
    }
  }
}
