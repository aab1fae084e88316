package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Monitor of a context group. This is a {@link IMonitoredComponent} which tracks the registrations, unregistrations and
 * event processing durations.<br>
 * It aggregates these durations for all the queries part of this group.<br>
 * When the {@link IGetAggregatesContinuousQuery CGAQs} part of this group are individually monitored, these monitors
 * should be registered with {@link #registerContinuousGAQ(IGetAggregatesContinuousQuery)}.
 */
public class ContextGroupMonitor implements IMonitoredComponent {

  /** The engine linked to this context group */
  protected final AAggregatesContinuousQueryEngine engine;

  /** Snapshot of the contexts used in this group */
  protected final IContextSnapshot contextSnapshot;

  /** The branch used in this group */
  protected final String branch;

  /** The id of this group */
  protected final int contextGroupId;

  /** Map from stream name to the number of queries registered in this group */
  protected final TObjectIntHashMap<String> streamNbRegisteredQueries = new TObjectIntHashMap<>();

  /** {@link ContextGroupStatistics} tracking the event processing for this group */
  protected final ContextGroupStatistics statistics;

  /**
   * {@link GetAggregatesContinuousQueryMonitorsGrouper} where individually monitored {@link IGetAggregatesContinuousQuery
   * implementations} are registered
   */
  protected final GetAggregatesContinuousQueryMonitorsGrouper continuousQueryMonitorsGrouper;

  /**
   * Direct access of the individually monitored {@link IGetAggregatesContinuousQuery} part of this group.
   * This map reference the same monitors as {@link #continuousQueryMonitorsGrouper}
   */
  protected final Map<String, GetAggregatesContinuousQueryMonitor> continuousQueryMonitors = new HashMap<>();

  /** List of all the {@link IOperationInfo} that can be invoked on this component */
  protected static final List<IOperationInfo> availableOperations;

  static {
    // The single "report" operation matches report() below, which returns a String.
    final List<IOperationInfo> _availableOperations = new ArrayList<>();
    _availableOperations.add(
        new SimpleCallOperationInfo("report",
            "Report all statistics of the context group",
            String.class
        )
    );
    // One unmodifiable list is shared by every instance.
    availableOperations = Collections.unmodifiableList(_availableOperations);
  }

  /**
   * Create a {@link ContextGroupMonitor}.
   *
   * @param engine          The engine linked to this context group
   * @param contextGroupId  The id of this group
   * @param contextSnapshot Snapshot of the contexts used in this group
   */
  public ContextGroupMonitor(
      final AAggregatesContinuousQueryEngine engine,
      final int contextGroupId,
      final IContextSnapshot contextSnapshot) {
    this.contextGroupId = contextGroupId;
    this.contextSnapshot = contextSnapshot;
    this.branch = IBranch.getFromContext(contextSnapshot).getName();
    this.statistics = new ContextGroupStatistics("Monitor for the context group " + contextGroupId);
    this.continuousQueryMonitorsGrouper = new GetAggregatesContinuousQueryMonitorsGrouper(this);
    this.engine = engine;

    // Statistics are switched on here only if the engine's statistics are enabled when this
    // monitor is built; toggling the engine later does not reach this constructor.
    if (this.engine.getStatistics().isEnabled()) {
      this.statistics.enableAll();
    }
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    // Each name matches a public getter of this class: getStreams, getContextValues, getBranch,
    // getNbOfContinuousQueries.
    return Arrays.asList(
        new Property("Streams"),
        new Property("Context Values", "ContextValues"),
        new Property("Branch", "Branch"),
        new Property("Nb of Continuous Queries", "NbOfContinuousQueries")
    );
  }

  /**
   * @return {@link String} representation of the contexts used by this group
   */
  public String[] getContextValues() {
    return ContextUtils.contextValuesToStrings(this.contextSnapshot.getContextValues());
  }

  /**
   * @return the branch used in this group
   */
  public String getBranch() {
    return this.branch;
  }

  /**
   * @return the streams that have queries registered in this group
   */
  public String[] getStreams() {
    // Streams come from the registered context nodes, not from streamNbRegisteredQueries, so this
    // can differ from getRegisteredStreams.
    final Set<String> streams = this.statistics.getStreams();
    return streams.toArray(new String[0]);
  }

  /**
   * @return number of {@link IGetAggregatesContinuousQuery CGAQ}
   */
  public int getNbOfContinuousQueries() {
    // Counts only queries added through registerContinuousGAQ, not the per-stream registration
    // counts.
    return continuousQueryMonitors.size();
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return availableOperations;
  }

  @Override
  public ContextGroupStatistics getStatistics() {
    return this.statistics;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
    // A new map is built on each call, with one fixed child holding the per-query monitors.
    children.put("By GAQ", continuousQueryMonitorsGrouper);
    return children;
  }

  /**
   * Should be called when the registration of a query of this group is finished
   *
   * @param streamKey the query stream
   */
  public void onRegistrationFinished(final String streamKey) {
    // When enabled, the statistics read the ContextNodeStatistics registered for streamKey, so
    // registerContextNode must have run for this stream first.
    if (statistics.isEnabled()) {
      this.statistics.onRegistrationFinished(streamKey);
    }
    // Inserts 1 for a new stream, otherwise adds 1. Two registrations on one stream give 2; this
    // runs whether or not statistics are enabled, so getRegisteredStreams stays accurate.
    this.streamNbRegisteredQueries.adjustOrPutValue(streamKey, 1, 1);
  }

  /**
   * Should be called when the unregistration of a query of this group is finished
   *
   * @param streamKey the query streamKey
   */
  public void onUnregistrationFinished(final String streamKey) {
    if (statistics.isEnabled()) {
      this.statistics.onUnregistrationFinished(streamKey);
    }
    // Two registrations on "s" then two unregistrations go 2 -> 1 -> 0. At 0 the key is removed,
    // so getRegisteredStreams only lists streams with at least one query.
    this.streamNbRegisteredQueries.adjustValue(streamKey, -1);
    if (this.streamNbRegisteredQueries.get(streamKey) == 0) {
      // No other query registered for this group - cleanup the list
      this.streamNbRegisteredQueries.remove(streamKey);
    }
  }

  /**
   * Should be called when a processing on an event is finished by one of the query part of this group
   *
   * @param streamKey the query stream
   */
  public void onEventProcessed(String streamKey) {
    if (statistics.isEnabled()) {
      this.statistics.onEventFinished(streamKey);
    }
  }

  /**
   * Register a {@link IGetAggregatesContinuousQuery} in this group
   *
   * @param query {@link IGetAggregatesContinuousQuery} registered, part of this group
   */
  public void registerContinuousGAQ(final IGetAggregatesContinuousQuery query) {
    final GetAggregatesContinuousQueryMonitor cGaqMonitor = new GetAggregatesContinuousQueryMonitor(query, this);
    // Keyed by query name: registering a second query with the same name replaces the earlier
    // monitor.
    this.continuousQueryMonitors.put(query.getName(), cGaqMonitor);
  }

  /**
   * Remove a {@link IGetAggregatesContinuousQuery} from this group
   *
   * @param queryName the name of the {@link IGetAggregatesContinuousQuery} to unregister
   */
  public void unregisterContinuousGAQ(final String queryName) {
    this.continuousQueryMonitors.remove(queryName);
  }

  /**
   * @return all the {@link IGetAggregatesContinuousQuery} registered
   */
  public Map<String, GetAggregatesContinuousQueryMonitor> getContinuousGAQMonitors() {
    // Returns the live map; changes made by the caller affect this monitor.
    return this.continuousQueryMonitors;
  }

  /**
   * @param queryName name of the {@link IGetAggregatesContinuousQuery} to return
   *
   * @return the {@link GetAggregatesContinuousQueryMonitor} linked to the {@link IGetAggregatesContinuousQuery}
   */
  public GetAggregatesContinuousQueryMonitor getContinuousGAQMonitor(final String queryName) {
    // Returns null when no query of that name is registered.
    return this.continuousQueryMonitors.get(queryName);
  }

  public int getContextGroupId() {
    return this.contextGroupId;
  }

  /**
   * Register the {@link ContextNode} running the query
   *
   * @param streamKey   the query stream key
   * @param contextNode The {@link ContextNode} running the query
   */
  public void registerContextNode(final String streamKey, final ContextNode<?> contextNode) {
    statistics.registerContextNode(streamKey, contextNode);
  }

  /**
   * Unregister a {@link ContextNode} for the given stream
   *
   * @param streamKey the query stream key
   */
  public void unregisterContextNode(final String streamKey) {
    statistics.unregisterContextNode(streamKey);
  }

  /**
   * @return the set of streams having at least one query treated by this context group
   */
  public Set<String> getRegisteredStreams() {
    // Key view of the counter map; it tracks later registrations and unregistrations.
    return this.streamNbRegisteredQueries.keySet();
  }

  /**
   * @return String representation of this group (see {@link ContextGroupStatistics} for details)
   */
  public String report() {
    final StringBuilder sb = new StringBuilder();

    sb.append("Context-")
        .append(this.contextGroupId)
        .append("\n")
        .append(String.format("%s: %s\n", "Context values", this.contextValuesAsString()))
        .append(String.format("%s: %s\n", ContextGroupStatistics.LATEST_EVENT, this.statistics.getLatestEventDuration()))
        .append(String.format("%s: %s\n", ContextGroupStatistics.MAX_EVENT, this.statistics.getMaxEventDuration()))
        .append(String.format("%s: %s\n", ContextGroupStatistics.MAX_AVG_EVENT, this.statistics.getMaxAvgEventDuration()))
        .append("-----------------------------------------------\n")
        .append(this.continuousQueryMonitorsGrouper.getTopK(5, ProcessingStepTiming.EVENT));

    return sb.toString();
  }

  /**
   * @return String representation of the contexts used by this group
   *
   * @see #getContextValues()
   */
  protected String contextValuesAsString() {
    // Starting with a newline puts the values under the "Context values:" label. Values "a" and
    // "b" give "\n\ta\n\tb\n".
    final StringBuilder sb = new StringBuilder("\n");
    final String indentation = "\t";
    final String[] cv = getContextValues();
    for (String context : cv) {
      sb.append(indentation).append(context).append("\n");
    }
    return sb.toString();
  }

  /**
   * @param topK                  the number of result desired
   * @param aggregationType       the aggregation research
   * @param processingStepTimings the process where the timing is retrieved
   *
   * @return String representation of the top K {@link IGetAggregatesContinuousQuery} in this group
   */
  public String getTopKGAQ(
      final int topK,
      final TimingAggregationType aggregationType,
      final ProcessingStepTiming processingStepTimings) {
    return this.continuousQueryMonitorsGrouper.getTopK(
            topK,
            aggregationType,
            processingStepTimings)
        .buildOutput(1);
  }

  /**
   * Update the given list with the info of the {@link IGetAggregatesContinuousQuery} of this group
   *
   * @param list list to update with continuous queries informations
   *
   * @see GetAggregatesContinuousQueryMonitorsGrouper#getQueriesInfo(List)
   */
  public void getUnderlyingContinuousQueriesInfo(List<String> list) {
    continuousQueryMonitorsGrouper.getQueriesInfo(list);
  }
}
