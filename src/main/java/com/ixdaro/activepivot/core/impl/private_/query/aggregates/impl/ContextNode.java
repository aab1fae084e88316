package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextGroupMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextNodeStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeMonitorsGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.HandlerNodeMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.HandlerNodeMonitorsGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ProcessingStepTiming;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal class used to store the continuous query information for a given context.
 *
 * @param <EventT> type of events processed by the parent stream node.
 */
public class ContextNode<EventT> implements IMonitoredComponent {

  /** A parent stream node. */
  protected final StreamNode<EventT> parentStream;

  /** Context of the node. */
  protected final IContextSnapshot context;

  /** Branch name. */
  protected final String branch;

  /**
   * Map from a given aggregates continuous handler to the reference count of each index of the
   * {@link AggregatesEntry}s, s.t. the handler targeted by the entry matches with the associated
   * handler.
   */
  protected final Map<IAggregatesContinuousHandlerInfo, TIntIntHashMap> handlersIndexation = new HashMap<>();

  /**
   * Map from the entry indices to the associated {@link IAggregatesContinuousHandlerInfo}. This
   * information would be accessible by going through {@link #handlersIndexation} but a reference is
   * kept as a map.
   */
  protected final ConcurrentMap<Integer, IAggregatesContinuousHandlerInfo> entriesHandlers = new ConcurrentHashMap<>();

  /**
   * Map from all active {@link IRegisteredGetAggregatesContinuousQuery}, to an index entries set
   * containing all the indexes of all the {@link AggregatesEntry}s, s.t. the associated registered
   * query targets the same query as the associated key.
   */
  protected final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> continuousQueriesIndexation = new HashMap<>();

  /**
   * Map from a given query handler to its associated {@link HandlerNodeMonitor} specific to this
   * context.
   */
  protected final Map<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> handlerMonitors = new HashMap<>();

  /**
   * Map from a given continuous query to its associated {@link ContinuousQueryNodeMonitor}.
   */
  protected final Map<String, ContinuousQueryNodeMonitor> continuousQueryMonitors = new HashMap<>();

  /** Statistics of the event processing for this context node. */
  protected final ContextNodeStatistics statistics;

  /** {@link ContextGroupMonitor} responsible for this context nodes. */
  protected final ContextGroupMonitor contextGroupMonitor;

  /** Specific monitoring object grouping handler node monitors. */
  protected final HandlerNodeMonitorsGrouper handlerMonitorsGrouper;

  /** Specific monitoring object grouping continuous query node monitors. */
  protected final ContinuousQueryNodeMonitorsGrouper continuousQueryMonitorsGrouper;

  /**
   * Logger
   */
  private static final Logger LOGGER = Logger.getLogger(ContextNode.class.getName());

  /**
   * Available operations for this context node.
   */
  protected static final List<IOperationInfo> availableOperations;

  static {
    // Built once for the class and shared by every node, which is why the list is wrapped
    // read-only before being published.
    final List<IOperationInfo> _availableOperations = new ArrayList<>();
    _availableOperations.add(
        new SimpleCallOperationInfo(
            "report",
            "Report all statistics of the context node",
            String.class));

    availableOperations = Collections.unmodifiableList(_availableOperations);
  }

  /**
   * Constructor.
   *
   * @param context      the associated context.
   * @param streamNode      parent stream node.
   * @param contextGroupMonitoring {@link ContextGroupMonitor} responsible for this context node.
   */
  protected ContextNode(
      final IContextSnapshot context,
      final StreamNode<EventT> streamNode,
      final ContextGroupMonitor contextGroupMonitoring) {

    // The branch name is read once from the context here, so later changes to the context are not
    // reflected in getBranch.
    this.context = context;
    this.branch = IBranch.getFromContext(this.context).getName();
    this.parentStream = streamNode;
    this.contextGroupMonitor = contextGroupMonitoring;
    // Statistics come from an overridable factory so subclasses can supply their own type. It runs
    // before the groupers are built, so an override must not rely on them.
    this.statistics = createContextNodeStatistics();
    this.handlerMonitorsGrouper = new HandlerNodeMonitorsGrouper(this);
    this.continuousQueryMonitorsGrouper = new ContinuousQueryNodeMonitorsGrouper(this);

    // A new node inherits the parent stream's statistics state. Without this, a node created after
    // statistics were turned on for the stream would report nothing.
    if (streamNode.getStatistics().isEnabled()) {
      this.statistics.enableAll();
    }
  }

  /**
   * Creates a new {@link ContextNodeStatistics} for this node.
   *
   * @return an instance of {@link ContextNodeStatistics}.
   */
  protected ContextNodeStatistics createContextNodeStatistics() {
    return new ContextNodeStatistics();
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    return Arrays.asList(
        new Property("Nb of Continuous Queries", "NbOfContinuousQueries"),
        new Property("Nb of Registered Handlers", "NbOfRegisteredHandlers"),
        new Property("Context Values", "ContextValues"),
        new Property("Branch", "Branch"));
  }

  /** Returns the number of continuous queries registered on this node. */
  public int getNbOfContinuousQueries() {
    return this.continuousQueriesIndexation.size();
  }

  /** Returns the number of query handlers registered on this node. */
  public int getNbOfRegisteredHandlers() {
    return this.handlersIndexation.size();
  }

  /** Returns the list of query handlers registered on this node. */
  public Set<IAggregatesContinuousHandlerInfo> getRegisteredHandlers() {
    // This is a live view of the indexation keys, not a copy, so it changes as handlers are
    // registered and unregistered.
    return this.handlersIndexation.keySet();
  }

  /** Returns the branch name. */
  public String getBranch() {
    return this.branch;
  }

  /**
   * Returns the {@link ContextGroupMonitor} attached to this context node.
   */
  public ContextGroupMonitor getContextGroupMonitoring() {
    return this.contextGroupMonitor;
  }

  /**
   * Returns the list of context values for this node.
   */
  public String[] getContextValues() {
    return ContextUtils.contextValuesToStrings(this.context.getContextValues());
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return availableOperations;
  }

  @Override
  public ContextNodeStatistics getStatistics() {
    return this.statistics;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
    children.put("By handler", this.handlerMonitorsGrouper);
    children.put("By GAQ", this.continuousQueryMonitorsGrouper);
    return children;
  }

  /**
   * Returns the {@link HandlerNodeMonitor} associated with the given handler.
   *
   * @param handlerInfo {@link IAggregatesContinuousHandlerInfo} of interest.
   * @return the associated {@link HandlerNodeMonitor}.
   */
  public HandlerNodeMonitor getHandlerMonitor(final IAggregatesContinuousHandlerInfo handlerInfo) {
    return this.handlerMonitors.get(handlerInfo);
  }

  /**
   * Returns the {@link IAggregatesContinuousHandlerInfo} associated with a given
   * {@link AggregatesEntry}, identified by its index.
   *
   * @param entryIdx index of the {@link AggregatesEntry} of interest.
   * @return the associated {@link IAggregatesContinuousHandlerInfo}.
   */
  public IAggregatesContinuousHandlerInfo getHandlerInfo(final int entryIdx) {
    return this.entriesHandlers.get(entryIdx);
  }

  /**
   * Returns the array of {@link AggregatesEntry} indexes associated with a
   * {@link IAggregatesContinuousHandlerInfo} referenced by this node.
   *
   * @param handlerInfo {@link IAggregatesContinuousHandlerInfo} of interest.
   * @return the array of {@link AggregatesEntry} indexes.
   */
  public int[] getHandlerEntries(final IAggregatesContinuousHandlerInfo handlerInfo) {
    // The handler must currently be registered on this node, otherwise get returns null and keys()
    // throws. The result is a fresh array of entry indexes with no reference counts.
    return this.handlersIndexation.get(handlerInfo).keys();
  }

  /**
   * Returns the map of {@link ContinuousQueryNodeMonitor}s of all the
   * {@link IGetAggregatesContinuousQuery}s referenced in this node.
   *
   * @return the map of {@link ContinuousQueryNodeMonitor}s of all the referenced
   * {@link IGetAggregatesContinuousQuery}s.
   */
  public Map<String, ContinuousQueryNodeMonitor> getContinuousGAQMonitors() {
    return this.continuousQueryMonitors;
  }

  /**
   * Returns the {@link ContinuousQueryRegistry} attached to this node.
   */
  public ContinuousQueryRegistry getRegistry() {
    return this.parentStream.getRegistry();
  }

  /**
   * Returns the {@link AAggregatesContinuousQueryEngine} attached to this node.
   */
  public AAggregatesContinuousQueryEngine getQueryEngine() {
    return this.parentStream.getQueryEngine();
  }

  /**
   * Registers a couple (query handler, registered query) in the current node.
   *
   * @param handler          the handler to register.
   * @param registeredQuery  the registered query to register.
   * @param entryIdx         the index of the corresponding {@link AggregatesEntry}.
   */
  protected void register(
      final IAggregatesContinuousHandlerInfo handler,
      final IRegisteredGetAggregatesContinuousQuery registeredQuery,
      final int entryIdx) {

    // The start time is taken before indexing so the recorded registration time includes creating
    // the monitors.
    final long startTime = System.nanoTime();
    this.indexHandler(handler, entryIdx);
    // Query indexing must run before the statistics block below, because it creates the
    // ContinuousQueryNodeMonitor that is looked up there by query name.
    this.indexQuery(registeredQuery, entryIdx);

    this.contextGroupMonitor.onRegistrationFinished(this.parentStream.getStream().getType());

    if (this.statistics.isEnabled()) {
      this.statistics.endRegistrationWithStartTime(startTime);
      this.continuousQueryMonitors.get(registeredQuery.getContinuousQuery().getName())
          .recordRegistration(this.statistics);
    }
  }

  /**
   * Unregisters a given registered query and corresponding handlers. I.e. removes the reference to
   * the registered query in the node.
   *
   * <p> Returns a boolean indicating whether the current node should be removed.
   *
   * @param registeredQuery  the query to remove.
   * @param handlersRestriction set of {@link IAggregatesContinuousHandlerInfo} likely to be
   *                            involved in the removal of the query.
   * @return a boolean indicating whether the current node should be removed.
   */
  protected boolean unregister(
      final IRegisteredGetAggregatesContinuousQuery registeredQuery,
      final Set<IAggregatesContinuousHandlerInfo> handlersRestriction) {

    final long startTime = System.nanoTime();
    // Removing the query first means the emptiness test below already sees this query as gone. A
    // null result means the query was never indexed on this node.
    final IBitmap cQueryEntries = this.continuousQueriesIndexation.remove(registeredQuery);
    final String queryName = registeredQuery.getContinuousQuery().getName();
    this.continuousQueryMonitors.remove(queryName);

    // Case with no more queries.
    if (this.continuousQueriesIndexation.isEmpty()) {
      this.handlersIndexation.clear();
    } else {
      if (cQueryEntries != null) {
        // Removes all the references pointing to the query's entries.
        for (final IAggregatesContinuousHandlerInfo handler : handlersRestriction) {
          // A handler whose counts all reach zero is removed from both node maps and from the
          // stream-wide handler monitor for this context group.
          if (this.removeEntriesReferences(handler, cQueryEntries)) {
            this.handlersIndexation.remove(handler);
            this.handlerMonitors.remove(handler);
            this.parentStream
                .getHandlerMonitor(handler)
                .unregisterHandlerNode(this.contextGroupMonitor.getContextGroupId());
          }
        }
      }
    }

    final String parentStreamType = this.parentStream.getStream().getType();
    // The cross-stream query monitor and the group counters are updated even when the query had no
    // entries on this node.
    this.contextGroupMonitor.getContinuousGAQMonitor(queryName)
        .unregisterContinuousQueryNode(parentStreamType);
    this.contextGroupMonitor.onUnregistrationFinished(parentStreamType);

    if (this.statistics.isEnabled()) {
      this.statistics.endUnregistrationWithStartTime(startTime);
    }

    // True tells the caller the node holds no query and can be discarded.
    return this.continuousQueriesIndexation.isEmpty();
  }

  /**
   * Removes a set of references for a given handler.
   * Returns true if the associated handler has no remaining references after the removal.
   *
   * @param handler     the associated {@link IAggregatesContinuousHandlerInfo}.
   * @param entries     the set of {@link AggregatesEntry} indexes for which references must be
   *                    removed.
   * @return true if the associated handler has no remaining references after the removal.
   */
  private boolean removeEntriesReferences(
      final IAggregatesContinuousHandlerInfo handler,
      final IBitmap entries) {
    // The handler is expected to be present in the indexation. Each set bit in the query's bitmap
    // stands for one reference that the query added to an entry index.
    final TIntIntHashMap references = this.handlersIndexation.get(handler);
    entries.forEachBit(row -> {
      // Decreases the number of references for this index and removes the index
      // if it is not referenced anymore and replaces it otherwise.
      int nbOfReferences = references.get(row);
      // Example: an index registered by two queries holds a count of 2. The first unregistration
      // leaves 1; the second removes the index.
      if (--nbOfReferences <= 0) {
        references.remove(row);
      } else {
        references.put(row, nbOfReferences);
      }
      // Returning true keeps forEachBit going over every set bit.
      return true;
    });
    return references.isEmpty();
  }

  /**
   * Indexes (and refers to) the provided {@link AggregatesEntry} for a given handler.
   *
   * @param handler the {@link IAggregatesContinuousHandlerInfo} of interest.
   * @param idx     the index of the {@link AggregatesEntry} to index.
   */
  private void indexHandler(
      final IAggregatesContinuousHandlerInfo handler,
      final int idx) {
    // putIfAbsent returns null only the first time this handler is seen on this node, which is
    // when its monitors must be created.
    final TIntIntHashMap references =
        this.handlersIndexation.putIfAbsent(handler, new TIntIntHashMap());

    if (references == null) {
      // First time we see the given handler.
      // We create the corresponding handler monitor and register it in the crossed context monitor
      final CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor =
          this.parentStream.getHandlerMonitor(handler);
      final HandlerNodeMonitor handlerMonitor =
          new HandlerNodeMonitor(handler, this, crossedContextHandlerMonitor);
      this.handlerMonitors.put(handler, handlerMonitor);

      // The node monitor is registered with the stream-wide handler monitor under this context
      // group's id. Unregistration removes it under the same id.
      crossedContextHandlerMonitor.registerHandlerNode(
          this.contextGroupMonitor.getContextGroupId(), handlerMonitor);
    }

    // The map is fetched again because putIfAbsent returned null on first insertion.
    // adjustOrPutValue stores 1 for a new index and otherwise adds 1, so the value counts how many
    // registrations share the entry.
    this.handlersIndexation.get(handler).adjustOrPutValue(idx, 1, 1);
    // Only one handler is kept per entry index. A later registration of the same index with
    // another handler replaces the earlier one.
    this.entriesHandlers.put(idx, handler);
  }

  /**
   * Adds an entry to the queries indexation map.
   *
   * @param registeredQuery {@link IRegisteredGetAggregatesContinuousQuery} of interest.
   * @param idx             index ot the {@link AggregatesEntry} to index.
   */
  private void indexQuery(
      final IRegisteredGetAggregatesContinuousQuery registeredQuery,
      final int idx) {

    // As in indexHandler, a null result marks the first registration of this query on the node and
    // triggers creation of its monitor.
    final IBitmap bitmap =
        this.continuousQueriesIndexation.putIfAbsent(registeredQuery, new Bitmap());
    if (bitmap == null) {
      // Registered query not previously indexed.
      final IGetAggregatesContinuousQuery cQuery = registeredQuery.getContinuousQuery();
      final GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor =
          this.contextGroupMonitor.getContinuousGAQMonitor(cQuery.getName());
      final ContinuousQueryNodeMonitor continuousQueryNodeMonitor =
          new ContinuousQueryNodeMonitor(cQuery, this, crossedStreamQueryMonitor);
      // Query monitors are keyed by continuous query name, so registered queries that share a name
      // share a single monitor slot.
      this.continuousQueryMonitors.put(cQuery.getName(), continuousQueryNodeMonitor);

      crossedStreamQueryMonitor.registerContinuousQueryNode(
          this.parentStream.getStream().getType(),
          continuousQueryNodeMonitor);
    }

    // Setting a bit is idempotent: the query side records membership only, while reference counts
    // live in handlersIndexation.
    this.continuousQueriesIndexation.get(registeredQuery).set(idx);
  }

  /**
   * Returns the {@link ContinuousQueryNodeMonitor} associated to a given query.
   *
   * @param queryName the name of the {@link IRegisteredGetAggregatesContinuousQuery} of interest.
   */
  public ContinuousQueryNodeMonitor getContinuousQueryMonitor(final String queryName) {
    return this.continuousQueryMonitors.get(queryName);
  }

  public String getStreamType() {
    return this.parentStream.getStream().getType();
  }

  /**
   * Returns a string report with the context group id, the context values, the event statistics
   * and the top continuous queries of this node.
   */
  public String report() {
    final StringBuilder sb = new StringBuilder();

    // The header lines are followed by the five continuous queries that spent the most time in the
    // EVENT processing step.
    sb.append(String.format("%s: %s\n", "Context group id", this.contextGroupMonitor.getContextGroupId()))
        .append("\n")
        .append(String.format("%s: %s\n", "Context values", this.contextValuesAsString()))
        .append(String.format("%s: %s\n", "Events - Count since statistics enabled", this.statistics.getEventCount()))
        .append(String.format("%s: %d ms\n", "Events - latest (ms)", this.statistics.getLatestEventDuration()))
        .append(String.format("%s: %d ms\n", "Events - avg (ms)", this.statistics.getAvgEventDuration()))
        .append(String.format("%s: %d ms\n", "Events - max (ms)", this.statistics.getMaxEventDuration()))
        .append("-----------------------------------------------\n")
        .append(this.continuousQueryMonitorsGrouper.getTopK(
            5,
            ProcessingStepTiming.EVENT));

    return sb.toString();
  }

  /**
   * Appends the latest event statistics on a {@link StringBuilder} (a lighter {@link #report()} version).
   *
   * @param sb {@link StringBuilder} to use to append the statistics.
   */
  public void reportLastEventStatistics(final StringBuilder sb) {
    // This prints the same header as report, but without the timing lines and the top-query list.
    sb.append(String.format("%s: %s\n", "Context group id", this.contextGroupMonitor.getContextGroupId()))
        .append(String.format("%s: %s\n", "Context values", this.contextValuesAsString()))
        .append(String.format("%s: %s\n", "Events - Count since statistics enabled", this.statistics.getEventCount()));
  }

  /**
   * Print the context values on separate lines with indentation.
   *
   * @return string containing the context values on separate lines with indentation.
   */
  protected String contextValuesAsString() {
    final StringBuilder sb = new StringBuilder();
    // The values start on a new line so each one follows the label on its own indented row.
    sb.append("\n");

    final String indentation = "\t";
    for (final String cv : this.getContextValues()) {
      sb.append(indentation)
        .append(cv)
        .append("\n");
    }
    return sb.toString();
  }

  /**
   * Returns a snapshot of the current node.
   *
   * @param version    version of the pivot on which the snapshot is taken.
   * @param event      {@link EventT} which was applied on this version.
   * @param entries    {@link IDictionary} of {@link AggregatesEntry} on top of which the snapshot
   *                   is created.
   * @return the newly created {@link Snapshot}.
   */
  protected Snapshot snapshot(
      final IInternalActivePivotVersion version,
      final EventT event,
      final IDictionary<AggregatesEntry> entries) {
    // The snapshot copies the node's indexation at this moment, so registrations made later do not
    // change the event being processed.
    return new Snapshot(version, event, entries);
  }

  @Override
  public String toString() {
    return "ContextNode [" +
        "context=" + this.context +
        ", branch=" + this.branch +
        ", parentStream=" + this.parentStream +
        ']';
  }

  /**
   * Copy of the node's indexation and monitors for a given event.
   */
  public class Snapshot {

    /** The event that is being processed. */
    protected final EventT event;

    /** The dictionary of {@link AggregatesEntry} on top of which the snapshot is created. */
    protected final IDictionary<AggregatesEntry> entries;

    /**
     * Map from all active {@link IAggregatesContinuousHandlerInfo} to an int set containing all
     * the indexes of all the {@link AggregatesEntry}, s.t. the handler associated targets the
     * same query as the given key.
     */
    protected final Map<IAggregatesContinuousHandlerInfo, TIntCollection> snapshotHandlersIndexation;

    /**
     * Map from all active {@link IRegisteredGetAggregatesContinuousQuery} to an index entries set
     * containing all the indexes of all the {@link AggregatesEntry}, s.t. the associated
     * registered query targets the same query as the associated key.
     */
    protected final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> snapshotQueriesIndexation;

    /**
     * Map from {@link IRegisteredGetAggregatesContinuousQuery} to associated {@link IMeasuresProvider}.
     */
    protected final Map<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider> querySpecificMeasuresProviders;

    /** Map of snapshots of continuous query specific monitors. */
    protected final Map<String, ContinuousQueryNodeMonitor> snapshotContinuousQueryMonitors;

    /** Map of snapshots of handlers specific monitors. */
    protected final Map<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> snapshotHandlerMonitors;

    protected Snapshot(
        final IInternalActivePivotVersion version,
        final EventT event,
        final IDictionary<AggregatesEntry> entries) {

      this.event = event;
      this.entries = entries;
      this.snapshotHandlersIndexation = new HashMap<>(ContextNode.this.handlersIndexation.size());
      // Creating a new handlers indexation
      ContextNode.this.handlersIndexation.forEach((handler, index) -> {
        // A deep copy per key (handler) of the aggregate entry indexes is needed.
        final TIntCollection aggregateEntryIndexes = new TIntArrayList(index.keys());
        this.snapshotHandlersIndexation.put(handler, aggregateEntryIndexes);
      });

      final long pivotVersionId = version.getEpochId();
      // Creating a new queries indexation
      final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> nodeQueriesIndexation =
          ContextNode.this.continuousQueriesIndexation;
      this.snapshotQueriesIndexation = new HashMap<>(nodeQueriesIndexation.size());
      this.querySpecificMeasuresProviders = new HashMap<>(nodeQueriesIndexation.size());
      nodeQueriesIndexation.forEach((query, bitmap) -> {
        final long registrationEpochId = query.getRegistrationVersionId();
        // A query registered on a later pivot version than the one being snapshotted is left out.
        // Example: a snapshot on epoch 12 skips a query whose registration version is 13, because
        // its entries do not exist on epoch 12.
        if (registrationEpochId > pivotVersionId) {
          // Query registered on a later pivot version than the snapshot's one.
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Ignoring the query "
                + query.getContinuousQuery().getName()
                + " that was registered on a later pivot version (current snapshot on version "
                + pivotVersionId
                + ", query registered on version "
                + registrationEpochId
                + ")");
          }
          return;
        }
        // A deep copy is taken so that bits set by concurrent registrations after this point do
        // not leak into the snapshot.
        final IBitmap indexCopy = bitmap.deepCopy();
        this.snapshotQueriesIndexation.put(query, indexCopy);

        final Collection<IMeasureMemberDescription> additionalMeasures =
            query.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures();
        // Only queries with additional measures get their own provider. For every other query
        // getMeasuresProvider returns null.
        if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
          // The query has additional measures, it needs its own measures provider.
          final IMeasuresProvider measuresProvider = version.getOrCreateMeasuresProvider(query);
          this.querySpecificMeasuresProviders.put(query, measuresProvider);
        }
      });

      // Only the maps are copied, and the monitor objects are shared with the node. The copy keeps
      // monitors of queries or handlers that were unregistered after the snapshot still reachable.
      this.snapshotContinuousQueryMonitors = new HashMap<>(ContextNode.this.continuousQueryMonitors);
      this.snapshotHandlerMonitors = new HashMap<>(ContextNode.this.handlerMonitors);
    }

    /**
     * Returns the context of the current node.
     *
     * @return context of the current node.
     */
    public IContextSnapshot getContext() {
      return ContextNode.this.context;
    }

    /**
     * Returns the {@link ContextNodeStatistics} in order to alter them.
     *
     * @return the {@link ContextNodeStatistics} in order to alter them.
     */
    public ContextNodeStatistics getStatistics() {
      return ContextNode.this.statistics;
    }

    public ContextGroupMonitor getContextGroupMonitor() {
      return ContextNode.this.contextGroupMonitor;
    }

    public AggregatesEntry getEntry(final int entryId) {
      // The entry is read from the dictionary the snapshot was built on, not from the node.
      return this.entries.read(entryId);
    }

    /**
     * Returns the map from each handler to the {@link TIntCollection} of {@link AggregatesEntry}s
     * indexes that are referred to it. Provides an index specific to the snapshot.
     *
     * @return the map from each handler to the {@link TIntCollection} of {@link AggregatesEntry}s
     * indexes that are referred to it.
     */
    public Map<IAggregatesContinuousHandlerInfo, TIntCollection> getHandlersIndexation() {
      return this.snapshotHandlersIndexation;
    }

    /**
     * Returns the map from each {@link IRegisteredGetAggregatesContinuousQuery} to the
     * {@link IBitmap} of {@link AggregatesEntry}s indexes that are referred to it. Provides an
     * index specific to the snapshot.
     *
     * @return the map from each {@link IRegisteredGetAggregatesContinuousQuery} to the
     * {@link IBitmap} of {@link AggregatesEntry}s indexes that are referred to it.
     */
    public Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> getQueriesIndexation() {
      return this.snapshotQueriesIndexation;
    }

    public IMeasuresProvider getMeasuresProvider(
        final IRegisteredGetAggregatesContinuousQuery registeredQuery) {
      return this.querySpecificMeasuresProviders.get(registeredQuery);
    }

    public HandlerNodeMonitor getHandlerMonitor(
        final IAggregatesContinuousHandlerInfo handlerInfo) {
      return this.snapshotHandlerMonitors.get(handlerInfo);
    }

    public ContinuousQueryNodeMonitor getContinuousQueryMonitor(final String queryName) {
      return this.snapshotContinuousQueryMonitors.get(queryName);
    }

    public String getStreamType() {
      return ContextNode.this.getStreamType();
    }

    @Override
    public String toString() {
      return
          "Snapshot [event=" + this.event +
              ", contextNode=" + ContextNode.this +
              ']';
    }
  }
}
