package com.ixdaro.tech.concurrency.internal.timing.impl;

import com.ixdaro.tech.concurrency.internal.timing.IStopWatchLoggingPolicy;

import java.util.logging.Level;

/** Logs fast timers at one level and slow timers at another. */
public class TwoLevelLoggingPolicy implements IStopWatchLoggingPolicy {

  /** The level we use for logging timers quickly executed. */
  protected final Level fastLevel;

  /** The level we use for logging timers taking some time to execute. */
  protected final Level slowLevel;

  /** The limit duration, under which timers are considered fast. */
  protected final long limitDuration;

  public TwoLevelLoggingPolicy(final Level fastLevel, final Level slowLevel, final long limitDuration) {
    super();
    this.fastLevel = fastLevel;
    this.slowLevel = slowLevel;
    this.limitDuration = limitDuration;
  }

  @Override
  public Level getLevel(final long durationNs) {
    // Strictly below the limit counts as fast; a duration equal to the limit gets the slow level.
    // With the StopWatch default of 2_000_000_000 ns, 2 s and longer log at INFO.
    if (this.limitDuration > durationNs) {
      return this.fastLevel;
    }
    return this.slowLevel;
  }
}
