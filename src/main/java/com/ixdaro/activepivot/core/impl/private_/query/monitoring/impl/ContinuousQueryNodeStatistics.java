package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Statistics of a {@link ContextNode continuous query node}.
 *
 */
public class ContinuousQueryNodeStatistics extends AContinuousQueryStatistics {

  /**
   * These four names are registered as standalone statistics; the latest and max names are matched
   * only as literals in getValue.
   */
  public static final String AVG_COMPUTE_IMPACTS_DURATION = "Compute impacts - avg (ms)";

  public static final String AVG_QUERY_EVALUATION_DURATION = "Query evaluation - avg (ms)";

  public static final String AVG_QUERY_UPDATE_PUBLICATION_DURATION =
      "Publication - avg (ms)";

  public static final String AVG_QUERY_TOTAL_DURATION = "Total - avg (ms)";

  /** Statistics about the duration to compute the impacts of an event. */
  protected final EventStatistics computeImpactsTimingStatistics =
      new EventStatistics("Compute Impacts duration");
  
  /** Statistics about the duration for the computation on the event. */
  protected final EventStatistics queryEvaluationTimingStatistics =
      new EventStatistics("Query evaluation duration");
  
  /** Statistics about the duration for the publication of an epoch. */
  protected final EventStatistics queryUpdatePublicationTimingStatistics =
      new EventStatistics("Query update publication duration");

  /** Statistics about the entire duration to handle the event. */
  protected final EventStatistics queryTotalTimingStatistics =
      new EventStatistics("Query global duration");

  /** Time to register the continuous query (ns). */
  protected final AtomicLong registrationDuration = new AtomicLong();

  /** Publication time accumulated for the current update, reset once the publication finishes. */
  protected final LongAdder updatePublicationTiming = new LongAdder();

  /** Last epoch ID in which the query has been published after a computation. */
  protected final AtomicLong latestQueryUpdatePublicationEpochId = new AtomicLong();

  /** Epoch ID for which the publication of the result update was the longest. */
  protected final AtomicLong maxQueryUpdatePublicationEpochId = new AtomicLong();

  /** Create the statistics for a {@link ContextNode continuous query node}. */
  public ContinuousQueryNodeStatistics() {
    // Defaults to a generic name when no context node is available to describe it.
    this("Continuous query statistics");
  }

  /** Create the statistics for a {@link ContextNode continuous query node}. */
  public ContinuousQueryNodeStatistics(String name) {
    super(name);
    this.registerStandaloneStatistic(AVG_COMPUTE_IMPACTS_DURATION);
    this.registerStandaloneStatistic(AVG_QUERY_EVALUATION_DURATION);
    this.registerStandaloneStatistic(AVG_QUERY_UPDATE_PUBLICATION_DURATION);
    this.registerStandaloneStatistic(AVG_QUERY_TOTAL_DURATION);
  }

  @Override
  protected void enableStandaloneStatistics() {
    this.computeImpactsTimingStatistics.enableAll();
    this.queryEvaluationTimingStatistics.enableAll();
    this.queryUpdatePublicationTimingStatistics.enableAll();
    this.queryTotalTimingStatistics.enableAll();
    // Enabling and disabling both reset all values, so figures never mix samples taken across a
    // toggle.
    this.reset();
  }

  @Override
  protected void disableStandaloneStatistics() {
    this.computeImpactsTimingStatistics.disableAll();
    this.queryEvaluationTimingStatistics.disableAll();
    this.queryUpdatePublicationTimingStatistics.disableAll();
    this.queryTotalTimingStatistics.disableAll();
    this.reset();
  }

  @Override
  protected void reset() {
    this.computeImpactsTimingStatistics.reset();
    this.queryEvaluationTimingStatistics.reset();
    this.queryUpdatePublicationTimingStatistics.reset();
    this.queryTotalTimingStatistics.reset();
    this.registrationDuration.set(0);
    this.updatePublicationTiming.reset();
    // -1 marks "no epoch published yet" after a reset; the field initializers use 0 instead, so a
    // never-reset instance reports 0.
    this.latestQueryUpdatePublicationEpochId.set(-1);
    this.maxQueryUpdatePublicationEpochId.set(-1);
  }

  @Override
  protected Class<?> getType(final String statisticName) {
    // Names are matched case-insensitively, here and in getValue.
    if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
      return Long.class;
    }
    else if (statisticName.equalsIgnoreCase(AVG_QUERY_EVALUATION_DURATION)) {
      return Long.class;
    }
    else if (statisticName.equalsIgnoreCase(AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
      return Long.class;
    }
    else if (statisticName.equalsIgnoreCase(AVG_QUERY_TOTAL_DURATION)) {
      return Long.class;
    }
    return super.getType(statisticName);
  }

  @Override
  protected Object getValue(final String statisticName) throws Exception {
    if (statisticName.equalsIgnoreCase("Compute impacts - latest (ms)")) {
      return this.getLatestComputeImpactsDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
      return this.getAvgComputeImpactsDuration();
    } else if (statisticName.equalsIgnoreCase("Compute impacts - max (ms)")) {
      return this.getMaxComputeImpactsDuration();
    } else if (statisticName.equalsIgnoreCase("Evaluation - latest (ms)")) {
      return this.getLatestQueryEvaluationDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_QUERY_EVALUATION_DURATION)) {
      return this.getAvgQueryEvaluationDuration();
    } else if (statisticName.equalsIgnoreCase("Evaluation - max (ms)")) {
      return this.getMaxQueryEvaluationDuration();
    } else if (statisticName.equalsIgnoreCase("Publication - latest (ms)")) {
      return this.getLatestQueryUpdatePublicationDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
      return this.getAvgQueryUpdatePublicationDuration();
    } else if (statisticName.equalsIgnoreCase("Publication - max (ms)")) {
      return this.getMaxQueryUpdatePublicationDuration();
    } else if (statisticName.equalsIgnoreCase("Total - latest (ms)")) {
      return this.getLatestQueryTotalDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_QUERY_TOTAL_DURATION)) {
      return this.getAvgQueryTotalDuration();
    } else if (statisticName.equalsIgnoreCase("Total - max (ms)")) {
      return this.getMaxQueryTotalDuration();
    } else if (statisticName.equalsIgnoreCase("Registration - latest (ms)")) {
      // Returns milliseconds, truncated; a registration of 999999 ns reports 0.
      return this.getRegistrationDuration();
    } else if (statisticName.equalsIgnoreCase("Epoch ID - latest")) {
      return this.getLatestQueryUpdatePublicationEpochId();
    } else if (statisticName.equalsIgnoreCase("Epoch ID - max")) {
      return this.getMaxQueryUpdatePublicationEpochId();
    }
    return super.getValue(statisticName);
  }

  /**
   * Records the time needed to register the continuous query.
   *
   * @param duration duration to register the continuous query, in nanoseconds
   */
  public void recordRegistrationTime(final long duration) {
    this.registrationDuration.set(duration);
  }

  /**
   * Records the execution time to compute the impacts an event.
   *
   * @param duration execution time to compute the impact of an event in the continuous query, in
   *     nanoseconds
   */
  public void recordComputeImpactsDuration(final long duration) {
    this.computeImpactsTimingStatistics.recordDuration(duration);
  }

  /**
   * Records the execution time to evaluate the continuous query.
   *
   * @param duration execution time to evaluate the query, in nanoseconds
   */
  public void recordQueryEvaluationDuration(final long duration) {
    this.queryEvaluationTimingStatistics.recordDuration(duration);
  }

  /**
   * Adds execution time to the publication of the current update.
   *
   * @param duration execution time to publish an epoch that modified the result of this continuous
   *     query, in nanoseconds
   */
  public void recordUpdatePublication(final long duration) {
    this.updatePublicationTiming.add(duration);
  }

  /**
   * Triggers the update of latest and max epoch.
   *
   * <p>Additionally, records the total duration taken to execute for the current recorded statistics.
   *
   * @param epochId epoch ID of the publication
   * @return the query update publication duration, in nanoseconds
   */
  public long onUpdatePublicationFinished(final long epochId) {
    // Publication may be recorded in several pieces through recordUpdatePublication; the LongAdder
    // sums them, e.g. 2 ms + 3 ms gives a 5 ms publication.
    final long notificationDuration = this.updatePublicationTiming.longValue();

    // Update latest and max epoch IDs
    this.updateQueryUpdatePublicationEpochId(epochId, notificationDuration);

    this.queryUpdatePublicationTimingStatistics.recordDuration(notificationDuration);

    // The total is the sum of the latest sample of each phase, so it is correct only if impacts
    // and evaluation were recorded for this same event before publication finishes.
    this.queryTotalTimingStatistics.recordDuration(
        this.queryEvaluationTimingStatistics.getLatestDurationInNs()
            + this.computeImpactsTimingStatistics.getLatestDurationInNs()
            + this.queryUpdatePublicationTimingStatistics.getLatestDurationInNs());

    // Reset last so the next update starts accumulating from zero; anything added concurrently
    // between read and reset is lost.
    this.updatePublicationTiming.reset();
    return notificationDuration;
  }

  /**
   * Update the latest and max epoch IDs.
   *
   * @param epochId the epoch ID of the last published result update
   * @param publicationDuration the publication duration
   */
  protected void updateQueryUpdatePublicationEpochId(
      final long epochId, final long publicationDuration) {
    this.latestQueryUpdatePublicationEpochId.set(epochId);
    // Strictly greater: on a tie the earlier epoch keeps the max.
    if (publicationDuration > this.queryUpdatePublicationTimingStatistics.getMaxDurationInNs()) {
      this.maxQueryUpdatePublicationEpochId.set(epochId);
    }
  }

  @Override
  public long getRegistrationDuration() {
    // Unlike the other getters this converts here, since registration time is kept as a raw
    // nanosecond value.
    return TimeUnit.NANOSECONDS.toMillis(this.getRegistrationDurationInNs());
  }

  /**
   * Returns the execution time of the latest computation of an event.
   *
   * @return the last recorded execution time to compute the impact of an event in this continuous
   *     query, in milliseconds
   */
  public long getLatestComputeImpactsDuration() {
    return this.computeImpactsTimingStatistics.getLatestDuration();
  }

  @Override
  public long getLatestComputeImpactsDuration(final String stream) {
    // The stream argument is ignored because this statistics object covers a single stream; the
    // other stream-taking overrides do the same.
    return this.getLatestComputeImpactsDuration();
  }

  /**
   * Returns the average value of the compute impacts of an event's duration recorded since the
   * start.
   *
   * @return the average compute impacts durations, in milliseconds
   */
  public long getAvgComputeImpactsDuration() {
    return this.computeImpactsTimingStatistics.getAvgDuration();
  }

  @Override
  public long getAvgComputeImpactsDuration(final String stream) {
    return this.getAvgComputeImpactsDuration();
  }

  /**
   * Returns the maximal value of the compute impacts of an event's duration recorded since the
   * start.
   *
   * @return the maximal compute impacts duration, in milliseconds
   */
  public long getMaxComputeImpactsDuration() {
    return this.computeImpactsTimingStatistics.getMaxDuration();
  }

  /**
   * Returns the execution time of the latest evaluation of an epoch.
   *
   * @return the last recorded execution time to evaluate an epoch that modified the result of this
   *     continuous query, in milliseconds
   */
  public long getLatestQueryEvaluationDuration() {
    return this.queryEvaluationTimingStatistics.getLatestDuration();
  }

  @Override
  public long getLatestQueryEvaluationDuration(final String stream) {
    return this.getLatestQueryEvaluationDuration();
  }

  /**
   * Returns the average evaluation durations recorded since the start.
   *
   * @return the average evaluation durations, in milliseconds
   */
  public long getAvgQueryEvaluationDuration() {
    return this.queryEvaluationTimingStatistics.getAvgDuration();
  }

  @Override
  public long getAvgQueryEvaluationDuration(final String stream) {
    return this.getAvgQueryEvaluationDuration();
  }

  /**
   * Returns the maximal evaluation duration recorded since the start.
   *
   * @return the maximal evaluation duration, in milliseconds
   */
  public long getMaxQueryEvaluationDuration() {
    return this.queryEvaluationTimingStatistics.getMaxDuration();
  }

  /**
   * Returns the total duration in the continuous query result update notification to the subscribers
   * for the last processed event.
   *
   * @return the total duration, in milliseconds
   */
  public long getLatestQueryTotalDuration() {
    return this.queryTotalTimingStatistics.getLatestDuration();
  }

  @Override
  public long getLatestQueryTotalDuration(final String stream) {
    return this.getLatestQueryTotalDuration();
  }

  /**
   * Returns the average total duration in the continuous query result update notification to the
   * subscribers by processed event.
   *
   * @return the average duration, in milliseconds
   */
  public long getAvgQueryTotalDuration() {
    return this.queryTotalTimingStatistics.getAvgDuration();
  }

  @Override
  public long getAvgQueryTotalDuration(final String stream) {
    return this.getAvgQueryTotalDuration();
  }

  /**
   * Returns the maximal total duration in the continuous query result update notification to the
   * subscribers by processed event.
   *
   * @return the maximal duration, in milliseconds
   */
  public long getMaxQueryTotalDuration() {
    return this.queryTotalTimingStatistics.getMaxDuration();
  }

  /**
   * Returns the continuous query result update publication duration for the last event.
   *
   * @return the latest result update execution time, in milliseconds
   */
  public long getLatestQueryUpdatePublicationDuration() {
    return this.queryUpdatePublicationTimingStatistics.getLatestDuration();
  }

  /**
   * Returns the average continuous query result update publication duration for all the events.
   *
   * @return the average result update execution time, in milliseconds
   */
  public long getAvgQueryUpdatePublicationDuration() {
    return this.queryUpdatePublicationTimingStatistics.getAvgDuration();
  }

  /**
   * Returns the maximum continuous query result update publication duration for all the events.
   *
   * @return the maximal result update execution time, in milliseconds
   */
  public long getMaxQueryUpdatePublicationDuration() {
    return this.queryUpdatePublicationTimingStatistics.getMaxDuration();
  }

  /**
   * Returns the epoch identifier associated of the last processed event.
   *
   * @return the epoch identifier
   */
  public long getLatestQueryUpdatePublicationEpochId() {
    return this.latestQueryUpdatePublicationEpochId.get();
  }

  /**
   * Returns the epoch identifier of the longest processed event.
   *
   * @return the epoch identifier
   */
  public long getMaxQueryUpdatePublicationEpochId() {
    return this.maxQueryUpdatePublicationEpochId.get();
  }

  @Override
  public long getLatestQueryUpdateNotificationDuration(final String stream) {
    return this.getLatestQueryUpdatePublicationDuration();
  }

  @Override
  public long getLatestQueryUpdateNotificationEpochId(final String stream) {
    return this.getLatestQueryUpdatePublicationEpochId();
  }

  @Override
  public long getAvgQueryUpdateNotificationDuration(final String stream) {
    return this.getAvgQueryUpdatePublicationDuration();
  }

  /**
   * Raw nanosecond value as recorded, not converted.
   */
  public long getRegistrationDurationInNs() {
    return this.registrationDuration.get();
  }
}
