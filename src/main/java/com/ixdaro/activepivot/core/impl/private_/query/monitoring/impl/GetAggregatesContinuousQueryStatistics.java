package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A set of statistics to compute information about all the active GetAggregates continuous queries
 * across the registered streams.
 */
public class GetAggregatesContinuousQueryStatistics
    extends ACrossedStreamContinuousQueryStatistics {

  /**
   * These strings are both the exposed statistic names and the keys that getType and getValue
   * match. Changing the text renames the statistic wherever it is shown. The lookups use
   * equalsIgnoreCase, so two names that differ only by case would collide.
   */
  public static final String MAX_AVG_COMPUTE_IMPACTS_DURATION = "Compute impacts - max avg (ms)";

  public static final String MAX_AVG_COMPUTE_IMPACTS_STREAM = "Compute impacts - max avg (with stream)";

  // --------------------------------- EVALUATION DURATION --------------------------------- //
  public static final String MAX_AVG_QUERY_EVALUATION_DURATION = "Evaluation - max avg (ms)";

  public static final String MAX_AVG_QUERY_EVALUATION_STREAM = "Evaluation - max avg (with stream)";

  // -------------------------------- NOTIFICATION DURATION -------------------------------- //
  public static final String MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - max avg (ms)";

  public static final String MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM = "Publication - max avg (with stream)";

  // ------------------------------------ TOTAL DURATION ----------------------------------- //
  public static final String MAX_AVG_QUERY_TOTAL_DURATION = "Total - max avg (ms)";

  public static final String MAX_AVG_QUERY_TOTAL_STREAM = "Total - max avg (with stream)";

  /**
   * Each stream name maps to one node statistics object. A ConcurrentHashMap is used because
   * registration, unregistration and the finish callbacks can run concurrently with reads of the
   * statistics.
   */
  private final Map<String, ContinuousQueryNodeStatistics> streamContinuousQueryStatistics = new ConcurrentHashMap<>();

  // ------------- Cross stream statistics -------------
  // ----- TIMING STATISTICS -----
  // ------------------------------- COMPUTE IMPACTS DURATION ------------------------------- //
  protected final AtomicReference<TimingWithIdentifier> latestComputeImpactsDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxComputeImpactsDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxAvgComputeImpactsDurationStream;

  // --------------------------------- EVALUATION DURATION --------------------------------- //
  protected final AtomicReference<TimingWithIdentifier> latestQueryEvaluationDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxQueryEvaluationDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxAvgQueryEvaluationDurationStream;

  // -------------------------------- NOTIFICATION DURATION -------------------------------- //
  protected final AtomicReference<TimingWithIdentifier> latestQueryUpdatePublicationDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxQueryUpdatePublicationDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxAvgQueryUpdatePublicationDurationStream;

  // ------------------------------------ TOTAL DURATION ----------------------------------- //
  protected final AtomicReference<TimingWithIdentifier> latestQueryTotalDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxQueryTotalDurationStream;

  protected final AtomicReference<TimingWithIdentifier> maxAvgQueryTotalDurationStream;

  /**
   * Epoch ids start at -1 and return to -1 on reset, meaning no publication has been recorded yet.
   */
  protected final AtomicLong latestQueryUpdatePublicationEpochId;

  protected final AtomicLong maxQueryUpdatePublicationEpochId;

  /**
   * Default constructor.
   * <p>
   * Name is "Statistics for crossed-stream continuous GetAggregates query".
   */
  public GetAggregatesContinuousQueryStatistics() {
    // Statistics built with this constructor all share the same display name.
    this("Statistics for crossed-stream continuous GetAggregates query");
  }

  /**
   * Constructor.
   *
   * @param name name for the set of statistics
   */
  public GetAggregatesContinuousQueryStatistics(String name) {
    // Every reference starts at DEFAULT_VALUE rather than null, so getters and getValue can
    // dereference .timing and .id before any stream has reported.
    super(name);

    // ----- TIMING STATISTICS -----
    this.latestComputeImpactsDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);
    this.maxComputeImpactsDurationStream = new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgComputeImpactsDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);

    this.latestQueryEvaluationDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);
    this.maxQueryEvaluationDurationStream = new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgQueryEvaluationDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);

    this.latestQueryUpdatePublicationDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);
    this.maxQueryUpdatePublicationDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgQueryUpdatePublicationDurationStream = new AtomicReference<>(
        TimingWithIdentifier.DEFAULT_VALUE);

    this.latestQueryTotalDurationStream = new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxQueryTotalDurationStream = new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgQueryTotalDurationStream = new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);

    this.latestQueryUpdatePublicationEpochId = new AtomicLong(-1L);
    this.maxQueryUpdatePublicationEpochId = new AtomicLong(-1L);

    // ----- TIMING STATISTICS -----
    registerStandaloneStatistic(MAX_AVG_COMPUTE_IMPACTS_DURATION);
    // Only the max-average values are registered here as standalone statistics. The latest and max
    // values are reached through the typed getters instead.
    registerStandaloneStatistic(MAX_AVG_COMPUTE_IMPACTS_STREAM);
    registerStandaloneStatistic(MAX_AVG_QUERY_EVALUATION_DURATION);
    registerStandaloneStatistic(MAX_AVG_QUERY_EVALUATION_STREAM);
    registerStandaloneStatistic(MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION);
    registerStandaloneStatistic(MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM);
    registerStandaloneStatistic(MAX_AVG_QUERY_TOTAL_DURATION);
    registerStandaloneStatistic(MAX_AVG_QUERY_TOTAL_STREAM);

  }

  /**
   * Only the cross-stream aggregates are cleared. The per-stream map and its registrations survive
   * a reset. super.reset() runs last, after this class's own state is cleared.
   */
  @Override
  protected void reset() {
    // ----- TIMING STATISTICS -----
    this.latestComputeImpactsDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.latestQueryEvaluationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.latestQueryUpdatePublicationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.latestQueryTotalDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);

    this.maxComputeImpactsDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxQueryEvaluationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxQueryUpdatePublicationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxQueryTotalDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);

    this.maxAvgComputeImpactsDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgQueryEvaluationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgQueryUpdatePublicationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgQueryTotalDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);

    this.latestQueryUpdatePublicationEpochId.set(-1L);
    this.maxQueryUpdatePublicationEpochId.set(-1L);

    super.reset();
  }

  /**
   * Duration names report a Long. Stream names report an Object[] pair. Anything else falls
   * through to the parent.
   */
  @Override
  protected Class<?> getType(String statisticName) {
    if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_DURATION)) {
      return Long.class;
    }
    if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_DURATION)) {
      return Long.class;
    }
    if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
      return Long.class;
    }
    if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_DURATION)) {
      return Long.class;
    }

    if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_STREAM)) {
      return Object[].class;
    }
    if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_STREAM)) {
      return Object[].class;
    }
    if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM)) {
      return Object[].class;
    }
    if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_STREAM)) {
      return Object[].class;
    }
    return super.getType(statisticName);
  }

  /**
   * A "STREAM" statistic returns {stream name, timing}, in that order, from a single get() of the
   * reference. This keeps the name and the timing from coming from two different updates.
   */
  @Override
  protected Object getValue(final String statisticName) throws Exception {
    // ----- TIMING STATISTICS -----
    if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_DURATION)) {
      return this.maxAvgComputeImpactsDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_STREAM)) {
      final TimingWithIdentifier value = this.maxAvgComputeImpactsDurationStream.get();
      return new Object[] { value.id, value.timing };
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_DURATION)) {
      return this.maxAvgQueryEvaluationDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_STREAM)) {
      final TimingWithIdentifier value = this.maxAvgQueryEvaluationDurationStream.get();
      return new Object[] { value.id, value.timing };
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
      return this.maxAvgQueryUpdatePublicationDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM)) {
      final TimingWithIdentifier value = this.maxAvgQueryUpdatePublicationDurationStream.get();
      return new Object[] { value.id, value.timing };
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_DURATION)) {
      return this.maxAvgQueryTotalDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_STREAM)) {
      final TimingWithIdentifier value = this.maxAvgQueryTotalDurationStream.get();
      return new Object[] { value.id, value.timing };
    }
    return super.getValue(statisticName);
  }

  /**
   * Records the registration of a continuous query for a stream.
   *
   * @param streamKey                       name of the stream
   * @param continuousQueryNodeStatistics
   *            Stat of the continuous query on the stream
   */
  public void registerContinuousQueryNode(final String streamKey,
      final ContinuousQueryNodeStatistics continuousQueryNodeStatistics) {
    // putIfAbsent keeps the first registration for a stream. A second registration under the same
    // key is ignored and does not replace the existing statistics object.
    this.streamContinuousQueryStatistics.putIfAbsent(streamKey, continuousQueryNodeStatistics);
  }

  /**
   * Records the unregistering of a continuous query for a stream.
   *
   * @param streamKey name of the stream
   */
  public void unregisterContinuousQueryNode(final String streamKey) {
    // Removing an unknown stream does nothing. Later finish callbacks for a removed stream are
    // also skipped, because their lookup returns null.
    this.streamContinuousQueryStatistics.remove(streamKey);
  }

  /**
   * Gets the names of all the streams in this statistic.
   *
   * @return a set containing all streams
   */
  @Override
  public Set<String> getStreams() {
    // This is a live view of the map's keys, not a copy. It reflects later registrations, and
    // removing a key through it also removes the stream's statistics.
    return this.streamContinuousQueryStatistics.keySet();
  }

  /**
   * Records the registration duration of the continuous query on the given stream.
   *
   * @param streamKey name of the stream
   */
  public void onRegistrationFinished(final String streamKey) {
    // Precondition: the stream must already be registered. Unlike the other callbacks, this one
    // has no null check on the lookup.
    this.registrationTimingStatistics
        .recordDuration(this.streamContinuousQueryStatistics.get(streamKey).getRegistrationDurationInNs());
  }

  /**
   * Updates the crossed-stream compute impacts statistics with the latest ones of the given stream.
   *
   * @param streamKey name of the stream
   */
  public void onComputeImpactsFinished(final String streamKey) {
    // Callbacks for streams that are not registered are ignored silently, so a late or stray
    // notification leaves the aggregates untouched.
    final ContinuousQueryNodeStatistics cQueryNodeStat = this.streamContinuousQueryStatistics
        .get(streamKey);
    if (cQueryNodeStat != null) {
      ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
          new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestComputeImpactsDuration()),
          new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgComputeImpactsDuration()),
          this.latestComputeImpactsDurationStream,
          this.maxComputeImpactsDurationStream,
          this.maxAvgComputeImpactsDurationStream);
    }
  }

  /**
   * Updates the crossed-stream evaluation statistics with the latest ones of the given stream.
   *
   * @param streamKey name of the stream
   */
  public void onQueryEvaluationFinished(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStat = this.streamContinuousQueryStatistics
        .get(streamKey);
    if (cQueryNodeStat != null) {
      ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
          new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestQueryEvaluationDuration()),
          new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgQueryEvaluationDuration()),
          this.latestQueryEvaluationDurationStream,
          this.maxQueryEvaluationDurationStream,
          this.maxAvgQueryEvaluationDurationStream);
    }
  }

  /**
   * Updates the crossed-stream publication and total statistics with the latest ones of the given
   * stream.
   *
   * @param streamKey name of the stream
   * @param epochId   identifier of the epoch when the update occurred.
   */
  public void onUpdatePublicationFinished(final String streamKey,
      final long epochId) {
    final ContinuousQueryNodeStatistics cQueryNodeStat = this.streamContinuousQueryStatistics
        .get(streamKey);
    // The epoch id update must run before the publication aggregates are updated below. It
    // compares the new duration with the current stored max, and that max has to still be the
    // previous value for the comparison to mean "a new record". Publication and total timings are
    // refreshed together on each publication.
    if (cQueryNodeStat != null) {
      // update the associated epoch id
      updateQueryUpdatePublicationEpochId(epochId,
          cQueryNodeStat.getLatestQueryUpdatePublicationDuration());

      ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
          new TimingWithIdentifier(streamKey,
              cQueryNodeStat.getLatestQueryUpdatePublicationDuration()),
          new TimingWithIdentifier(streamKey,
              cQueryNodeStat.getAvgQueryUpdatePublicationDuration()),
          this.latestQueryUpdatePublicationDurationStream,
          this.maxQueryUpdatePublicationDurationStream,
          this.maxAvgQueryUpdatePublicationDurationStream);

      ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
          new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestQueryTotalDuration()),
          new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgQueryTotalDuration()),
          this.latestQueryTotalDurationStream,
          this.maxQueryTotalDurationStream,
          this.maxAvgQueryTotalDurationStream);
    }
  }

  /**
   * Update the epoch ids.
   *
   * @param epochId             epoch id
   * @param publicationDuration publication duration
   */
  protected void updateQueryUpdatePublicationEpochId(final long epochId,
      final long publicationDuration) {
    // The latest epoch id always follows the most recent publication on any registered stream.
    this.latestQueryUpdatePublicationEpochId.set(epochId);

    // If the max timing is broken, update the max epoch id
    if (publicationDuration > this.getMaxQueryUpdatePublicationDuration().getTiming()) {
      this.maxQueryUpdatePublicationEpochId.set(epochId);
    }
  }

  // -------------------------------------- STATISTICS -------------------------------------- //

  @Override
  public long getRegistrationDuration() {
    // This returns the total from the shared registration timing recorder, summed over all
    // streams, not the value for any single stream.
    return this.registrationTimingStatistics.getTotalDuration();
  }

  /**
   * Gets the duration of the latest impact computation.
   *
   * @return the duration of the latest impact computation with the associated stream
   */
  @Override
  public TimingWithIdentifier getLatestComputeImpactsDuration() {
    // Until a stream reports, this returns DEFAULT_VALUE, and after a reset it returns
    // DEFAULT_VALUE again.
    return this.latestComputeImpactsDurationStream.get();
  }

  /**
   * Gets the duration of the latest impact computation for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the latest impact computation for a given stream
   */
  @Override
  public long getLatestComputeImpactsDuration(final String streamKey) {
    // A stream that is not registered yields -1, so callers can tell "unknown stream" apart from a
    // measured duration. The other per-stream getters follow the same rule.
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestComputeImpactsDuration();
  }

  /**
   * Gets the duration of the longest impact computation.
   *
   * @return the timing of the longest impact computation with the associated stream
   */
  @Override
  public TimingWithIdentifier getMaxComputeImpactsDuration() {
    return this.maxComputeImpactsDurationStream.get();
  }

  /**
   * Gets the highest average duration of an impact computation among all streams
   *
   * @return the timing of the highest average impact computation with the associated stream
   */
  public TimingWithIdentifier getMaxAvgComputeImpactsDuration() {
    // This value can name a different stream than the max single duration: one stream may have the
    // slowest single run while another has the slowest average.
    return this.maxAvgComputeImpactsDurationStream.get();
  }

  /**
   * Gets the duration of the last evaluation of a Continuous Query.
   *
   * @return the duration of the last evaluation
   */
  @Override
  public TimingWithIdentifier getLatestQueryEvaluationDuration() {
    return this.latestQueryEvaluationDurationStream.get();
  }

  /**
   * Gets the duration of the last evaluation of a Continuous Query for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the last evaluation for a given stream
   */
  @Override
  public long getLatestQueryEvaluationDuration(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryEvaluationDuration();
  }

  /**
   * Gets the duration of the longest evaluation of a Continuous Query
   *
   * @return the timing of the longest evaluation with the associated stream
   */
  @Override
  public TimingWithIdentifier getMaxQueryEvaluationDuration() {
    return this.maxQueryEvaluationDurationStream.get();
  }

  /**
   * Gets the highest average duration of an evaluation of a Continuous Query among all streams
   *
   * @return the timing of the longest evaluation with the associated stream
   */
  public TimingWithIdentifier getMaxAvgQueryEvaluationDuration() {
    return this.maxAvgQueryEvaluationDurationStream.get();
  }

  // -------------------------------- NOTIFICATION DURATION -------------------------------- //
  /**
   * Gets the duration of the last update publication.
   *
   * @return the duration of the last update publication
   */
  @Override
  public TimingWithIdentifier getLatestQueryUpdatePublicationDuration() {
    // Publication is also called notification. The per-stream getters below use the "Notification"
    // name but read the same publication figures.
    return this.latestQueryUpdatePublicationDurationStream.get();
  }

  /**
   * Gets the duration of the longest update publication
   *
   * @return the timing of the longest update publication
   */
  @Override
  public TimingWithIdentifier getMaxQueryUpdatePublicationDuration() {
    return this.maxQueryUpdatePublicationDurationStream.get();
  }

  /**
   * Gets the highest average duration of an update publication among all streams
   *
   * @return the timing of the longest update publication with the associated stream
   */
  public TimingWithIdentifier getMaxAvgQueryUpdatePublicationDuration() {
    return this.maxAvgQueryUpdatePublicationDurationStream.get();
  }

  // ------------------------------------ TOTAL DURATION ----------------------------------- //
  /**
   * Gets the duration of the last Continuous Query (evaluation + publication).
   *
   * @return the duration of the last Continuous Query
   */
  @Override
  public TimingWithIdentifier getLatestQueryTotalDuration() {
    // The total is reported by the node statistics themselves. It is not recomputed here from
    // evaluation and publication.
    return this.latestQueryTotalDurationStream.get();
  }

  /**
   * Gets the duration of the last Continuous Query for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the last Continuous Query for a given stream
   */
  @Override
  public long getLatestQueryTotalDuration(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryTotalDuration();
  }

  /**
   * Gets the duration of the longest Continuous Query
   *
   * @return the timing of the longest Continuous Query with the associated stream
   */
  @Override
  public TimingWithIdentifier getMaxQueryTotalDuration() {
    return this.maxQueryTotalDurationStream.get();
  }

  /**
   * Gets the highest average duration of a Continuous Query among all streams
   *
   * @return the timing of the longest query with the associated stream
   */
  public TimingWithIdentifier getMaxAvgQueryTotalDuration() {
    return this.maxAvgQueryTotalDurationStream.get();
  }

  // ----------------------------------------- EPOCH ID -----------------------------------------

  @Override
  public long getLatestQueryUpdatePublicationEpochId() {
    // This returns -1 until the first publication and again after each reset.
    return this.latestQueryUpdatePublicationEpochId.get();
  }

  @Override
  public long getMaxQueryUpdatePublicationEpochId() {
    // This holds the epoch of the publication that last set a new max publication duration, by
    // strict comparison. It returns -1 if none has occurred since creation or reset.
    return this.maxQueryUpdatePublicationEpochId.get();
  }

  // ---------------------------- STATISTICS PER STREAM ----------------------------

  /**
   * Gets the average duration of an impact computation for a given stream.
   *
   * @param streamKey name of the stream
   * @return the average impact computation duration for a given stream
   */
  @Override
  public long getAvgComputeImpactsDuration(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgComputeImpactsDuration();
  }

  /**
   * Gets the duration of the last Continuous Query evaluation in average for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the last Continuous Query evaluation on average for a given stream
   */
  @Override
  public long getAvgQueryEvaluationDuration(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgQueryEvaluationDuration();
  }

  /**
   * Gets the duration of the last update publication for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the last update publication for a given stream
   */
  @Override
  public long getLatestQueryUpdateNotificationDuration(final String streamKey) {
    // This reads the publication duration despite the "Notification" method name. An unregistered
    // stream returns -1.
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryUpdatePublicationDuration();
  }

  /**
   * Gets the duration of the last update publication in average for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the last update publication in average for a given stream
   */
  @Override
  public long getAvgQueryUpdateNotificationDuration(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgQueryUpdatePublicationDuration();
  }

  /**
   * Gets the duration of the last Continuous Query in average for a given stream.
   *
   * @param streamKey name of the stream
   * @return the duration of the last Continuous Query in average for a given stream
   */
  @Override
  public long getAvgQueryTotalDuration(final String streamKey) {
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgQueryTotalDuration();
  }

  /**
   * Gets the epoch id of the last update publication for a given stream.
   *
   * @param streamKey name of the stream
   * @return the epoch id of the last update publication for a given stream
   */
  @Override
  public long getLatestQueryUpdateNotificationEpochId(final String streamKey) {
    // This is the epoch id held by the stream's own node statistics, which is separate from the
    // cross-stream epoch ids kept in this class.
    final ContinuousQueryNodeStatistics cQueryNodeStatistics = this.streamContinuousQueryStatistics.get(streamKey);
    return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryUpdatePublicationEpochId();
  }
}
