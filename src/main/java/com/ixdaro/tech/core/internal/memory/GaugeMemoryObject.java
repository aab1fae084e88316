package com.ixdaro.tech.core.internal.memory;

import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/** Simple object used to register gauges on memory method. */
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GaugeMemoryObject implements AutoCloseable {

  /**
   * Holds the close handles of the registered gauges, which are released together in close().
   */
  final List<AutoCloseable> gauges = new ArrayList<>();

  /** Creates the object and registers its off-heap memory gauges. */
  public static GaugeMemoryObject create() {
    // The constructor is private, so every instance goes through here and always has its gauges
    // registered.
    final GaugeMemoryObject root = new GaugeMemoryObject();
    root.initMetrics();
    return root;
  }

  private void initMetrics() {
    // Passing this as the state object ties the gauge to this instance through a weak reference
    // only. Once the object is collected, the gauge stops itself even if close() was never called.
    this.gauges.add(
        MetricsUtil.registerGauge(
            new MetricsUtil.GaugeInfo(
                "application.off_heap.used", Map.of()),
            this,
            GaugeMemoryObject::getUsedDirectMemory));
    this.gauges.add(
        MetricsUtil.registerGauge(
            new MetricsUtil.GaugeInfo(
                "application.off_heap.committed", Map.of()),
            this,
            GaugeMemoryObject::getReservedDirectMemory));
  }

  @Override
  public void close() throws Exception {
    // Attempts to close all gauges even if an exception occurs in one of the close.
    // The first exception is thrown, the following ones are added to it as suppressed.
    // Also note that this is closing the gauges and not the objects they work on.
    Exception error = null;
    for (AutoCloseable gauge : gauges) {
      try {
        gauge.close();
      } catch (Exception gaugeError) {
        if (error == null) {
          error = gaugeError;
        } else {
          error.addSuppressed(gaugeError);
        }
      }
    }
    // Cleared even after a failure, so a second close() does not try to close the same gauges
    // again.
    gauges.clear();
    if (error != null) {
      throw error;
    }
  }

  /**
   * The argument only satisfies the gauge extractor signature; the value is process-wide.
   */
  private static long getUsedDirectMemory(GaugeMemoryObject obj) {
    return com.ixdaro.tech.core.api.memory.MemoryUtil.getUsedDirectMemory();
  }

  private static long getReservedDirectMemory(GaugeMemoryObject obj) {
    return com.ixdaro.tech.core.api.memory.MemoryUtil.getReservedDirectMemory();
  }
}
