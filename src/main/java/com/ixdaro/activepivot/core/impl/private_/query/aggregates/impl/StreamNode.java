package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextGroupMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContextNodesGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.CrossedContextContinuousHandlerMonitorsGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.ProcessingStepTiming;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.StreamContinuousQueryNodeMonitorsGrouper;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.StreamNodeStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl.TimingAggregationType;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a discriminated stream. All subscriptions made for this stream will be stored in this
 * node. Every tuple received on this stream will be dispatched to the subscriptions.
 *
 * @param <EventT> event type associated to the stream
 */
public class StreamNode<EventT> implements IMonitoredComponent {

  /** Logger */
  private static final Logger LOGGER = CubeLoggerConstants.CONTINUOUS_QUERY_LOGGER;

  /** The associated stream */
  protected final IStream<EventT> stream;

  /** The registry */
  protected final ContinuousQueryRegistry registry;
  /** The engine */
  protected final AAggregatesContinuousQueryEngine engine;

  /** Context nodes indexed by their id */
  protected final TIntObjectMap<ContextNode<EventT>> contextNodes = new TIntObjectHashMap<>();

  /** Handler monitors */
  protected final Map<IAggregatesContinuousHandlerInfo, CrossedContextContinuousHandlerMonitor>
      handlerMonitors = new ConcurrentHashMap<>();

  /** Number of registered continuous handlers per handler info */
  protected final TObjectIntMap<IAggregatesContinuousHandlerInfo> handlerUsage =
      new TObjectIntHashMap<>();

  /** Monitors for all the continuous queries registered on this stream by their name */
  protected final Map<String, ContinuousQueryNodeMonitor> continuousQueryMonitors =
      new ConcurrentHashMap<>();

  /** Node statistics */
  protected final StreamNodeStatistics statistics;

  // ****************************** Child monitors groupers ***********************************//

  /** Group the handler monitors by (query || handler). */
  protected final CrossedContextContinuousHandlerMonitorsGrouper handlerMonitorsGrouper;

  /** Group the context node monitors (tree). */
  protected final ContextNodesGrouper<EventT> contextNodesGrouper;

  /** Group the continuous query monitors. */
  protected final StreamContinuousQueryNodeMonitorsGrouper continuousQueryNodesGrouper;

  /** The available operations */
  protected static final List<IOperationInfo> availableOperations;

  static {
    // Only "report" is exposed as an operation; its name matches the public report() method, so
    // renaming one without the other breaks the operation.
    final List<IOperationInfo> _availableOperations = new ArrayList<>();

    _availableOperations.add(
        new SimpleCallOperationInfo("report", "Report all statistics of the stream node", String.class));

    // Shared by every instance through getAvailableOperations, so it is wrapped to stay read-only.
    availableOperations = Collections.unmodifiableList(_availableOperations);
  }

  /**
   * Constructor.
   *
   * @param registry the continuous query registry
   * @param engine the query engine
   * @param stream the associated stream
   */
  protected StreamNode(
      final ContinuousQueryRegistry registry,
      final AAggregatesContinuousQueryEngine engine,
      final IStream<EventT> stream) {
    this.registry = registry;
    this.stream = stream;
    this.engine = engine;

    // stats
    this.statistics = new StreamNodeStatistics();
    // The groupers receive this node while the constructor is still running; they must not read
    // fields that are assigned after them.
    this.handlerMonitorsGrouper = new CrossedContextContinuousHandlerMonitorsGrouper(this);
    this.contextNodesGrouper = new ContextNodesGrouper<>(this);
    this.continuousQueryNodesGrouper = new StreamContinuousQueryNodeMonitorsGrouper(this);

    // and enable statistics if the engine does
    if (engine.getStatistics().isEnabled()) {
      // Statistics start in the engine's state at creation only; later toggling on the engine is
      // not propagated here.
      this.statistics.enableAll();
    }
  }

  /**
   * @return the stream
   */
  public IStream<EventT> getStream() {
    return stream;
  }

  /**
   * @return a read-only copy of {@link #contextNodes}.
   */
  public Map<String, ContextNode<EventT>> getContextNodes() {
    final Map<String, ContextNode<EventT>> res = new HashMap<>();

    // The Trove map is not thread-safe, so it is only iterated under the engine's subscription
    // read lock.
    this.engine.acquireReadLockSubscriptions();
    try {
      this.contextNodes.forEachEntry(
          (key, value) -> {
            // Keys are prefixed with "Context-" so the int group ids become readable names, for
            // example group 3 becomes "Context-3".
            res.put("Context-" + key, value);
            return true;
          });
    } finally {
      this.engine.releaseReadLockSubscriptions();
    }

    return res;
  }

  /**
   * Get a context node associated to a context group id.
   *
   * @param contextGroupId the context group id
   * @return the context node
   */
  public ContextNode<EventT> getContextNode(final int contextGroupId) {
    // Unlike getContextNodes this reads without the subscription lock and returns null when the
    // group has no node.
    return this.contextNodes.get(contextGroupId);
  }

  /* Monitored */

  @Override
  public List<IProperty> getAvailableAttributes() {
    return Arrays.asList(
        new IProperty[] {
          new Property("StreamType", "Stream/Type"),
          new Property("IsEnabled", "Stream/IsEnabled"),
          new Property("EventType", "eventType"),
          new Property("NbOfContextNodes"),
          new Property("NbOfContinuousHandlers")
        });
  }

  /**
   * Getter for the "eventType" attribute.
   *
   * @return the name of the event class
   */
  public String getEventType() {
    return this.stream.getEventType().getName();
  }

  /**
   * @return the number of context nodes currently registered for this stream.
   */
  public int getNbOfContextNodes() {
    return this.contextNodes.size();
  }

  /**
   * @return the number of continuous handlers currently registered for this stream.
   */
  public int getNbOfContinuousHandlers() {
    // Counts handler infos that have a monitor, which stays in step with handlerUsage because both
    // are removed together in unregister.
    return getRegisteredHandlerInfos().size();
  }

  /**
   * @return the set of all the handlers that were effectively registered in the cube and not
   *     previously unregistered.
   */
  public Set<IAggregatesContinuousHandlerInfo> getRegisteredHandlerInfos() {
    // This is a live key-set view of a concurrent map, not a copy, so it reflects later
    // registrations and removals.
    return this.handlerMonitors.keySet();
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return StreamNode.availableOperations;
  }

  @Override
  public StreamNodeStatistics getStatistics() {
    return this.statistics;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();

    children.put("By context", this.contextNodesGrouper);
    children.put("By handler", this.handlerMonitorsGrouper);
    children.put("By GAQ", this.continuousQueryNodesGrouper);

    return children;
  }

  /**
   * @param handlerInfo the handler info
   * @return the handler monitor for this handler info
   */
  public CrossedContextContinuousHandlerMonitor getHandlerMonitor(
      final IAggregatesContinuousHandlerInfo handlerInfo) {
    return this.handlerMonitors.get(handlerInfo);
  }

  /**
   * Register a subscription query. The first time a query is registered for the graph, plug the
   * query engine to the stream.
   *
   * @param registeredQuery the query to register
   * @param contextGroupId the context group id
   * @param handlerInfo the handler info
   * @param locationEntriesIdx the location entries
   */
  protected void register(
      final IRegisteredGetAggregatesContinuousQuery registeredQuery,
      final int contextGroupId,
      final IAggregatesContinuousHandlerInfo handlerInfo,
      final TObjectIntHashMap<ILocation> locationEntriesIdx) {
    final long startTime = System.nanoTime();

    // The engine listens to the stream only while at least one context node exists; this must run
    // before the first node is created or the check no longer sees an empty map.
    if (this.contextNodes.isEmpty()) {
      this.stream.addListener(this.engine);
    }

    // retrieve the context node of the query
    final ContextNode<EventT> contextNode = this.retrieveContextNode(contextGroupId, true);

    // get/create the handler monitor for this handler info and update its usage counter
    this.getOrCreateHandlerMonitor(handlerInfo);
    // Counts one use per register call, not per location, so each unregister naming this handler
    // must decrement exactly once.
    this.handlerUsage.adjustOrPutValue(handlerInfo, 1, 1);

    // register the location in the context node
    locationEntriesIdx.forEachEntry(
        (location, entryIdx) -> {
          // Every location entry of the query is attached to the same context node under this
          // handler.
          contextNode.register(handlerInfo, registeredQuery, entryIdx);
          return true;
        });

    if (this.statistics.isEnabled()) {
      this.statistics.endRegistrationWithStartTime(startTime);
    }

    // Update the query monitor
    final String cQueryName = registeredQuery.getContinuousQuery().getName();
    // Keyed by query name, so registering the same query name again replaces the previous monitor.
    this.continuousQueryMonitors.put(cQueryName, contextNode.getContinuousQueryMonitor(cQueryName));
  }

  /**
   * Return the monitor associated to this handler. If it does not exist, create and register it.
   *
   * @param handlerInfo the handler info
   * @return the associated handler monitor
   */
  protected CrossedContextContinuousHandlerMonitor getOrCreateHandlerMonitor(
      final IAggregatesContinuousHandlerInfo handlerInfo) {
    // computeIfAbsent makes concurrent callers share a single monitor per handler info.
    return this.handlerMonitors.computeIfAbsent(
        handlerInfo, hi -> new CrossedContextContinuousHandlerMonitor(hi, this));
  }

  /**
   * Unregister a subscription query. If it is the last query for this stream, the stream is
   * unlistened.
   *
   * @param registeredQuery the registered query to unregister
   * @param contextGroupId the context group id
   * @param handlersRestriction the handlers restriction
   */
  protected void unregister(
      final IRegisteredGetAggregatesContinuousQuery registeredQuery,
      final int contextGroupId,
      final Set<IAggregatesContinuousHandlerInfo> handlersRestriction) {
    final long startTime = System.nanoTime();

    final ContextNode<EventT> contextNode = this.retrieveContextNode(contextGroupId, false);
    // An unknown context group is only logged; handler usage and the query monitor are still
    // cleaned up below.
    if (contextNode == null) {
      LOGGER.log(
          Level.SEVERE,
          MessageUtil.formMessage(
              "Continuous query {0} cannot unregister from stream {1} since it was never registered",
              registeredQuery.getContinuousQuery().getName(), this.stream.getType()));
    } else {
      // True means the context node holds no more registrations, so it is dropped here and from
      // its group monitor.
      if (contextNode.unregister(registeredQuery, handlersRestriction)) {
        // No information is left, remove the context node
        this.contextNodes.remove(contextGroupId);

        // and remove the context node from the context-group monitor
        this.engine
            .getContextGroupMonitor(contextGroupId)
            .unregisterContextNode(this.stream.getType());

        // remove the stream from the engine if this was its last context node
        if (this.contextNodes.isEmpty()) {
          // Mirrors the addListener in register: the last context node gone stops event delivery
          // to the engine.
          this.stream.removeListener(this.engine);
        }
      }
    }

    // Clean up handler references (monitor and usage)
    for (final IAggregatesContinuousHandlerInfo handlerInfo : handlersRestriction) {
      // Decrements once per restricted handler, matching the single increment in register; a
      // handler absent from the map is not created.
      this.handlerUsage.adjustValue(handlerInfo, -1);
      if (this.handlerUsage.get(handlerInfo) == 0) {
        // At zero usage both the counter and the monitor are dropped so the handler no longer
        // appears as registered.
        this.handlerUsage.remove(handlerInfo);
        this.handlerMonitors.remove(handlerInfo);
      }
    }
    if (this.statistics.isEnabled()) {
      this.statistics.endUnregistrationWithStartTime(startTime);
    }

    /* Unregister the query monitor. */
    this.continuousQueryMonitors.remove(registeredQuery.getContinuousQuery().getName());
  }

  /**
   * Retrieves or creates the context node for a given context group id. If the context is new, it
   * is stored into the stream context nodes.
   *
   * @param contextGroupId the context-group id
   * @param createIfAbsent whether to create the context node when it does not exist
   * @return the retrieved/created context node
   */
  private ContextNode<EventT> retrieveContextNode(
      final int contextGroupId, final boolean createIfAbsent) {
    ContextNode<EventT> contextNode = this.contextNodes.get(contextGroupId);
    // With createIfAbsent false a missing node returns null and nothing is created or registered.
    if (contextNode == null && createIfAbsent) {
      final IContextSnapshot context = this.registry.getContext(contextGroupId);

      // the monitor associated to this context group
      final ContextGroupMonitor contextGroupMonitor =
          this.engine.getContextGroupMonitor(contextGroupId);

      contextNode = this.createContextNode(context, contextGroupMonitor);
      // The group monitor is told about the node before it is stored, keyed by the stream type.
      contextGroupMonitor.registerContextNode(this.stream.getType(), contextNode);
      this.contextNodes.put(contextGroupId, contextNode);
    }
    return contextNode;
  }

  /**
   * Create a context node (using current engine).
   *
   * @param contextSnapshot the context snapshot
   * @param contextGroupMonitor the monitor of the context group
   * @return the newly created context node
   */
  protected ContextNode<EventT> createContextNode(
      final IContextSnapshot contextSnapshot, final ContextGroupMonitor contextGroupMonitor) {
    return new ContextNode<>(contextSnapshot, this, contextGroupMonitor);
  }

  /**
   * @return the registry
   */
  public ContinuousQueryRegistry getRegistry() {
    return this.registry;
  }

  /**
   * @return the query engine
   */
  public AAggregatesContinuousQueryEngine getQueryEngine() {
    return this.engine;
  }

  /* MONITORING PART */

  /**
   * @return monitoring informations for this stream node
   */
  public String report() {
    final StringBuilder sb = new StringBuilder();

    sb.append(String.format("%s: %s\n", "Stream plugin key", this.stream.getType()))
        .append("\n");

    sb.append(
            String.format(
                "%s: %s\n",
                "Events - Count since statistics enabled", this.statistics.getEventCount()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - latest (ms)", this.statistics.getLatestEventDuration()))
        .append(
            String.format(
                "%s: %d ms\n", "Events - avg (ms)", this.statistics.getAvgEventDuration()))
        .append(
            String.format(
                "%s: %d ms\n", "Events - max (ms)", this.statistics.getMaxEventDuration()))
        .append("-----------------------------------------------\n")
        .append(
            this.continuousQueryNodesGrouper.getTopK(5, ProcessingStepTiming.EVENT));

    return sb.toString();
  }

  /**
   * Dumps all statistics of this stream node.
   *
   * @param sb the string builder used to dump statistics.
   */
  public void reportLastEventStatistics(final StringBuilder sb) {
    sb.append(String.format("%s: %s\n", "Stream plugin key", this.stream.getType()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Events - latest (ms)", this.statistics.getLatestEventDuration()));

    // Handler monitors
    for (final CrossedContextContinuousHandlerMonitor handler : this.getHandlerMonitors()) {
      sb.append("-----------------------------------------------\n");
      handler.reportLastEventStatistics(sb);
    }

    // Handler monitors live in a concurrent map and need no lock; only the Trove context map is
    // read under the lock.
    this.engine.acquireReadLockSubscriptions();
    try {
      // Different context nodes (wrap-up)
      for (final ContextNode<EventT> context : this.contextNodes.valueCollection()) {
        sb.append("-----------------------------------------------\n");
        context.reportLastEventStatistics(sb);
      }
    } finally {
      this.engine.releaseReadLockSubscriptions();
    }

    // Continuous query monitors. They provide details about sub query nodes.
    for (final ContinuousQueryNodeMonitor continuousGaq : this.continuousQueryMonitors.values()) {
      sb.append("-----------------------------------------------\n")
          .append(continuousGaq.reportLastEventStatistics());
    }
  }

  /**
   * @return the continuous query monitors for this stream node.
   */
  public Map<String, ContinuousQueryNodeMonitor> getContinuousGAQMonitors() {
    return continuousQueryMonitors;
  }

  /**
   * @return number of Get Aggregates Continuous query monitors for this node.
   */
  public int getNbOfContinuousQueries() {
    return this.continuousQueryMonitors.size();
  }

  /**
   * Gets the top K continuous GAQs.
   *
   * @param topK the size of the top list.
   * @param aggregationType the aggregation type to evaluate the top GAQs.
   * @param processingStepTiming the processing step type to evaluate the top GAQs.
   * @return top K continuous GAQs for the given criterias.
   */
  public String getTopKContinuousGAQs(
      final int topK,
      final TimingAggregationType aggregationType,
      ProcessingStepTiming processingStepTiming) {
    return this.continuousQueryNodesGrouper
        .getTopK(topK, aggregationType, processingStepTiming)
        .buildOutput(2);
  }

  /**
   * @return the handler monitors of this stream node.
   */
  public Collection<CrossedContextContinuousHandlerMonitor> getHandlerMonitors() {
    return this.handlerMonitors.values();
  }

  @Override
  public String toString() {
    return new StringBuilder().append("StreamNode [stream=").append(this.stream).append("]").toString();
  }

  protected Snapshot snapshot(
      final IActivePivotVersion activePivotVersion,
      final EventT event,
      final IDictionary<AggregatesEntry> aggregatesEntries) {
    return new Snapshot(activePivotVersion, event, aggregatesEntries);
  }

  /**
   * Per-event view of this stream node holding the snapshots of every context node whose branch
   * matches the event.
   */
  public class Snapshot {
    protected final EventT event;

    protected final String eventBranch;

    protected final List<ContextNode<EventT>.Snapshot> contextSnapshots;

    protected Snapshot(
        final IActivePivotVersion activePivotVersion,
        final EventT event,
        final IDictionary<AggregatesEntry> aggregatesEntries) {
      this.event = event;

      // The event's branch, taken from the version's epoch, selects which context nodes take part.
      this.eventBranch = activePivotVersion.getEpoch().getBranch();

      this.contextSnapshots = new ArrayList<>();

      // Iterates the Trove map directly without the subscription lock, so callers are expected to
      // hold it.
      final TIntObjectIterator<ContextNode<EventT>> iterator = StreamNode.this.contextNodes.iterator();
      while (iterator.hasNext()) {
        // Advance must be called before any operation on iterator
        iterator.advance();

        final ContextNode<EventT> contextNode = iterator.value();

        // Test if the event belongs to the branch of the snapshot
        if (contextNode.getBranch() == null
            || null == this.eventBranch
            || contextNode.getBranch().equals(this.eventBranch)) {
          final ContextNode<EventT>.Snapshot nodeSnapshot =
              contextNode.snapshot(
                  (IInternalActivePivotVersion) activePivotVersion, event, aggregatesEntries);
          this.contextSnapshots.add(nodeSnapshot);
        }
      }
    }

    public List<ContextNode<EventT>.Snapshot> getContextSnapshots() {
      return contextSnapshots;
    }

    public StreamNodeStatistics getStatistics() {
      return StreamNode.this.statistics;
    }

    public String getStreamType() {
      return StreamNode.this.stream.getType();
    }

    public Collection<CrossedContextContinuousHandlerMonitor> getHandlerMonitors() {
      return StreamNode.this.getHandlerMonitors();
    }
  }
}
