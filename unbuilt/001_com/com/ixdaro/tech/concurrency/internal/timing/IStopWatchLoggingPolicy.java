package com.ixdaro.tech.concurrency.internal.timing;

import org.slf4j.event.Level;

/**
 * Interface providing {@link #getLevel(long)}, which is used to determine the level at which the
 * timing should be logged, based on the duration of the action to log in milliseconds.
 *
 * <p>An implementation of this class is generally provided at construction or through {@link
 * IStopWatch#setLoggingPolicy(String, IStopWatchLoggingPolicy)}.
 *
 * @see IStopWatch
 */
public interface IStopWatchLoggingPolicy {

  /**
   * Returns the {@link Level} at which the timing should be logged, based on the duration of the
   * timing in milliseconds.
   *
   * @param forMs duration of the timing in milliseconds
   * @return the {@link Level} at which the timing should be logged
   */
  Level getLevel(final long forMs);
}
