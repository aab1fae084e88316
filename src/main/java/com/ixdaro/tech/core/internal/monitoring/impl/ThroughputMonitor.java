package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A monitor that computes throughput.
 *
 * <p>In detail, the following keys are supported:
 *
 * <ul>
 *   <li>{@link #THROUGHPUT} the actual throughput in the last time interval, i.e., the number of
 *   records per second since the last reset</li>
 *   <li>{@link #TOTAL} total number of records recorded</li>
 *
 * </ul>
 */
public class ThroughputMonitor extends AbstractMonitor {

  /**
   * Supported key indicating the throughput.
   */
  public static final String THROUGHPUT = "THROUGHPUT";

  /**
   * Supported key indicating the total quantity.
   */
  public static final String TOTAL = "TOTAL";

  private static final Set<String> KEYS = new HashSet<>();

  static {
    KEYS.add(THROUGHPUT);
    KEYS.add(TOTAL);
  }

  /**
   * Set at construction and on each reset, so throughput before any reset is measured from
   * construction.
   */
  private final AtomicLong startTime;

  private final AtomicLong totalQuantity;

  /**
   * Creates a new instance with a specified name.
   *
   * @param name name of the monitor
   */
  public ThroughputMonitor(final String name) {
    super(name);
    this.startTime = new AtomicLong(System.nanoTime());
    this.totalQuantity = new AtomicLong();
  }

  @Override
  public Set<String> getSupportedKeys() {
    return KEYS;
  }

  /**
   * Records a delta of received records on the monitor.
   * As a result, the throughput will increase by this number.
   *
   * @param delta number of received records
   */
  public void recordDelta(final long delta) {
    // No check on sign; a negative delta lowers the total.
    this.totalQuantity.addAndGet(delta);
  }

  /**
   * Unknown keys report Object.class, unlike QuantityMonitor which reports null.
   */
  @Override
  public Class<?> getIndicatorClass(final String key) {
    if (TOTAL.equals(key)) {
      return Long.class;
    }
    if (THROUGHPUT.equals(key)) {
      return Double.class;
    }
    return Object.class;
  }

  @Override
  public Object getIndicator(final String key) {
    if (TOTAL.equals(key)) {
      return this.totalQuantity.get();
    }
    if (THROUGHPUT.equals(key)) {
      // Throughput is records per second since the last reset: 500 records after 2e9 ns gives
      // 250.0. The value is a Double; elapsed of zero gives
      // Infinity or NaN.
      final long elapsed = System.nanoTime() - this.startTime.get();
      return 1E09 * this.totalQuantity.get() / elapsed;
    }
    return null;
  }

  @Override
  public void reset() {
    // The total is cleared before the start time moves, so a concurrent read may briefly pair the
    // old start with a zero total.
    this.totalQuantity.set(0);
    this.startTime.set(System.nanoTime());
  }
}
