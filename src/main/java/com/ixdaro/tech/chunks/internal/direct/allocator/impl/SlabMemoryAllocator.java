package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

/**
 * Manages the memory space of the process through a slab allocator.<br>
 *
 * <p>The maximum amount of off-heap memory to be used is measured only from the allocations that
 * perform through this class.
 */
public class SlabMemoryAllocator extends ASlabMemoryAllocator {

  public SlabMemoryAllocator(final IThreadPoolSelector poolSelector) {
    this(PlatformOperations.getMaxDirectMemory(), RATIO, poolSelector);
  }

  protected SlabMemoryAllocator(
      final long maxMemory, final double cacheRatio, final IThreadPoolSelector poolSelector) {
    super(maxMemory, cacheRatio, poolSelector);
  }

  @Override
  protected IBlockAllocatorFactory createBlockAllocatorFactory(final int nodeId) {
    // Each factory call builds a new BlockAllocator sharing this allocator's tracker, so every
    // block counts against the same budget; init() runs before the allocator is handed out.
    return (size, blockSize, useHugePage) -> {
      final BlockAllocator ba = new BlockAllocator(tracker, size, blockSize, useHugePage);
      ba.init();
      return ba;
    };
  }

  @Override
  protected boolean hasEnoughMemorySpace(long size) {
    // Strict comparison: a request that would exactly fill the remaining budget is refused.
    return size < tracker.getMaxMemory() - tracker.getReservedMemory();
  }

  @JmxAttribute(desc = "Max Direct Memory")
  @Override
  public String getMaxDirectMemory() {
    return super.getMaxDirectMemory();
  }
}
