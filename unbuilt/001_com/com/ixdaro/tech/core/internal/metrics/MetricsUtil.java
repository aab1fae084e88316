package com.ixdaro.tech.core.internal.metrics;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.BatchCallback;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.MeterBuilder;
import io.opentelemetry.api.metrics.ObservableDoubleGauge;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class offers utility methods to send metrics. It relies on OpenTelemetry for collecting and
 * sending metrics.
 */
public final class MetricsUtil {

  private MetricsUtil() {}

  public record GaugeInfo(String name, Attributes tags) {}

  public record GaugeSpec<S>(GaugeInfo gaugeInfo, ToDoubleFunction<S> valueExtractor) {}

  private static final Logger LOGGER = TechLoggerConstants.OBSERVABILITY_LOGGER;
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(MetricsUtil.class);

  public static OpenTelemetry getEffectiveOtelInstance() {
    return Observability.getEffectiveOtelInstance();
  }

  public static MeterBuilder getMeterBuilder() {
    // Every metric from this class is reported under this instrumentation scope name and version.
    return getEffectiveOtelInstance().meterBuilder("atoti.server").setInstrumentationVersion("6.2.2");
  }

  /**
   * Registers a gauge whose value is extracted from the given state object.
   *
   * @param gaugeInfo Gauge information: name and tags
   * @param stateObject Object the gauge value is extracted from
   * @param gaugeValueExtractor Function allowing the value extraction from the stateObject
   * @return An {@link AutoCloseable} whose {@link AutoCloseable#close() close()} removes the
   *     registered gauge
   */
  public static <T> AutoCloseable registerGauge(
      GaugeInfo gaugeInfo, T stateObject, ToDoubleFunction<T> gaugeValueExtractor) {
    // The name gets the "atoti." prefix here, so callers pass names without it.
    return GaugeScope.of(
        addAtotiNamespace(gaugeInfo.name), gaugeInfo.tags, stateObject, gaugeValueExtractor);
  }

  @SafeVarargs
  public static <T, S> AutoCloseable registerGauges(
      T stateObject, Function<T, S> snapshotSupplier, GaugeSpec<S>... gauges) {
    // The batch callback needs a first measurement, so an empty list is rejected before any
    // instrument is built.
    if (gauges.length == 0) {
      throw new IllegalArgumentException("At least one gauge must be provided.");
    }
    return BatchGaugeScope.of(stateObject, snapshotSupplier, List.of(gauges));
  }

  /**
   * send sum value to Open Telemetry. That helps in aggregating different ints metrics that
   * increase and decrease, and provided as delta.
   *
   * @param name metric name
   * @param tags metric tags
   */
  public static void sendSum(String name, Attributes tags) {
    sendSum(name, tags, 1);
  }

  /**
   * send sum value to Open Telemetry. That helps in aggregating different ints metrics that
   * increase and decrease, and provided as delta.
   *
   * @param name metric name
   * @param tags metric tags
   * @param value aggregation value
   */
  public static void sendSum(String name, Attributes tags, long value) {
    // An up-down counter accepts negative values, so a decrease is sent as a negative delta.
    getMeterBuilder()
        .build()
        .upDownCounterBuilder(addAtotiNamespace(name))
        .build()
        .add(value, tags);
  }

  /**
   * Increments the counter by 1
   *
   * @param name metric name
   */
  public static void sendCounter(String name) {
    sendCounter(name, Attributes.empty());
  }

  /**
   * Increments the counter by 1
   *
   * @param name metric name
   * @param tags metric tags
   */
  public static void sendCounter(String name, Attributes tags) {
    sendCounter(name, tags, 1);
  }

  /**
   * Increments the counter by value
   *
   * @param name metric name
   * @param tags metric tags
   * @param value increment value
   */
  public static void sendCounter(String name, Attributes tags, long value) {
    // A monotonic counter: negative values are not valid here, use sendSum for deltas that can go
    // down.
    getMeterBuilder().build().counterBuilder(addAtotiNamespace(name)).build().add(value, tags);
  }

  /**
   * Records a histogram measurement
   *
   * @param name metric name
   * @param tags metric tags
   * @param value histogram measurement
   */
  public static void sendHistogram(String name, Attributes tags, double value) {
    getMeterBuilder().build().histogramBuilder(addAtotiNamespace(name)).build().record(value, tags);
  }

  /**
   * Records metric as duration in milliseconds. Time calculated as difference between start time
   * and current time
   *
   * @param startNanos start time in nanoseconds
   * @param metricName metric name
   * @param tags metric tags
   */
  public static void recordDuration(long startNanos, String metricName, Attributes tags) {
    // Divides by a double so fractions of a millisecond are kept; for example 2,500,000 ns gives
    // 2.5 ms.
    double durationMs = (System.nanoTime() - startNanos) / 1_000_000.0;
    MetricsUtil.sendHistogram(metricName, tags, durationMs);
  }

  /**
   * Callback for a single gauge that holds its source weakly, so registering a gauge does not keep
   * the source alive.
   */
  private static class WeakReferenceAccess<T> implements Consumer<ObservableDoubleMeasurement> {

    private final WeakReference<T> targetRef;
    private final ToDoubleFunction<T> extractor;
    private final Attributes attributes;
    /**
     * Set just after the gauge is built, since the gauge only exists once this callback has been
     * passed to it.
     */
    private final AtomicReference<AutoCloseable> callbackRef = new AtomicReference<>();

    public WeakReferenceAccess(T source, ToDoubleFunction<T> extractor, Attributes attributes) {
      this.targetRef = new WeakReference<>(source);
      this.extractor = extractor;
      this.attributes = attributes;
    }

    public void setCallbackRef(AutoCloseable ref) {
      callbackRef.set(ref);
    }

    @Override
    public void accept(ObservableDoubleMeasurement observableDoubleMeasurement) {
      T target = targetRef.get();
      if (target != null) {
        try {
          // An exception from the extractor is logged and that reading is skipped, so one failing
          // gauge cannot break the whole collection cycle.
          observableDoubleMeasurement.record(extractor.applyAsDouble(target), attributes);
        } catch (Exception e) {
          LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
              .atInfo()
              .setCause(e)
              .log(() -> "Cannot record metric");
        }
      } else {
        // Remove callback registration as the target was GC'ed
        AutoCloseable ref = callbackRef.getAndSet(null);
        if (ref != null) {
          try {
            ref.close();
          } catch (Exception e) {
            LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
                .atWarn()
                .setCause(e)
                .log(() -> "Cannot stop metric");
          }
        }
      }
    }
  }

  private static String addAtotiNamespace(String name) {
    // For example "application.off_heap.used" becomes "atoti.application.off_heap.used".
    return "atoti." + name;
  }

  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private static class GaugeScope implements AutoCloseable {

    private final ObservableDoubleGauge gauge;

    public static <U> GaugeScope of(
        String name, Attributes tags, U source, ToDoubleFunction<U> extractor) {
      ObservableDoubleGauge gauge = createOtelGauge(name, tags, source, extractor);
      return new GaugeScope(gauge);
    }

    @Override
    public void close() {
      gauge.close();
    }

    private static <T> ObservableDoubleGauge createOtelGauge(
        String name, Attributes tags, T source, ToDoubleFunction<T> extractor) {
      // Source, extractor and tags are captured here; the tags go on every recorded value.
      WeakReferenceAccess<T> weakReferenceAccess =
          new WeakReferenceAccess<>(source, extractor, tags);

      ObservableDoubleGauge gauge =
          getMeterBuilder()
              .build()
              .gaugeBuilder(name)
              .buildWithCallback(weakReferenceAccess);

      // Until this runs, a callback that finds the source collected has nothing to close, so the
      // gauge stays registered until closed explicitly.
      weakReferenceAccess.setCallbackRef(gauge);
      return gauge;
    }
  }

  /**
   * Batch version: one snapshot per collection feeds every gauge in the group, so all values come
   * from the same state.
   */
  private static class WeakReferenceGroupAccess<T, S> implements Runnable {

    private final WeakReference<T> targetRef;
    private final Function<T, S> snapshotSupplier;
    private final List<GaugeSpec<S>> gauges;
    private final List<ObservableDoubleMeasurement> measurements;
    private final AtomicReference<AutoCloseable> callbackRef = new AtomicReference<>();

    WeakReferenceGroupAccess(
        T source,
        Function<T, S> snapshotSupplier,
        List<GaugeSpec<S>> gauges,
        List<ObservableDoubleMeasurement> measurements) {
      this.targetRef = new WeakReference<>(source);
      this.snapshotSupplier = snapshotSupplier;
      this.gauges = gauges;
      this.measurements = measurements;
    }

    void setCallbackRef(AutoCloseable ref) {
      callbackRef.set(ref);
    }

    @Override
    public void run() {
      T target = targetRef.get();
      if (target != null) {
        try {
          S snapshot = snapshotSupplier.apply(target);
          // Measurements are paired with gauge specs by index, which relies on both lists being
          // built in the same order.
          for (int i = 0; i < gauges.size(); i++) {
            GaugeSpec<S> gauge = gauges.get(i);
            measurements
                .get(i)
                .record(gauge.valueExtractor().applyAsDouble(snapshot), gauge.gaugeInfo().tags());
          }
        } catch (Exception e) {
          LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
              .atInfo()
              .setCause(e)
              .log(() -> "Cannot record metric");
        }
      } else {
        // Closing the batch callback unregisters the whole group at once.
        AutoCloseable ref = callbackRef.getAndSet(null);
        if (ref != null) {
          try {
            ref.close();
          } catch (Exception e) {
            LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
                .atWarn()
                .setCause(e)
                .log(() -> "Cannot stop metric");
          }
        }
      }
    }
  }

  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private static class BatchGaugeScope implements AutoCloseable {

    private final BatchCallback callback;

    static <T, S> BatchGaugeScope of(
        T source, Function<T, S> snapshotSupplier, List<GaugeSpec<S>> gauges) {
      Meter meter = getMeterBuilder().build();
      List<ObservableDoubleMeasurement> measurements = new ArrayList<>(gauges.size());
      for (GaugeSpec<S> gauge : gauges) {
        // Observers are created in the order of the specs so that index i matches spec i in run().
        measurements.add(
            meter.gaugeBuilder(addAtotiNamespace(gauge.gaugeInfo().name())).buildObserver());
      }

      WeakReferenceGroupAccess<T, S> weakReferenceAccess =
          new WeakReferenceGroupAccess<>(source, snapshotSupplier, gauges, measurements);
      // The batch API takes one measurement followed by a varargs array, so the first is passed
      // alone and the rest as an array.
      ObservableMeasurement[] additionalMeasurements =
          measurements.subList(1, measurements.size()).toArray(new ObservableMeasurement[0]);
      BatchCallback callback =
          meter.batchCallback(weakReferenceAccess, measurements.getFirst(), additionalMeasurements);
      weakReferenceAccess.setCallbackRef(callback);
      return new BatchGaugeScope(callback);
    }

    @Override
    public void close() {
      callback.close();
    }
  }
}
