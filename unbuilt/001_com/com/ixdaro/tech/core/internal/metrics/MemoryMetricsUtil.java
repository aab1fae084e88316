/*
 * Reports off-heap allocations and releases, each as a size histogram plus a count of one, tagged
 * with the node id; MetricsUtil adds the "atoti." prefix to every name.
 */
package com.ixdaro.tech.core.internal.metrics;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;

public class MemoryMetricsUtil {

  public static final AttributeKey<Long> NODE_ID_ATTRIBUTE = AttributeKey.longKey("node.id");

  private MemoryMetricsUtil() {
    throw new UnsupportedOperationException("This class should not be instantiated");
  }

  public static void sendAllocateMetrics(long size, int nodeId) {
    // The int node id is widened because the attribute key holds a long.
    Attributes tags = Attributes.of(NODE_ID_ATTRIBUTE, (long) nodeId);
    MetricsUtil.sendHistogram("application.off_heap.allocate.size", tags, size);
    // The two-argument sendSum adds 1, the same value sendFreeMetrics passes explicitly.
    MetricsUtil.sendSum("application.off_heap.allocate.hits", tags);
  }

  public static void sendFreeMetrics(long size, int nodeId) {
    Attributes tags = Attributes.of(NODE_ID_ATTRIBUTE, (long) nodeId);
    MetricsUtil.sendHistogram("application.off_heap.free.size", tags, size);
    MetricsUtil.sendSum("application.off_heap.free.hits", tags, 1);
  }
}
