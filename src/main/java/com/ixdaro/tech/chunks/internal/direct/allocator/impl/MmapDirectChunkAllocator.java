package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

/**
 * Implementation of {@link ADirectChunkAllocator} using a {@link
 * MmapNativeMemoryAllocator}.
 *
 */
public class MmapDirectChunkAllocator extends ADirectChunkAllocator {

  /** Constructor. */
  public MmapDirectChunkAllocator() {
    // Uses mmap for large sizes and Unsafe for small ones, as decided by MMAP_THRESHOLD.
    super(new MmapNativeMemoryAllocator());
  }

}
