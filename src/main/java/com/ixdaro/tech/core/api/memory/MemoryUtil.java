package com.ixdaro.tech.core.api.memory;

import com.ixdaro.tech.core.internal.memory.DirectMemoryTracker;

/** Figures on the direct (off-heap) memory of the process. */
public final class MemoryUtil {

  private MemoryUtil() {}

  /**
   * Gets the direct memory in use.
   *
   * @return the number of bytes of direct memory in use
   */
  public static long getUsedDirectMemory() {
    // Each call reads the tracker anew, so two separate calls give figures that need not describe
    // the same moment.
    return DirectMemoryTracker.getTotalUsedMemory();
  }

  /**
   * Gets the direct memory reserved, including the memory the allocators keep in cache.
   *
   * @return the number of bytes of direct memory reserved
   */
  public static long getReservedDirectMemory() {
    return DirectMemoryTracker.getTotalReservedMemory();
  }
}
