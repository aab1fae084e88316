package com.ixdaro.tech.core.internal.metrics;

import java.util.Map;

public class MemoryMetricsUtil {

  private MemoryMetricsUtil() {
    throw new UnsupportedOperationException("This class should not be instantiated");
  }

  /**
   * Sends metrics about off-heap memory allocation (both amount of memory allocated and number of
   * allocations).
   *
   * @param size the size allocated off-heap.
   * @param nodeId the node id of the pool where the memory has been allocated.
   */
  public static void sendAllocateMetrics(final long size, final int nodeId) {
    // Each call builds the instruments through the meter builder, and the node id is sent as a
    // string tag.
    MetricsUtil.sendHistogram(
        "application.off_heap.allocate.size",
        Map.of("node.id", String.valueOf(nodeId)),
        size);
    // The single-argument overload adds 1, which is the same increment the free path passes
    // explicitly.
    MetricsUtil.sendSum(
        "application.off_heap.allocate.hits",
        Map.of("node.id", String.valueOf(nodeId)));
  }

  /**
   * Sends metrics about off-heap memory deallocation (both amount of memory freed and number of
   * deallocations).
   *
   * @param size the size freed off-heap.
   * @param nodeId the node id of the pool where the memory has been allocated.
   */
  public static void sendFreeMetrics(final long size, final int nodeId) {
    MetricsUtil.sendHistogram(
        "application.off_heap.free.size",
        Map.of("node.id", String.valueOf(nodeId)),
        size);
    MetricsUtil.sendSum(
        "application.off_heap.free.hits",
        Map.of("node.id", String.valueOf(nodeId)),
        1L);
  }
}
