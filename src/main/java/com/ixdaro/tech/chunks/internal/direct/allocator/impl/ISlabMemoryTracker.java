package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

/**
 * Accounting hooks for slab memory: reserved and cached byte totals, and the limits that govern
 * caching.
 */
public interface ISlabMemoryTracker {
  /**
   * @return whether to use the cache or not
   */
  boolean useCache();

  /**
   * @return the ratio of memory which can be cached
   */
  double getCacheRatio();

  /**
   * @return the maximum amount of memory allocatable
   */
  long getMaxMemory();

  /**
   * @param delta the amount of memory reserved
   */
  void addReservedMemory(long delta);

  /**
   * @return the amount of memory reserved
   */
  long getReservedMemory();

  /**
   * @param delta the amount of memory cached
   */
  void addCacheMemory(long delta);

  /**
   * @return the amount of memory cached
   */
  long getCacheMemory();
}
