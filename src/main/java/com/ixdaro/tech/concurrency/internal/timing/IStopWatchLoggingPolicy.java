package com.ixdaro.tech.concurrency.internal.timing;

import java.util.logging.Level;

/** Defines a customized logging policy for a timer of the {@link IStopWatch}. */
public interface IStopWatchLoggingPolicy {

  /**
   * Gives the {@code Level} at which we log the time, given the duration in nanoseconds.
   *
   * @param durationNs The time spent for a run of the timer in nanoseconds.
   * @return The log {@code Level}
   */
  Level getLevel(long durationNs);
}
