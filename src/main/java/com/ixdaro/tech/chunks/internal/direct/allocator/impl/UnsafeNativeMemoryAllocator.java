/*
 * Allocates and frees native memory directly through UnsafeUtil, keeping the platform's
 * direct-memory reservation and the memory metrics in step with each call. Node ids are only
 * passed on to the metrics.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.core.internal.metrics.MemoryMetricsUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

/** Implementation of {@link INativeMemoryAllocator} relying on {@link UnsafeUtil}. */
public class UnsafeNativeMemoryAllocator implements INativeMemoryAllocator {

  @Override
  public long allocateMemory(final long bytes, final int nodeId) {
    // The reservation is taken before the OS allocation; if that allocation throws
    // OutOfMemoryError, the reservation is released and the error rethrown, and metrics are sent
    // only after a successful allocation.
    PlatformOperations.reserveDirectMemory(bytes);
    try {
      final long address = UnsafeUtil.allocateMemory(bytes);
      MemoryMetricsUtil.sendAllocateMetrics(bytes, nodeId);
      return address;
    } catch (OutOfMemoryError e) {
      PlatformOperations.unreserveDirectMemory(bytes);
      throw e;
    }
  }

  @Override
  public void freeMemory(final long address, final long bytes, final int nodeId) {
    // The reservation is released for the given byte count, so callers must pass the same size
    // they allocated.
    PlatformOperations.unreserveDirectMemory(bytes);
    UnsafeUtil.freeMemory(address);
    MemoryMetricsUtil.sendFreeMetrics(bytes, nodeId);
  }

  @Override
  public int getNode() {
    return 0;
  }
}
