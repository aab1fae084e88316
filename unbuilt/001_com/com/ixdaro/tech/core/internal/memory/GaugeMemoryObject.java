/*
 * Publishes the used and reserved direct memory from the api-level MemoryUtil as two observed
 * gauges. Both are registered through MetricsUtil.registerGauge with this object as the weakly
 * held state. The static create method builds the instance and registers both gauges before
 * returning it. close closes every registered gauge, keeps the first failure and attaches later
 * ones as suppressed, so one failing gauge does not stop the others from closing.
 */
package com.ixdaro.tech.core.internal.memory;

import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import io.opentelemetry.api.common.Attributes;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * {@link GaugeMemoryObject} registers the gauges updating the atoti.application.off_heap.used and
 * atoti.application.off_heap.committed metrics values.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class GaugeMemoryObject implements AutoCloseable {

  /**
   * Holds the handles returned by registerGauge; close empties it, so a second close finds nothing
   * to close.
   */
  private final List<AutoCloseable> gauges = new ArrayList<>();

  public static GaugeMemoryObject create() {
    GaugeMemoryObject root = new GaugeMemoryObject();
    // Registration must follow construction because each gauge needs this instance as its state;
    // the private constructor leaves create as the only entry point.
    root.initMetrics();
    return root;
  }

  private void initMetrics() {
    // registerGauge prefixes "atoti.", so this gauge is published as
    // atoti.application.off_heap.used.
    gauges.add(
        MetricsUtil.registerGauge(
            new MetricsUtil.GaugeInfo(("application.off_heap.used"), Attributes.empty()),
            this,
            GaugeMemoryObject::getUsedDirectMemory));
    gauges.add(
        MetricsUtil.registerGauge(
            new MetricsUtil.GaugeInfo(
                ("application.off_heap.committed"), Attributes.empty()),
            this,
            GaugeMemoryObject::getReservedDirectMemory));
  }

  @Override
  public void close() throws Exception {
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
    gauges.clear();
    if (null != error) {
      throw error;
    }
  }

  private static long getUsedDirectMemory(GaugeMemoryObject obj) {
    return com.ixdaro.tech.core.api.memory.MemoryUtil.getUsedDirectMemory();
  }

  private static long getReservedDirectMemory(GaugeMemoryObject obj) {
    return com.ixdaro.tech.core.api.memory.MemoryUtil.getReservedDirectMemory();
  }
}
