package com.ixdaro.tech.chunks.internal.thread;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;

/**
 * An interface to be implemented by any thread that wishes to have a custom memory allocation
 * strategy when working with chunks.
 *
 */
public interface IThreadWithChunkAllocator {

  /**
   * Returns the {@link IVectorAllocator} used by the thread to allocate the data vector with
   * provided settings or null.
   *
   * @param settings of allocated vector
   * @param build    are we inserting or editing
   *
   * @return an allocator if one is defined, else null
   */
  IVectorAllocator getVectorAllocator(IAllocationSettings settings, boolean build);

  /**
   * Sets the {@link IVectorAllocator} used by the thread to allocate the data vector with provided
   * settings and mode.
   *
   * @param settings of allocated vector
   * @param allocator of the vector
   * @param build    are we inserting or editing
   */
  void setVectorAllocator(IAllocationSettings settings, IVectorAllocator allocator, boolean build);
}
