package com.ixdaro.tech.chunks.internal.direct.allocator;

/** An allocator interface to get free blocks. */
public interface IBlockAllocator {

  /** The NULL pointer is defined here by -1 */
  long NULL_POINTER = -1L;

  /** @return the total size in bytes returns the entire size of space managed by the allocator */
  long size();

  /**
   * Allocate space for a single block
   *
   * @return the pointer to the allocated space
   */
  long allocate();

  /**
   * Free allocated space which starts at the pointer
   *
   * @param pointer pointer to the allocated space
   */
  void free(long pointer);

  /** Release all allocations done by this allocator */
  void release();

  /** @return true if block allocator has a cache */
  boolean hasCache();

  /**
   * Try to evict a block from cache
   *
   * @param bytesToEvict bytes to evict
   * @return actually evicted bytes
   */
  long cacheEvictOperation(long bytesToEvict);
}
