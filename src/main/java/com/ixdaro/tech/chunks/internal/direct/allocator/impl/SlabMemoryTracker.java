/*
 * Holds a fixed memory limit and two running byte totals, reserved and cached, in LongAdder
 * counters so many threads can add to them without a lock. useCache compares the cached share of
 * the limit against the ratio. A sum read while other threads are adding is not an atomic
 * snapshot.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import java.util.concurrent.atomic.LongAdder;

/** Tracks the memory usage of a slab allocator. */
class SlabMemoryTracker implements ISlabMemoryTracker {
  private final boolean cacheEnabled;
  private final double cacheRatio;
  private final long maxMemory;
  private final LongAdder reservedMemory = new LongAdder();
  private final LongAdder cacheMemory = new LongAdder();

  public SlabMemoryTracker(boolean cacheEnabled, double cacheRatio, long maxMemory) {
    this.cacheEnabled = cacheEnabled;
    this.cacheRatio = cacheRatio;
    this.maxMemory = maxMemory;
  }

  @Override
  public long getMaxMemory() {
    return maxMemory;
  }

  @Override
  public double getCacheRatio() {
    return cacheRatio;
  }

  @Override
  public boolean useCache() {
    if (cacheEnabled) {
      // With maxMemory 1000 and ratio 0.25, a cache total of 200 gives 0.2 and caching stays on,
      // while 250 gives exactly 0.25 and turns it off.
      return (getCacheMemory() / (double) (maxMemory)) < cacheRatio;
    }
    return false;
  }

  @Override
  public void addReservedMemory(long size) {
    reservedMemory.add(size);
  }

  @Override
  public long getReservedMemory() {
    return reservedMemory.sum();
  }

  @Override
  public void addCacheMemory(long size) {
    cacheMemory.add(size);
  }

  @Override
  public long getCacheMemory() {
    return cacheMemory.sum();
  }
}
