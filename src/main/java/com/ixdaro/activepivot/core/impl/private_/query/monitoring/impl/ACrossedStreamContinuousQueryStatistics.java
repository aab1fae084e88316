package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;

import java.util.Set;

/**
 * Statistics for a crossed-stream continuous query.
 */
public abstract class ACrossedStreamContinuousQueryStatistics extends AContinuousQueryStatistics {

  /**
   * Each "(with stream)" name reports a pair of stream identifier and timing, so getType maps it
   * to Object[]; its plain "(ms)" counterpart reports the timing alone.
   */
  static final String LATEST_COMPUTE_IMPACTS_STREAM = "Compute impacts - latest (with stream)";

  static final String MAX_COMPUTE_IMPACTS_STREAM = "Compute impacts - max (with stream)";

  static final String LATEST_QUERY_EVALUATION_STREAM = "Evaluation - latest (with stream)";

  static final String MAX_QUERY_EVALUATION_STREAM = "Evaluation - max (with stream)";

  static final String LATEST_QUERY_UPDATE_PUBLICATION_STREAM = "Publication - latest (with stream)";

  static final String MAX_QUERY_UPDATE_PUBLICATION_STREAM = "Publication - max (with stream)";

  static final String LATEST_QUERY_TOTAL_STREAM = "Total - latest (with stream)";

  static final String MAX_QUERY_TOTAL_STREAM = "Total - max (with stream)";

  /** Statistics for query registration timings */
  protected final EventStatistics registrationTimingStatistics =
      new EventStatistics("registration timing");

  /**
   * Falls back to a generic display name; subclasses that need a specific one call the
   * single-argument constructor.
   */
  protected ACrossedStreamContinuousQueryStatistics() {
    this("Generic statistics for crossed-stream continuous query");
  }

  /**
   * Only the registration timing and the eight stream-qualified names are registered here; the
   * plain "(ms)" names answered in getValue are not registered in this constructor.
   */
  protected ACrossedStreamContinuousQueryStatistics(final String name) {
    super(name);
    registerStandaloneStatistic("Registration - latest (ms)");
    registerStandaloneStatistic(LATEST_COMPUTE_IMPACTS_STREAM);
    registerStandaloneStatistic(MAX_COMPUTE_IMPACTS_STREAM);
    registerStandaloneStatistic(LATEST_QUERY_EVALUATION_STREAM);
    registerStandaloneStatistic(MAX_QUERY_EVALUATION_STREAM);
    registerStandaloneStatistic(LATEST_QUERY_UPDATE_PUBLICATION_STREAM);
    registerStandaloneStatistic(MAX_QUERY_UPDATE_PUBLICATION_STREAM);
    registerStandaloneStatistic(LATEST_QUERY_TOTAL_STREAM);
    registerStandaloneStatistic(MAX_QUERY_TOTAL_STREAM);
  }

  /** Enables the standalone statistics, if any. */
  @Override
  protected void enableStandaloneStatistics() {
    // The local registration timings are enabled before the parent's standalone statistics, and
    // disabled in the same order below.
    this.registrationTimingStatistics.enableAll();
    super.enableStandaloneStatistics();
  }

  /** Resets the standalone statistics, if any. */
  @Override
  protected void reset() {
    // Only the registration timings are reset; this override does not call the parent's reset.
    this.registrationTimingStatistics.reset();
  }

  /** Disables the standalone statistics, if any. */
  @Override
  protected void disableStandaloneStatistics() {
    this.registrationTimingStatistics.disableAll();
    super.disableStandaloneStatistics();
  }

  @Override
  protected Class<?> getType(String statisticName) {
    // Matching ignores case, so a caller may pass a name in any letter case; every
    // stream-qualified name resolves to Object[].
    if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(LATEST_QUERY_EVALUATION_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(MAX_QUERY_EVALUATION_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(LATEST_QUERY_TOTAL_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(MAX_QUERY_TOTAL_STREAM)) {
      return Object[].class;
    }

    // Any name not handled here, including the plain "(ms)" variants, takes the parent's type.
    return super.getType(statisticName);
  }

  @Override
  protected Object getValue(String statisticName) throws Exception {
    // The literal names must match the registered statistic names exactly, apart from case, or the
    // lookup falls through to the parent.
    if (statisticName.equalsIgnoreCase("Registration - latest (ms)")) {
      return getRegistrationDuration();
    } else if (statisticName.equalsIgnoreCase("Compute impacts - latest (ms)")) {
      return getLatestComputeImpactsDuration().timing;
    } else if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_STREAM)) {
      final TimingWithIdentifier value = getLatestComputeImpactsDuration();
      // Array order is identifier first, timing second; readers of the Object[] type rely on this
      // order.
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Compute impacts - max (ms)")) {
      return getMaxComputeImpactsDuration().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_STREAM)) {
      final TimingWithIdentifier value = getMaxComputeImpactsDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Evaluation - latest (ms)")) {
      return getLatestQueryEvaluationDuration().timing;
    } else if (statisticName.equalsIgnoreCase(LATEST_QUERY_EVALUATION_STREAM)) {
      final TimingWithIdentifier value = getLatestQueryEvaluationDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Evaluation - max (ms)")) {
      return getMaxQueryEvaluationDuration().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_QUERY_EVALUATION_STREAM)) {
      final TimingWithIdentifier value = getMaxQueryEvaluationDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Publication - latest (ms)")) {
      return getLatestQueryUpdatePublicationDuration().timing;
    } else if (statisticName.equalsIgnoreCase(LATEST_QUERY_UPDATE_PUBLICATION_STREAM)) {
      final TimingWithIdentifier value = getLatestQueryUpdatePublicationDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Publication - max (ms)")) {
      return getMaxQueryUpdatePublicationDuration().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_QUERY_UPDATE_PUBLICATION_STREAM)) {
      final TimingWithIdentifier value = getMaxQueryUpdatePublicationDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Total - latest (ms)")) {
      return getLatestQueryTotalDuration().timing;
    } else if (statisticName.equalsIgnoreCase(LATEST_QUERY_TOTAL_STREAM)) {
      final TimingWithIdentifier value = getLatestQueryTotalDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Total - max (ms)")) {
      return getMaxQueryTotalDuration().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_QUERY_TOTAL_STREAM)) {
      final TimingWithIdentifier value = getMaxQueryTotalDuration();
      return new Object[] {value.id, value.timing};
    } else if (statisticName.equalsIgnoreCase("Epoch ID - latest")) {
      // Epoch ids come straight from the subclass getters and have no stream-qualified variant.
      return getLatestQueryUpdatePublicationEpochId();
    } else if (statisticName.equalsIgnoreCase("Epoch ID - max")) {
      return getMaxQueryUpdatePublicationEpochId();
    }

    // Unknown names are delegated so that parent statistics stay reachable.
    return super.getValue(statisticName);
  }

  // =========================================================================
  // ================ THE FOLLOWING METHODS ARE FOR MONITORING ===============
  // =========================================================================

  /** @return the set of streams that the query registered to */
  public abstract Set<String> getStreams();

  /**
   * @return the duration of the latest processing time (regarding the stream) of compute impacts
   *     for a record
   */
  public abstract TimingWithIdentifier getLatestComputeImpactsDuration();

  /**
   * @return the largest duration recorded for compute impacts since {@link #activate() statistics
   *     were enabled} (regarding the stream)
   */
  public abstract TimingWithIdentifier getMaxComputeImpactsDuration();

  /**
   * @return the duration of the last evaluation time (regarding the stream) of the query result
   *     caused by a stream record
   */
  public abstract TimingWithIdentifier getLatestQueryEvaluationDuration();

  /**
   * @return the largest duration recorded for the evaluation time since {@link #activate()
   *     statistics were enabled} (regarding the stream)
   */
  public abstract TimingWithIdentifier getMaxQueryEvaluationDuration();

  /**
   * @return the duration of the latest update publication time of query result updates caused by a
   *     stream record (regarding the stream)
   */
  public abstract TimingWithIdentifier getLatestQueryUpdatePublicationDuration();

  /**
   * @return the largest duration recorded for the update publication time since {@link #activate()
   *     statistics were enabled} (regarding the stream)
   */
  public abstract TimingWithIdentifier getMaxQueryUpdatePublicationDuration();

  /**
   * @return the duration of the latest processing time since {@link #activate() statistics were
   *     enabled} (regarding the stream)
   */
  public abstract TimingWithIdentifier getLatestQueryTotalDuration();

  /**
   * @return the largest total duration (regarding the stream) recorded since {@link #activate()
   *     statistics were enabled}
   */
  public abstract TimingWithIdentifier getMaxQueryTotalDuration();

  /**
   * @return the id of the lastly processed epoch
   */
  public abstract long getLatestQueryUpdatePublicationEpochId();

  /**
   * @return the id of the epoch that triggered the maximum update publication, a.k.a the slowest
   *     epoch so far
   */
  public abstract long getMaxQueryUpdatePublicationEpochId();
}
