package com.ixdaro.tech.concurrency.internal.timing;

import java.time.Duration;

/**
 * Interface for all the stopwatches intended to time various operations, cumulate and compute
 * statistics on these values.
 *
 * <ul>
 *   <li>{@link #start(String)} and {@link #stop(String)} methods allow the stopwatch to be used to
 *       time operations by calling these two at the beginning and end of the operation of interest.
 *   <li>It is possible to provide real-time logs of some or all timings or recorded runs. This is
 *       performed via an {@link IStopWatchLoggingPolicy} to allow the user to decide when timings
 *       are logged or not, through the {@link #setDefaultLoggingPolicy(IStopWatchLoggingPolicy)}
 *       and {@link #setLoggingPolicy(String, IStopWatchLoggingPolicy)} methods.
 *   <li>{@link #clearAccumulated(String)} clears the accumulated statistics of a timer.
 * </ul>
 */
public interface IStopWatch {

  /**
   * Starts the timing of a time period. Start/stop call pairs can be nested inside each other on
   * the same stopwatch.
   *
   * @param id id of the timer for accounting
   */
  void start(String id);

  /**
   * Stops the timing of a time period.
   *
   * @param id id of an existing, running timer. Must not be null.
   * @return runtime duration of the the timer
   */
  Long stop(String id);

  /**
   * Record a timing recorded elsewhere.
   *
   * @param id id of the timer
   * @param timing timing to record
   */
  void recordTiming(String id, Duration timing);

  /**
   * Find or create the timer with given ID and clear all its accumulated statitics.
   *
   * @param id id of the searched or created timer
   */
  void clearAccumulated(String id);

  /**
   * Set the child relationship of a timer under a given parent timer, creating parent timer if
   * needed.
   *
   * @param id id of the child timer
   * @param parentId id of the parent timer
   */
  void setChild(String id, String parentId);

  /**
   * Associate some text content (arbitrary) with a timer.
   *
   * @param id id of the timer
   * @param legend text content
   */
  void setLegend(String id, String legend);

  /**
   * Sets the pure-sum flag on the timer associated with the provided id.
   *
   * @param id the timer id
   */
  void setPureSum(String id);

  /**
   * Sets the {@link IStopWatchLoggingPolicy} determining when timings of specified action will be
   * logged.
   *
   * <p>{@link IStopWatchLoggingPolicy} usage gives fine control over the qualification of a timing
   * for logging, in order to keep logs readable by only displaying long-running timings.
   *
   * @param id the timer id
   * @param loggingPolicy the logging policy to set
   */
  void setLoggingPolicy(String id, IStopWatchLoggingPolicy loggingPolicy);

  /**
   * Sets the default {@link IStopWatchLoggingPolicy} which will be applied on all new timers.
   *
   * @param policy the default logging policy
   * @see #setLoggingPolicy(String, IStopWatchLoggingPolicy)
   */
  void setDefaultLoggingPolicy(IStopWatchLoggingPolicy policy);

  /**
   * Appends the timings to the given builder.
   *
   * @param sb the builder to append to
   */
  void appendTimings(StringBuilder sb);

  /**
   * Appends the timings of the given timers to the given builder.
   *
   * @param ids identifiers of the timers to append
   * @param sb the builder to append to
   */
  void appendTimings(int[] ids, StringBuilder sb);

  /** Prints the legend of aggregate statistics defined by the timers. */
  void printTimingLegend();

  /**
   * Returns the timer associated with the given id, it can be used to configure the timer.
   *
   * @param id the timer id
   * @return the timer
   */
  ITimer getTimer(String id);
}
