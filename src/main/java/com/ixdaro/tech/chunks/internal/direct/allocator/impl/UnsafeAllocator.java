package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.direct.allocator.IBlockAllocator;
import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

/** Wrapper around {@link UnsafeUtil#allocateMemory(long)}. */
public class UnsafeAllocator implements IBlockAllocator {

  protected final long size;

  public UnsafeAllocator(final long size) {
    this.size = size;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public long allocate() {
    // The JVM direct memory budget is reserved before the native allocation so the allocation
    // counts against the limit.
    PlatformOperations.reserveDirectMemory(size);
    try {
      return UnsafeUtil.allocateMemory(size);
    } catch (OutOfMemoryError e) {
      // The OS is out of memory, so the reservation made above is released again.
      PlatformOperations.unreserveDirectMemory(size);
      throw e;
    }
  }

  @Override
  public void free(final long address) {
    UnsafeUtil.freeMemory(address);
    // Every block has the same size, so the fixed size is released regardless of which address is
    // freed.
    PlatformOperations.unreserveDirectMemory(size);
  }

  @Override
  public void release() {
    // Nothing to do, this instance does not allocate big blocks and free them in small parts.
  }

  @Override
  public boolean hasCache() {
    return false;
  }

  @Override
  public long cacheEvictOperation(long bytes) {
    return 0L;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [size=" + size + "]";
  }
}
