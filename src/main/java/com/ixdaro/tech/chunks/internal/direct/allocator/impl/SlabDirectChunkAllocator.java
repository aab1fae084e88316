package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

/** Implementation of {@link ADirectChunkAllocator} using a {@link SlabMemoryAllocator}. */
public class SlabDirectChunkAllocator extends ADirectChunkAllocator {

  /** Constructor. */
  public SlabDirectChunkAllocator() {
    // With no selector given, the transaction thread pool is used.
    super(new SlabMemoryAllocator(ThreadPoolSelectors.TRANSACTION_POOL));
  }

  /**
   * Constructor.
   * 
   * @param poolSelector the selector of the thread pool
   */
  public SlabDirectChunkAllocator(IThreadPoolSelector poolSelector) {
    super(new SlabMemoryAllocator(poolSelector));
  }

}
