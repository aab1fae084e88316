package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

/**
 * A class to reserve, or allocate a block of memory.
 */
public class BlockAllocator extends ABlockAllocator {

  /**
   * Create a new instance of {@link BlockAllocator}.
   *
   * @param tracker {@link ISlabMemoryTracker} used to update the amount of reserved or cache memory
   * @param size of a memory block used by this allocator
   * @param blockSize the size of a pre-allocated block for future reservation
   * @param useHugePage Indicates if this allocator should use huge pages
   */
  public BlockAllocator(
      final ISlabMemoryTracker tracker,
      final long size,
      final long blockSize,
      final boolean useHugePage) {
    super(tracker, size, blockSize, useHugePage);
  }

  @Override
  protected long virtualAlloc(final long blockSize) {
    return IPlatform.CURRENT_PLATFORM.virtualAlloc(blockSize, this.useHugePage);
  }

  @Override
  protected void doAllocate(final long address, final long size) {
    // Reserved before commit so the direct memory accounting covers the memory while it is
    // committed.
    PlatformOperations.reserveDirectMemory(size);
    try {
      IPlatform.CURRENT_PLATFORM.commit(address, size, this.useHugePage);
    } catch (final OutOfMemoryError e) {
      // unreserve space before throwing OOME
      PlatformOperations.unreserveDirectMemory(size);
      throw e;
    }
  }

  @Override
  protected void doFree(final long address, final long size) {
    // Decommit comes first; the mapping stays until doRelease unmaps the whole block.
    IPlatform.CURRENT_PLATFORM.decommit(address, size);
    PlatformOperations.unreserveDirectMemory(size);
  }

  @Override
  protected void doRelease(final long baseAddress, final long blockSize) {
    IPlatform.CURRENT_PLATFORM.munmap(baseAddress, blockSize);
  }

  @Override
  protected int updateCacheMemoryAfterRelease() {
    final int nbBlocks = super.updateCacheMemoryAfterRelease();
    // One unreservation of size per block released from cache, matching the reservation made when
    // it was allocated.
    for (int i = 0; i < nbBlocks; ++i) {
      PlatformOperations.unreserveDirectMemory(this.size);
    }
    return nbBlocks;
  }

  @Override
  protected void addCacheMemory(final long v) {
    super.addCacheMemory(v);
    // Cache memory is counted both in this allocator's tracker and in the platform tracker.
    PlatformOperations.memoryTracker().addCacheMemory(v);
  }
}
