package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics for {@link IAggregatesCache}. Only the {@link #hits} and {@link #misses} are
 * statistics.
 */
public class AggregatesCacheStatistics extends AbstractStatistics {

  /**
   * These names are both the registered statistic keys and the keys matched in getValue, so they
   * have to stay the same in both places.
   */
  protected static final String CACHE_MISSES = "Cache misses";
  protected static final String CACHE_HITS = "Cache hits";

  /**
   * Hits are counted per key so that getHits can answer per key; the total is their sum at read
   * time.
   */
  protected ConcurrentMap<IAggregatesCache.IAggregatesCacheKey, AtomicLong> hits =
      new ConcurrentHashMap<>();

  protected AtomicLong misses = new AtomicLong(0L);

  public AggregatesCacheStatistics() {
    this("Aggregates cache statistics");
  }

  /**
   * Constructor
   *
   * @param name the name of this IAggregatesCacheStatistics component
   */
  protected AggregatesCacheStatistics(String name) {
    super(name);

    // Register statistics
    this.registerStandaloneStatistic(CACHE_HITS);
    this.registerStandaloneStatistic(CACHE_MISSES);
  }

  /** Clear all the registered hits and misses. */
  protected void reset() {
    this.hits.clear();
    this.misses.set(0L);
  }

  @Override
  protected void enableStandaloneStatistics() {
    // Turning statistics on or off clears the counts, so every collection period starts at zero.
    reset();
  }

  @Override
  protected void disableStandaloneStatistics() {
    reset();
  }

  @Override
  protected Class<?> getType(String statisticName) {
    return Long.class;
  }

  @Override
  protected Object getValue(String statisticName) throws Exception {
    if (CACHE_HITS.equals(statisticName)) {
      // The sum is built from live counters without a lock, so it may mix values from concurrent
      // updates.
      return this.hits.values().stream().map(AtomicLong::get).reduce(0L, Long::sum);
    } else if (CACHE_MISSES.equals(statisticName)) {
      return this.misses.get();
    }
    return null;
  }

  /** Record a new miss. */
  public void recordCacheMiss() {
    this.misses.incrementAndGet();
  }

  /**
   * @param key A cache key.
   * @return The current number of hits to get the value associated with given key.
   */
  public long getHits(IAggregatesCache.IAggregatesCacheKey key) {
    final AtomicLong count = this.hits.get(key);
    return count != null ? count.get() : 0;
  }

  /**
   * Record a new hit with given cache key.
   *
   * @param key A cache key.
   */
  public void recordCacheHit(IAggregatesCache.IAggregatesCacheKey key) {
    // computeIfAbsent gives one counter per key even when threads race, so no increment is lost.
    this.hits.computeIfAbsent(key, k -> new AtomicLong(0L)).incrementAndGet();
  }
}
