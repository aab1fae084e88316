package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link IStatistics} regrouping all the information about the durations of the queries handled by a context group
 */
public class ContextGroupStatistics extends AbstractStatistics implements IStatistics {

  /** Statistics key for the total event count (since the enabling of the statistics). */
  public static final String EVENTS_COUNT = "Events - Count since statistics enabled";

  /** Statistics key for the latest event timing. */
  public static final String LATEST_EVENT = "Events - latest (ms)";

  /** Statistics key for the latest event timing with the stream. */
  public static final String LATEST_EVENT_STREAM = "Events - latest (with stream)";

  /** Statistics key for the event timing of maximal timing. */
  public static final String MAX_EVENT = "Events - max (ms)";

  /** Statistics key for the stream used during event processing of maximal timing. */
  public static final String MAX_EVENT_STREAM = "Events - max (stream)";

  /** Statistics key for the timing of the latest event of maximal average timing. */
  public static final String MAX_AVG_EVENT = "Events - max avg (ms)";

  /**
   * Statistics key for the stream used during the latest event of maximal average timing.
   */
  public static final String MAX_AVG_EVENT_STREAM = "Events - max avg (with stream)";

  /** Statistics key for the total registration count (since the enabling of the statistics). */
  public static final String REGISTRATIONS_COUNT = "Registrations - Count since statistics enabled";

  /** Statistics key for the total registration timing. */
  public static final String TOTAL_REGISTRATION = "Registrations - Total duration (ms)";

  /**
   * Statistics key for the total unregistration count (since the enabling of the statistics).
   */
  public static final String UNREGISTRATIONS_COUNT = "Unregistrations - Count since statistics enabled";

  /** Statistics key for the total unregistration timing. */
  public static final String TOTAL_UNREGISTRATION = "Unregistrations - Total duration (ms)";

  /**
   * Per stream {@link ContextNodeStatistics} tracking the query processing. This statistics will be used to aggregate
   * the stream specific informations of this context group.
   */
  protected final Map<String, ContextNodeStatistics> contextNodeStatisticsByStream = new ConcurrentHashMap<>();

  /** Total timing for registration */
  protected final EventStatistics totalRegistrationStream = new EventStatistics("Total registration timing");

  /** Total timing for unregistration */
  protected final EventStatistics totalUnregistrationStream = new EventStatistics("Total unregistration timing");

  /**
   * Different timing reference using the timings of the {@link ContextNodeStatistics} with the stream that generated
   * the timing
   */
  protected final AtomicReference<TimingWithIdentifier>
      latestEventDurationStream =
      new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);
  /**
   * The max reference keeps the largest latest-event timing seen and the stream that produced it.
   */
  protected final AtomicReference<TimingWithIdentifier>
      maxEventDurationStream =
      new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);
  /**
   * The max-average reference keeps the largest per-stream average and its stream. It is fed from
   * the ContextNodeStatistics average at each event.
   */
  protected final AtomicReference<TimingWithIdentifier>
      maxAvgEventDurationStream =
      new AtomicReference<>(TimingWithIdentifier.DEFAULT_VALUE);

  /**
   * See {@link #ContextGroupStatistics(String)}.
   */
  public ContextGroupStatistics() {
    this("Context group statistics");
  }

  /**
   * Create a {@link ContextGroupStatistics}.
   *
   * @param name the name of this statistics
   */
  public ContextGroupStatistics(final String name) {
    super(name);

    // Create all standalone statistics.
    this.registerStandaloneStatistic(EVENTS_COUNT);
    // Every key handled in getType and getValue is registered here; a key missing from this list
    // would not be exposed as a standalone statistic.
    this.registerStandaloneStatistic(LATEST_EVENT_STREAM);
    this.registerStandaloneStatistic(LATEST_EVENT);
    this.registerStandaloneStatistic(MAX_EVENT_STREAM);
    this.registerStandaloneStatistic(MAX_EVENT);
    this.registerStandaloneStatistic(MAX_AVG_EVENT_STREAM);
    this.registerStandaloneStatistic(MAX_AVG_EVENT);

    this.registerStandaloneStatistic(REGISTRATIONS_COUNT);
    this.registerStandaloneStatistic(TOTAL_REGISTRATION);
    this.registerStandaloneStatistic(UNREGISTRATIONS_COUNT);
    this.registerStandaloneStatistic(TOTAL_UNREGISTRATION);
  }

  @Override
  protected void enableStandaloneStatistics() {
    this.totalRegistrationStream.enableAll();
    this.totalUnregistrationStream.enableAll();

    // Enabling and disabling both reset, so counts and durations always restart from zero; this is
    // why the keys say "since statistics enabled".
    reset();
  }

  @Override
  protected void disableStandaloneStatistics() {
    this.totalRegistrationStream.disableAll();
    this.totalUnregistrationStream.disableAll();

    reset();
  }

  /**
   * Reset all statistics.
   */
  protected void reset() {
    this.totalRegistrationStream.reset();
    this.totalUnregistrationStream.reset();

    // Restoring DEFAULT_VALUE keeps the getters below from ever returning null.
    this.latestEventDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxEventDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    this.maxAvgEventDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
  }

  @Override
  protected Class<?> getType(String statisticName) {
    // Names match case-insensitively. The three "stream" keys are Object[] pairs {stream id,
    // timing}; the other keys here are Long.
    if (statisticName.equalsIgnoreCase(LATEST_EVENT_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(MAX_EVENT_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT_STREAM)) {
      return Object[].class;
    } else if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
      return Long.class;
    }  else if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_EVENT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_EVENT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(TOTAL_REGISTRATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(TOTAL_UNREGISTRATION)) {
      return Long.class;
    } else {
      return super.getType(statisticName);
    }
  }

  @Override
  protected Object getValue(String statisticName) throws Exception {
    if (statisticName.equalsIgnoreCase(LATEST_EVENT_STREAM)) {
      TimingWithIdentifier value = this.latestEventDurationStream.get();
      // Same {id, timing} pair layout as declared in getType.
      return new Object[] { value.id, value.timing };
    } else if (statisticName.equalsIgnoreCase(MAX_EVENT_STREAM)) {
      TimingWithIdentifier value = this.maxEventDurationStream.get();
      return new Object[] { value.id, value.timing };
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT_STREAM)) {
      TimingWithIdentifier value = this.maxAvgEventDurationStream.get();
      return new Object[] { value.id, value.timing };
    } else if (statisticName.equalsIgnoreCase(LATEST_EVENT)) {
      // The plain keys report only the timing of the same references that the "stream" keys expose
      // with their id.
      return this.latestEventDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_EVENT)) {
      return this.maxEventDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT)) {
      return this.maxAvgEventDurationStream.get().timing;
    } else if (statisticName.equalsIgnoreCase(TOTAL_REGISTRATION)) {
      return getTotalRegistrationDuration();
    } else if (statisticName.equalsIgnoreCase(TOTAL_UNREGISTRATION)) {
      return getTotalUnregistrationDuration();
    } else if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
      return getEventCount();
    } else if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
      return getRegistrationCount();
    } else if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
      return getUnregistrationCount();
    } else {
      return super.getValue(statisticName);
    }
  }

  /**
   * Called when a query for the stream given in parameter was registered.<br>
   * This record has been done in the associated {@link ContextNodeStatistics}.
   *
   * @param streamKey the query stream
   */
  public void onRegistrationFinished(final String streamKey) {
    final ContextNodeStatistics contextNodeStat = this.contextNodeStatisticsByStream.get(streamKey);
    // Expects registerContextNode to have run for streamKey beforehand; the looked-up statistics
    // are dereferenced directly.
    this.totalRegistrationStream.recordDuration(contextNodeStat.getLatestRegistrationDurationInNs());
  }

  /**
   * Called when the unregistration of the query given in parameter is done
   *
   * @param streamKey the query stream
   */
  public void onUnregistrationFinished(final String streamKey) {
    final ContextNodeStatistics contextNodeStat = this.contextNodeStatisticsByStream.get(streamKey);
    this.totalUnregistrationStream.recordDuration(contextNodeStat.getLatestUnregistrationDurationInNs());
  }

  /**
   * Called when an event is processed by the context group.<br>
   * This function aggregates the events durations from the {@link #contextNodeStatisticsByStream}
   *
   * @param streamKey the query stream
   */
  public void onEventFinished(final String streamKey) {
    final ContextNodeStatistics contextNodeStat = this.contextNodeStatisticsByStream.get(streamKey);
    // An event can finish after unregisterContextNode removed the stream; it is then ignored
    // instead of updating the timings.
    if (contextNodeStat == null) {
      // No context node registered for this stream anymore
      return;
    }

    // The stream of the last event will be used in the timings
    ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
        new TimingWithIdentifier(streamKey, contextNodeStat.getLatestEventDuration()),
        new TimingWithIdentifier(streamKey, contextNodeStat.getAvgEventDuration()),
        this.latestEventDurationStream,
        this.maxEventDurationStream,
        this.maxAvgEventDurationStream
    );
  }

  /**
   * Register a {@link ContextNode} for the stream.<br>
   * This register links two statistics object, the {@link ContextNodeStatistics}
   * of the {@link ContextNode} and the {@link #contextNodeStatisticsByStream}
   *
   * @param streamKey   the query stream
   * @param contextNode The {@link ContextNode} running the query
   */
  public void registerContextNode(final String streamKey, final ContextNode<?> contextNode) {
    // Only the first context node registered for a stream is kept; later ones for the same stream
    // leave the existing statistics in place.
    this.contextNodeStatisticsByStream.putIfAbsent(streamKey, contextNode.getStatistics());
  }

  /**
   * Unregister a {@link ContextNode} for the given stream
   *
   * @param streamKey the query stream
   */
  public void unregisterContextNode(final String streamKey) {
    this.contextNodeStatisticsByStream.remove(streamKey);
  }

  /**
   * @return the streams of the processed queries
   */
  public Set<String> getStreams() {
    // Live key view of a ConcurrentHashMap; iteration is weakly consistent with concurrent
    // register and unregister calls.
    return this.contextNodeStatisticsByStream.keySet();
  }

  /**
   * @return the number of events processed by all the queries in this group
   */
  public long getEventCount() {
    long count = 0;
    // Sums the live per-stream statistics, so a stream removed by unregisterContextNode drops its
    // events from this count. Registration counts live in totalRegistrationStream and are not
    // affected.
    for (final ContextNodeStatistics contextNodeStat : this.contextNodeStatisticsByStream.values()) {
      count += contextNodeStat.getEventCount();
    }
    return count;
  }

  /**
   * @return the total number of queries registered in this group
   */
  public long getRegistrationCount() {
    // Counts recorded registration durations, and records are only made while statistics are
    // enabled.
    return this.totalRegistrationStream.getDurationCount();
  }

  /**
   * @return the sum of the duration for all the queries that registered in this group
   */
  public long getTotalRegistrationDuration() {
    return this.totalRegistrationStream.getTotalDuration();
  }

  /**
   * @return the total number of queries unregistered in this group
   */
  public long getUnregistrationCount() {
    return this.totalUnregistrationStream.getDurationCount();
  }

  /**
   * @return the sum of the duration for all the queries that unregistered in this group
   */
  public long getTotalUnregistrationDuration() {
    return this.totalUnregistrationStream.getTotalDuration();
  }

  public TimingWithIdentifier getLatestEventDuration() {
    return this.latestEventDurationStream.get();
  }

  public TimingWithIdentifier getMaxEventDuration() {
    return this.maxEventDurationStream.get();
  }

  public TimingWithIdentifier getMaxAvgEventDuration() {
    return this.maxAvgEventDurationStream.get();
  }
}
