/*
 * Timer that records nothing: start, recordTiming and policy changes have no effect, stop and the
 * accumulated duration report zero, and the statistics getters throw
 * UnsupportedOperationException. StopWatch hands this timer out when it is disabled.
 */
package com.ixdaro.tech.concurrency.internal.timing.impl;

import com.ixdaro.tech.concurrency.internal.timing.IStopWatchLoggingPolicy;
import com.ixdaro.tech.concurrency.internal.timing.ITimer;

import java.time.Duration;
import java.util.logging.Level;

public class NoopTimer implements ITimer {

  /**
   * A single instance is shared by every statistics getter below.
   */
  protected static final UnsupportedOperationException UOE = new UnsupportedOperationException();

  @Override
  public void start() {
    // noop
  }

  @Override
  public long stop() {
    return 0L;
  }

  @Override
  public void recordTiming(Duration duration) {
    // noop
  }

  @Override
  public void setLoggingPolicy(IStopWatchLoggingPolicy loggingPolicy) {
    // noop
  }

  @Override
  public IStopWatchLoggingPolicy getLoggingPolicy() {
    // Builds a new constant-level policy on each call, so a policy passed to setLoggingPolicy is
    // never returned.
    return new ConstantLevelLoggingPolicy(Level.ALL);
  }

  @Override
  public void clearAccumulated() {
    // noop
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public long getCumulatedDuration() {
    return 0L;
  }

  @Override
  public long getMeanDuration() {
    // StopWatch's print helpers catch this exception and print "x" instead.
    throw NoopTimer.UOE;
  }

  @Override
  public long getMaxDuration() {
    throw NoopTimer.UOE;
  }

  @Override
  public long getMinDuration() {
    throw NoopTimer.UOE;
  }

  @Override
  public long getCount() {
    throw NoopTimer.UOE;
  }

  @Override
  public int getParallelism() {
    throw NoopTimer.UOE;
  }
}
