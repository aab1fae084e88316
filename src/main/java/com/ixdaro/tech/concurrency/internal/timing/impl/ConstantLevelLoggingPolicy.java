package com.ixdaro.tech.concurrency.internal.timing.impl;

import com.ixdaro.tech.concurrency.internal.timing.IStopWatchLoggingPolicy;

import java.util.logging.Level;

/** Always return the same {@code Level} for logging the timer. */
public class ConstantLevelLoggingPolicy implements IStopWatchLoggingPolicy {

  protected final Level level;

  /**
   * The level is stored as given and returned for every duration.
   */
  public ConstantLevelLoggingPolicy(final Level level) {
    super();
    this.level = level;
  }

  @Override
  public Level getLevel(final long durationNs) {
    return this.level;
  }
}
