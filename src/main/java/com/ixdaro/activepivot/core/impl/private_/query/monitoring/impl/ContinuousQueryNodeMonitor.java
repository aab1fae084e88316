package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;

/**
 * Continuous query monitor for {@link ContextNode continuous query node}.
 *
 */
public class ContinuousQueryNodeMonitor extends AContinuousGAQMonitor {

  /** Associated context node. */
  protected final ContextNode<?> contextNode;
  /** Stream the continuous query is registered on. */
  protected final String streamKey;
  /** {@link GetAggregatesContinuousQueryMonitor Monitor of the crossed stream query}. */
  protected final GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor;

  protected final ContinuousQueryNodeStatistics statistics;

  /**
   * Creates a {@link ContinuousQueryNodeMonitor}.
   *
   * @param query the continuous query
   * @param contextNode the context node
   * @param crossedStreamQueryMonitor the query monitor on the crossed stream
   */
  public ContinuousQueryNodeMonitor(
      final IGetAggregatesContinuousQuery query,
      final ContextNode<?> contextNode,
      final GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor) {
    super(query);
    this.contextNode = contextNode;
    this.crossedStreamQueryMonitor = crossedStreamQueryMonitor;
    // The statistics name embeds the query name and context group id, so two monitors for the same
    // query under different context nodes stay distinguishable.
    this.statistics =
        new ContinuousQueryNodeStatistics(
            "Statistics for continuous query "
                + query.getName()
                + " under the context node "
                + contextNode.getContextGroupMonitoring().getContextGroupId());
    // Statistics start enabled only when the context node's own statistics are enabled at
    // construction time; later toggles on the node are not mirrored here.
    if (this.contextNode.getStatistics().isEnabled()) {
      this.statistics.enableAll();
    }
    // A node monitor is bound to exactly one stream, the stream type of its context node; every
    // report to the crossed stream monitor is tagged with this key.
    this.streamKey = this.contextNode.getStreamType();
  }

  @Override
  public String getContextGroup() {
    // Prefixing with "Context-" gives the group a label distinct from the raw context group id
    // used in the statistics name.
    return "Context-" + this.contextNode.getContextGroupMonitoring().getContextGroupId();
  }

  @Override
  public String[] getContextValues() {
    return this.contextNode.getContextValues();
  }

  @Override
  public String getMdx() {
    // The MDX and multi-query text come from the crossed stream monitor, since this node monitor
    // holds no query text of its own.
    return this.crossedStreamQueryMonitor.getMdx();
  }

  @Override
  public String getMultiQuery() {
    return this.crossedStreamQueryMonitor.getMultiQuery();
  }

  @Override
  public ContinuousQueryNodeStatistics getStatistics() {
    return this.statistics;
  }

  /**
   * Records the registration of the continuous query on the stream and reports which stream the
   * continuous query was registered on to the query monitor on the crossed stream.
   *
   * @param statistics the statistics of the context node
   */
  public void recordRegistration(ContextNodeStatistics statistics) {
    // The duration is read from the context node statistics in nanoseconds and stored before the
    // crossed monitor is told registration finished, so the value is already set when that monitor
    // reacts.
    this.statistics.recordRegistrationTime(statistics.getLatestRegistrationDurationInNs());
    this.crossedStreamQueryMonitor.onRegistrationFinished(this.streamKey);
  }

  /**
   * Records the process to compute the impacts on the continuous query and reports the duration of
   * each process to the query monitor on the crossed stream.
   *
   * @param event the event the process has been applied on
   * @param duration the duration of the computation on the event
   */
  public void recordComputeImpactsDuration(final Object event, final long duration) {
    this.statistics.recordComputeImpactsDuration(duration);
    // Local statistics are updated first, then the same duration is forwarded with the stream key
    // so the crossed monitor can aggregate per stream.
    this.crossedStreamQueryMonitor.onComputeImpactsFinished(this.streamKey, event, duration);
  }

  /**
   * Records the process of the continuous query evaluation and reports the duration of each process
   * to the query monitor on the crossed stream.
   *
   * @param event the event the process has been applied on
   * @param duration the duration of the computation on the event
   */
  public void recordQueryEvaluationDuration(final Object event, final long duration) {
    this.statistics.recordQueryEvaluationDuration(duration);
    this.crossedStreamQueryMonitor.onQueryEvaluationFinished(this.streamKey, event, duration);
  }

  /**
   * Records the data publication process of the continuous query result update and reports the
   * duration of the process to the query monitor on the crossed stream.
   *
   * @param event the event the process has been applied on
   * @param epochId the identifier of the published epoch
   */
  public void onUpdatePublicationFinished(final Object event, final long epochId) {
    // The duration is not passed in: it is the publication time accumulated in the statistics
    // since the previous publication, and reading it also resets that accumulator.
    final long notificationDuration = this.statistics.onUpdatePublicationFinished(epochId);
    this.crossedStreamQueryMonitor.onUpdatePublicationFinished(
        this.streamKey, event, notificationDuration, epochId);
  }

  @Override
  public boolean hasRegisteredOnStream(final String stream) {
    // True only for the single stream this node is registered on; a null stream returns false.
    return this.streamKey.equals(stream);
  }

  /**
   * Returns the different statistics of this continuous query node monitor.
   *
   * @return Report of all the statistics
   */
  public String report() {
    final StringBuilder sb = new StringBuilder();
    // Values come from statistics getters that return milliseconds, so each line is suffixed "ms";
    // epoch IDs are printed with %s and show -1 until a publication has been recorded after a
    // reset.
    sb.append(String.format("%s: %s\n", "Query name", this.continuousQuery.getName()))
        .append("\n")
        .append(String.format("%s: %s\n", "Parent mdx", this.getMdx()))
        .append("-----------------------------------------------\n")
        .append("LATEST:\n")
        .append(
            String.format(
                "%s: %d ms\n",
                "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Evaluation - latest (ms)", this.statistics.getLatestQueryEvaluationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Publication - latest (ms)",
                this.statistics.getLatestQueryUpdatePublicationDuration()))
        .append(
            String.format(
                "%s: %s\n", "Epoch ID - latest", this.statistics.getLatestQueryUpdatePublicationEpochId()))
        .append(
            String.format(
                "%s: %d ms\n", "Total - latest (ms)", this.statistics.getLatestQueryTotalDuration()))
        .append("-----------------------------------------------\n")
        .append("AVG:\n")
        .append(
            String.format(
                "%s: %d ms\n",
                "Compute impacts - avg (ms)", this.statistics.getAvgComputeImpactsDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Query evaluation - avg (ms)", this.statistics.getAvgQueryEvaluationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Publication - avg (ms)", this.statistics.getAvgQueryUpdatePublicationDuration()))
        .append(
            String.format(
                "%s: %d ms\n", "Total - avg (ms)", this.statistics.getAvgQueryTotalDuration()))
        .append("-----------------------------------------------\n")
        .append("MAX:\n")
        .append(
            String.format(
                "%s: %d ms\n",
                "Compute impacts - max (ms)", this.statistics.getMaxComputeImpactsDuration()))
        .append(
            String.format(
                "%s: %d ms\n", "Evaluation - max (ms)", this.statistics.getMaxQueryEvaluationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Publication - max (ms)",
                this.statistics.getMaxQueryUpdatePublicationDuration()))
        .append(
            String.format(
                "%s: %s\n", "Epoch ID - max", this.statistics.getMaxQueryUpdatePublicationEpochId()))
        .append(
            String.format(
                "%s: %d ms\n", "Total - max (ms)", this.statistics.getMaxQueryTotalDuration()));
    return sb.toString();
  }

  /**
   * Returns the different statistics of this continuous query node monitor for the last processed
   * event.
   *
   * @return Report of all the statistics for the last event
   */
  public String reportLastEventStatistics() {
    final StringBuilder sb = new StringBuilder();
    // Same as the LATEST section of report(), without separators or AVG and MAX sections.
    sb.append(String.format("%s: %s\n", "Query name", this.continuousQuery.getName()))
        .append(String.format("%s: %s\n", "Parent mdx", this.getMdx()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Evaluation - latest (ms)", this.statistics.getLatestQueryEvaluationDuration()))
        .append(
            String.format(
                "%s: %d ms\n",
                "Publication - latest (ms)",
                this.statistics.getLatestQueryUpdatePublicationDuration()))
        .append(
            String.format(
                "%s: %s\n",
                "Epoch ID - latest", this.statistics.getLatestQueryUpdatePublicationEpochId()))
        .append(
            String.format(
                "%s: %d ms\n", "Total - latest (ms)", this.statistics.getLatestQueryTotalDuration()));
    return sb.toString();
  }
}
