package com.ixdaro.tech.concurrency.internal.timing;

import java.time.Duration;

/**
 * Stores accumulated timer values, always in milliseconds.
 * Start and stop must be assured by a single thread or externally synchronized.
 *
 * <ul>
 *   <li>Started timers can be nested, but overlapping timing periods are considered to be a usage
 *       mistake and the resulting statistics have undefined values.
 *   <li>The {@link IStopWatch} implementation can be used to manage a tree of parent relations
 *       between timers.
 * </ul>
 */
public interface ITimer {

  /** Starts the timer. This must be assured by a single thread. */
  void start();

  /**
   * Stops the timer and updates the accumulated statistics. This must be assured by a single
   * thread.
   *
   * @throws IllegalStateException if the timer was not running
   * @return the duration of the started timer
   */
  long stop() throws IllegalStateException;

  /**
   * Records a duration recorded elsewhere.
   *
   * @param duration the duration to record
   */
  void recordTiming(Duration duration);

  /**
   * Sets the policy to use to determine the level of the log based on each value to be logged.
   *
   * @param loggingPolicy the logging policy to set
   */
  void setLoggingPolicy(IStopWatchLoggingPolicy loggingPolicy);

  /** Clears all accumulated statistics. */
  void clearAccumulated();

  /** @return true if the timer is running */
  boolean isRunning();

  /** @return the total accumulated timing duration for this timer */
  long getCumulatedDuration();

  /** @return the average timing duration for one occurrence */
  long getMeanDuration();

  /** @return the minimum timing duration for one occurrence */
  long getMinDuration();

  /** @return the maximum timing duration for one occurrence */
  long getMaxDuration();

  /** @return the number of timing occurrences for this timer */
  long getCount();

  /** @return the parallelism */
  int getParallelism();

  /** @return the currently applied logging policy */
  IStopWatchLoggingPolicy getLoggingPolicy();
}
