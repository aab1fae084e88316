package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

/**
 * Implementation of {@link ADirectChunkAllocator} using an {@link UnsafeNativeMemoryAllocator}.
 */
public class DirectChunkAllocator extends ADirectChunkAllocator {

  /** Constructor. */
  public DirectChunkAllocator() {
    // Every chunk allocation goes through the plain unsafe native allocator, with no slab caching.
    super(new UnsafeNativeMemoryAllocator());
  }

}
