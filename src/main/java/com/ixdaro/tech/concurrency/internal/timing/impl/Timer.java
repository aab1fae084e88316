package com.ixdaro.tech.concurrency.internal.timing.impl;

import com.ixdaro.tech.concurrency.internal.timing.IStopWatchLoggingPolicy;
import com.ixdaro.tech.concurrency.internal.timing.ITimer;

import java.time.Duration;

/**
 * {@link ITimer} accumulating durations in nanoseconds.
 *
 * <p>A timer started again while running counts one more parallel period: the period it measures
 * lasts from the first start to the stop that ends the last running one, and the stops before that
 * report no duration ({@code -1}).
 */
public class Timer implements ITimer {

  /** The policy giving the level at which a duration is logged. */
  protected IStopWatchLoggingPolicy loggingPolicy;

  /** Number of starts not yet stopped. */
  protected int running;

  /** Start of the current period, in nanoseconds. */
  protected long startNs;

  /** Highest number of starts not yet stopped seen at once. */
  protected int parallelism;

  /** Number of durations recorded. */
  protected long count;

  /** Sum of the durations recorded, in nanoseconds. */
  protected long cumulatedNs;

  /** Shortest duration recorded, in nanoseconds. */
  protected long minNs;

  /** Longest duration recorded, in nanoseconds. */
  protected long maxNs;

  /**
   * Constructor.
   *
   * @param loggingPolicy the policy giving the level at which a duration is logged
   */
  public Timer(final IStopWatchLoggingPolicy loggingPolicy) {
    this.loggingPolicy = loggingPolicy;
  }

  @Override
  public synchronized void start() {
    // Only the first of overlapping starts sets startNs; later starts join the running period.
    if (this.running == 0) {
      this.startNs = System.nanoTime();
    }
    this.running++;
    // Highest number of overlapping starts since creation or the last clearAccumulated.
    this.parallelism = Math.max(this.parallelism, this.running);
  }

  @Override
  public synchronized long stop() throws IllegalStateException {
    if (this.running == 0) {
      throw new IllegalStateException("The timer is not running.");
    }
    this.running--;
    if (this.running > 0) {
      // The period goes on until its last start is stopped.
      return -1L;
    }
    // Both nanoTime readings come from this same instance's start and stop, so their difference is
    // a valid elapsed time.
    final long duration = System.nanoTime() - this.startNs;
    record(duration);
    return duration;
  }

  @Override
  public synchronized void recordTiming(final Duration duration) {
    record(duration.toNanos());
  }

  /** Adds a duration, in nanoseconds, to the statistics. */
  protected void record(final long durationNs) {
    // Called only with the lock held, from stop and recordTiming. The first record sets both
    // bounds, so min does not stay at the initial 0.
    if (this.count == 0L) {
      this.minNs = durationNs;
      this.maxNs = durationNs;
    } else {
      this.minNs = Math.min(this.minNs, durationNs);
      this.maxNs = Math.max(this.maxNs, durationNs);
    }
    this.count++;
    // A sum past Long.MAX_VALUE wraps to a negative value.
    this.cumulatedNs += durationNs;
  }

  @Override
  public synchronized void setLoggingPolicy(final IStopWatchLoggingPolicy loggingPolicy) {
    this.loggingPolicy = loggingPolicy;
  }

  @Override
  public synchronized IStopWatchLoggingPolicy getLoggingPolicy() {
    return this.loggingPolicy;
  }

  @Override
  public synchronized void clearAccumulated() {
    this.count = 0L;
    this.cumulatedNs = 0L;
    this.minNs = 0L;
    this.maxNs = 0L;
    // Restarting from running keeps the peak at least equal to the starts still open.
    this.parallelism = this.running;
  }

  @Override
  public synchronized boolean isRunning() {
    return this.running > 0;
  }

  @Override
  public synchronized long getCumulatedDuration() {
    return this.cumulatedNs;
  }

  @Override
  public synchronized long getMeanDuration() {
    // Integer division: 10 ns over 3 records gives 3 ns. With zero records the mean is 0 instead
    // of a division by zero.
    return this.count == 0L ? 0L : this.cumulatedNs / this.count;
  }

  @Override
  public synchronized long getMinDuration() {
    return this.minNs;
  }

  @Override
  public synchronized long getMaxDuration() {
    return this.maxNs;
  }

  @Override
  public synchronized long getCount() {
    return this.count;
  }

  @Override
  public synchronized int getParallelism() {
    return this.parallelism;
  }
}
