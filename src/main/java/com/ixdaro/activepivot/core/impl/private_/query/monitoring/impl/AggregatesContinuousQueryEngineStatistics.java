package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.logging.impl.AggregatesContinuousQueryTiming;
import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;
import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatisticsWithThreadLocal;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;

/**
 * Will be used to record statistics related to the Aggregates Continuous Query Engine
 */
public class AggregatesContinuousQueryEngineStatistics extends AbstractStatistics
    implements IStatistics {
  /**
   * Counts, latest and average values share a single EventStatistics per operation, so they move
   * together when reset.
   */
  public static final String REGISTRATIONS_COUNT =
      "Registrations - Count since statistics enabled";
  public static final String LATEST_TIME_OF_REGISTRATIONS = "Registrations - latest (ms)";
  public static final String AVG_TIME_OF_REGISTRATIONS = "Registrations - avg (ms)";

  public static final String UNREGISTRATIONS_COUNT =
      "Unregistrations - Count since statistics enabled";
  public static final String LATEST_TIME_OF_UNREGISTRATIONS = "Unregistrations - latest (ms)";
  public static final String AVG_TIME_OF_UNREGISTRATIONS = "Unregistrations - avg (ms)";

  public static final String EVENTS_COUNT = "Events - Count since statistics enabled";
  public static final String LATEST_EVENT_DURATION = "Events - Total time - latest (ms)";
  public static final String LATEST_UPDATE_COMPUTATION_DURATION =
      "Events - Update computation - latest (ms)";
  public static final String LATEST_UPDATE_NOTIFICATION_DURATION =
      "Events - Update publication - latest (ms)";

  public static final String MAX_EVENT_DURATION = "Events - Total time - max (ms)";
  public static final String MAX_UPDATE_COMPUTATION_DURATION =
      "Events - Update computation - max (ms)";
  public static final String MAX_UPDATE_NOTIFICATION_DURATION =
      "Events - Update publication - max (ms)";
  public static final String AVG_EVENT_DURATION = "Events - Total time - avg (ms)";
  public static final String AVG_UPDATE_COMPUTATION_DURATION =
      "Events - Update computation - avg (ms)";
  public static final String AVG_UPDATE_NOTIFICATION_DURATION =
      "Events - Update publication - avg (ms)";

  /** Statistics for query registration timings */
  protected EventStatistics registrationStatistics =
      new EventStatistics("Registration timing");

  /** Statistics for query unregistration timings */
  protected EventStatistics unregistrationStatistics =
      new EventStatistics("Unregistration timing");

  /** Statistics for event processing timings */
  protected EventStatisticsWithThreadLocal eventProcessingTimingStatistics =
      new EventStatisticsWithThreadLocal("Total event processing timing");

  /** Statistics for update computation timings */
  protected EventStatistics updateComputationTimingStatistics =
      new EventStatistics("Update computation timing statistics");

  /** Statistics for update notification timings */
  protected EventStatisticsWithThreadLocal updateNotificationTimingStatistics =
      new EventStatisticsWithThreadLocal("Update notification timing statistics");

  /** Default constructor. */
  public AggregatesContinuousQueryEngineStatistics() {
    // Uses a default display name; the single-argument constructor lets callers choose their own.
    this("Continuous Queries Statistics");
  }

  /**
   * Constructor.
   *
   * @param name The name of the monitored object.
   */
  public AggregatesContinuousQueryEngineStatistics(final String name) {
    // Every constant that getValue answers is registered here; a new statistic needs a constant, a
    // registration, a type and a value branch.
    super(name);
    registerStandaloneStatistic(REGISTRATIONS_COUNT);
    registerStandaloneStatistic(LATEST_TIME_OF_REGISTRATIONS);
    registerStandaloneStatistic(AVG_TIME_OF_REGISTRATIONS);

    registerStandaloneStatistic(UNREGISTRATIONS_COUNT);
    registerStandaloneStatistic(LATEST_TIME_OF_UNREGISTRATIONS);
    registerStandaloneStatistic(AVG_TIME_OF_UNREGISTRATIONS);

    registerStandaloneStatistic(EVENTS_COUNT);
    registerStandaloneStatistic(LATEST_EVENT_DURATION);
    registerStandaloneStatistic(LATEST_UPDATE_COMPUTATION_DURATION);
    registerStandaloneStatistic(LATEST_UPDATE_NOTIFICATION_DURATION);

    registerStandaloneStatistic(MAX_EVENT_DURATION);
    registerStandaloneStatistic(MAX_UPDATE_COMPUTATION_DURATION);
    registerStandaloneStatistic(MAX_UPDATE_NOTIFICATION_DURATION);
    registerStandaloneStatistic(AVG_EVENT_DURATION);
    registerStandaloneStatistic(AVG_UPDATE_COMPUTATION_DURATION);
    registerStandaloneStatistic(AVG_UPDATE_NOTIFICATION_DURATION);
  }

  /** Enables the standalone statistics, if any. */
  @Override
  protected void enableStandaloneStatistics() {
    // Enabling also resets, so counts, averages and maxima start from zero each time statistics
    // are turned on.
    this.registrationStatistics.enableAll();
    this.unregistrationStatistics.enableAll();
    this.updateNotificationTimingStatistics.enableAll();
    this.updateComputationTimingStatistics.enableAll();
    this.eventProcessingTimingStatistics.enableAll();
    reset();
  }

  /** Disables the standalone statistics, if any. */
  @Override
  protected void disableStandaloneStatistics() {
    // Disabling resets as well, so values read while disabled do not show earlier measurements.
    this.registrationStatistics.disableAll();
    this.unregistrationStatistics.disableAll();
    this.updateNotificationTimingStatistics.disableAll();
    this.updateComputationTimingStatistics.disableAll();
    this.eventProcessingTimingStatistics.disableAll();
    reset();
  }

  /** Resets the standalone statistics, if any. */
  protected void reset() {
    this.registrationStatistics.reset();
    this.unregistrationStatistics.reset();
    this.eventProcessingTimingStatistics.reset();
    this.updateComputationTimingStatistics.reset();
    this.updateNotificationTimingStatistics.reset();
  }

  /**
   * Every statistic here is a long duration or count, so each resolves to Long.
   */
  @Override
  protected Class<?> getType(String statisticName) {
    // Count
    if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
      return Long.class;
    }

    // Latest duration
    else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_UPDATE_COMPUTATION_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_UPDATE_NOTIFICATION_DURATION)) {
      return Long.class;
    }

    // Max duration
    else if (statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_UPDATE_COMPUTATION_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_UPDATE_NOTIFICATION_DURATION)) {
      return Long.class;
    }

    // Avg duration
    else if (statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_UPDATE_COMPUTATION_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_UPDATE_NOTIFICATION_DURATION)) {
      return Long.class;
    }

    return super.getType(statisticName);
  }

  @Override
  protected Object getValue(String statisticName) throws Exception {
    // count
    if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
      return getRegistrationCount();
    } else if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
      return getUnregistrationCount();
    } else if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
      return getEventCount();
    }

    // latest duration
    else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
      return getLatestRegistrationDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
      return getAvgRegistrationDuration();
    } else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
      return getLatestUnregistrationDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
      return getAvgUnregistrationDuration();
    } else if (statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
      return getLatestEventDuration();
    } else if (statisticName.equalsIgnoreCase(LATEST_UPDATE_COMPUTATION_DURATION)) {
      return getLatestUpdateComputationDuration();
    } else if (statisticName.equalsIgnoreCase(LATEST_UPDATE_NOTIFICATION_DURATION)) {
      return getLatestUpdateNotificationDuration();
    }

    // Avg duration
    else if (statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
      return getAvgEventDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_UPDATE_COMPUTATION_DURATION)) {
      return getAvgUpdateComputationDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_UPDATE_NOTIFICATION_DURATION)) {
      return getAvgUpdateNotificationDuration();
    }

    // Max duration
    else if (statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
      return getMaxEventDuration();
    } else if (statisticName.equalsIgnoreCase(MAX_UPDATE_COMPUTATION_DURATION)) {
      return getMaxUpdateComputationDuration();
    } else if (statisticName.equalsIgnoreCase(MAX_UPDATE_NOTIFICATION_DURATION)) {
      return getMaxUpdateNotificationDuration();
    }
    return super.getValue(statisticName);
  }

  /**
   * Called on the end of the registration timing with the current starting timestamp
   *
   * @param start The timestamp of the beginning of the registration.
   */
  public void endRegistrationTimingWithStartTime(final long start) {
    // Registration and unregistration are timed by callers passing their own start timestamp, not
    // by begin/end pairs on this object.
    this.registrationStatistics.endTimingWithStartTime(start);
  }

  /**
   * Called on the end of the unregistration timing with the current starting timestamp
   *
   * @param start The timestamp of the beginning of the unregistration.
   */
  public void endUnregistrationTimingWithStartTime(final long start) {
    this.unregistrationStatistics.endTimingWithStartTime(start);
  }

  /**
   * Called on the end of the update computation with the current starting timestamp
   *
   * @param start The timestamp of the beginning of the Update computing.
   */
  public void endUpdateComputingTimingWithStartTime(final long start) {
    this.updateComputationTimingStatistics.endTimingWithStartTime(start);
  }

  /** Called at the beginning of an event processing */
  public void beginEvent() {
    // Event and notification timing use the thread-local variant, so beginEvent and endEvent must
    // run on the same thread.
    this.eventProcessingTimingStatistics.beginTiming();
  }

  /** Called on the end of the event processing */
  public void endEvent(long epochId) {
    // Timing is stopped before logging, so the logged latest event duration includes this event.
    this.eventProcessingTimingStatistics.endTiming();
    // Collection is checked first so the timing object is built only when query timing collection
    // is turned on.
    if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
      logContinuousQueryTiming(epochId);
    }
  }

  /**
   * Compute the event timing and log it
   *
   * @param epochId identifier of the epoch when the event occurs
   */
  protected void logContinuousQueryTiming(long epochId) {
    // The supplier reads the latest durations when it runs; an event ending before that would
    // change the logged values.
    QueryTimingCollector.collectTiming(
        QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS,
        () -> {
          final long eventDuration = getLatestEventDuration();
          final long updateComputationDuration = getLatestUpdateComputationDuration();
          final long notificationDuration = getLatestUpdateNotificationDuration();

          // Epoch id, realtime flag and engine type label the entry next to its three durations.
          final AggregatesContinuousQueryTiming queryTime = new AggregatesContinuousQueryTiming();
          queryTime.setEpochId(epochId);
          queryTime.setRealtime(true);
          queryTime.setType("AGGREGATES_CONTINUOUS_QUERY_ENGINE");
          queryTime.setEventDuration(eventDuration);
          queryTime.setUpdateComputationDuration(updateComputationDuration);
          queryTime.setNotificationDuration(notificationDuration);

          return queryTime;
        });
  }

  /** Called at the beginning of an update notification */
  public void beginUpdateNotification() {
    // Must be paired on the same thread with endUpdateNotification, since the timing is held
    // thread-locally.
    this.updateNotificationTimingStatistics.beginTiming();
  }

  /** Called on the end of an update notification */
  public void endUpdateNotification() {
    this.updateNotificationTimingStatistics.endTiming();
  }

  // =========================================================================
  // ================ THE FOLLOWING METHODS ARE FOR MONITORING ===============
  // =========================================================================

  /**
   * @return the number of queries registrations performed since {@link #activate() statistics were
   *     enabled}
   */
  public long getRegistrationCount() {
    // The count comes from the same statistics as the latest and average durations, so all three
    // restart on reset.
    return this.registrationStatistics.getDurationCount();
  }

  /**
   * @return the duration of the last query registration since {@link #activate() statistics were
   *     enabled}
   */
  public long getLatestRegistrationDuration() {
    return this.registrationStatistics.getLatestDuration();
  }

  /**
   * @return the average duration of the query registrations since {@link #activate() statistics
   *     were enabled}
   */
  public long getAvgRegistrationDuration() {
    return this.registrationStatistics.getAvgDuration();
  }

  /**
   * @return the number of queries de-registrations performed since {@link #activate() statistics
   *     were enabled}
   */
  public long getUnregistrationCount() {
    return this.unregistrationStatistics.getDurationCount();
  }

  /**
   * @return the duration of the last query de-registration since {@link #activate() statistics were
   *     enabled}
   */
  public long getLatestUnregistrationDuration() {
    return this.unregistrationStatistics.getLatestDuration();
  }

  /**
   * @return the average duration of the query de-registrations since {@link #activate() statistics
   *     were enabled}
   */
  public long getAvgUnregistrationDuration() {
    return this.unregistrationStatistics.getAvgDuration();
  }

  /**
   * @return the number of events processed
   * @see #getLatestEventDuration()
   */
  public long getEventCount() {
    return this.eventProcessingTimingStatistics.getDurationCount();
  }

  /**
   * @return the duration of the latest processing time
   */
  public long getLatestEventDuration() {
    return this.eventProcessingTimingStatistics.getLatestDuration();
  }

  /**
   * @return the average processing time since {@link #activate() statistics were enabled}
   */
  public long getAvgEventDuration() {
    return this.eventProcessingTimingStatistics.getAvgDuration();
  }

  /**
   * @return the duration of the latest update computation time
   */
  public long getLatestUpdateComputationDuration() {
    return updateComputationTimingStatistics.getLatestDuration();
  }

  /** @return the average update computation time since {@link #activate() statistics were enabled} */
  public long getAvgUpdateComputationDuration() {
    return this.updateComputationTimingStatistics.getAvgDuration();
  }

  /**
   * @return the duration of the latest update notification time
   */
  public long getLatestUpdateNotificationDuration() {
    return this.updateNotificationTimingStatistics.getLatestDuration();
  }

  /**
   * @return the average update notification time since {@link #activate() statistics were enabled}
   */
  public long getAvgUpdateNotificationDuration() {
    return this.updateNotificationTimingStatistics.getAvgDuration();
  }

  /**
   * @return the largest duration recorded for processing time since {@link #activate() statistics
   *     were enabled}
   */
  public long getMaxEventDuration() {
    return this.eventProcessingTimingStatistics.getMaxDuration();
  }

  /**
   * @return the largest duration recorded for update computation time since {@link #activate()
   *     statistics were enabled}
   */
  public long getMaxUpdateComputationDuration() {
    return this.updateComputationTimingStatistics.getMaxDuration();
  }

  /**
   * @return the largest duration recorded for update notification time since {@link #activate()
   *     statistics were enabled}
   */
  public long getMaxUpdateNotificationDuration() {
    return this.updateNotificationTimingStatistics.getMaxDuration();
  }
}
