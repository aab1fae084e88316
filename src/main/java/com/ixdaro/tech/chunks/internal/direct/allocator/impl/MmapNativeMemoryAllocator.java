/*
 * Obtains and releases native memory for chunks. Sizes at or above MMAP_THRESHOLD come from
 * anonymous mmap and smaller ones from Unsafe. Each allocation is also charged to the
 * direct-memory reservation through PlatformOperations and reported to metrics, and freeing undoes
 * both. A block must be freed with the same size it was allocated with, so that the matching
 * release path is chosen.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.core.internal.metrics.MemoryMetricsUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.logging.Logger;

public class MmapNativeMemoryAllocator implements INativeMemoryAllocator {

  private static final Logger LOGGER = TechLoggerConstants.CHUNKS_ALLOCATION_LOGGER;

  @SuppressWarnings("deprecation")
  private static final java.util.logging.Logger OLD_LOGGER =
      java.util.logging.Logger.getLogger(MmapNativeMemoryAllocator.class.getName());

  /**
   * The threshold below which the size should be allocated through Unsafe instead of through Mmap.
   */
  public static final long MMAP_THRESHOLD =
      PropertyRegistry.getLong(IxdaRoProperty.MMAP_THRESHOLD_PROPERTY, PAGE_SIZE);

  @Override
  public long allocateMemory(final long size, int numaNodeId) {
    final long addr;
    // Equality counts as large: with the default threshold of PAGE_SIZE, a request of exactly one
    // page is mmapped.
    if (size >= MMAP_THRESHOLD) {
      addr = IPlatform.CURRENT_PLATFORM.mmapAnon(size);
    } else {
      addr = UnsafeUtil.allocateMemory(size);
    }
    // Native memory is obtained before the reservation is made, so a failed reservation leaves a
    // block that must be given back before the error propagates.
    try {
      PlatformOperations.reserveDirectMemory(size);
    } catch (OutOfMemoryError e) {
      // The reservation failed, so the native memory obtained above is released again.
      if (size >= MMAP_THRESHOLD) {
        IPlatform.CURRENT_PLATFORM.munmap(addr, size);
      } else {
        UnsafeUtil.freeMemory(addr);
      }
      // Rethrowing after the release means the caller sees the original OutOfMemoryError and
      // nothing stays mapped for this request.
      throw e;
    }
    // Metrics are sent only once both the memory and its reservation are in place.
    MemoryMetricsUtil.sendAllocateMetrics(size, numaNodeId);
    return addr;
  }

  @Override
  public void freeMemory(long address, long size, int numaNodeId) {
    // This must take the same branch allocateMemory took for this size, because munmap and the
    // Unsafe free are not interchangeable.
    if (size >= MMAP_THRESHOLD) {
      try {
        IPlatform.CURRENT_PLATFORM.munmap(address, size);
        PlatformOperations.unreserveDirectMemory(size);
        // The metrics and the MemoryTracker must be updated under the same condition
        MemoryMetricsUtil.sendFreeMetrics(size, numaNodeId);
      } catch (OutOfMemoryError e) {
        // If munmap throws, the reservation and metrics are left unchanged for this block, and the
        // error is logged rather than rethrown, so the caller carries on.
        LoggerSwitcher.severe(
            OLD_LOGGER,
            LOGGER,
            () ->
                "Freeing memory threw an OutOfMemoryError! munmap was not able to free "
                    + size
                    + " bytes at address "
                    + address
                    + ". Unspecified behavior might happen, and the application might get killed"
                    + " by the OS. Please make sure that max_map_count is set to a high enough"
                    + " number. Increase it via "
                    + "\"sudo sysctl vm.max_map_count=my_number_of_mappings\". For a start you can"
                    + " try amount_of_memory/512KiB as number of mappings.",
            e);
      }
    } else {
      UnsafeUtil.freeMemory(address);
      // The reservation is released only after the memory itself has been freed.
      PlatformOperations.unreserveDirectMemory(size);
      // The metrics and the MemoryTracker must be updated under the same condition
      MemoryMetricsUtil.sendFreeMetrics(size, numaNodeId);
    }
  }

  @Override
  public int getNode() {
    // No node placement is done here; the numaNodeId arguments only feed the metrics.
    return 0;
  }
}
