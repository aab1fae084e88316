package com.ixdaro.tech.core.internal.metrics;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.MeterBuilder;
import io.opentelemetry.api.metrics.ObservableDoubleGauge;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/** Methods to send metrics through OpenTelemetry. */
public final class MetricsUtil {

  private MetricsUtil() {}

  /** This record is used to register gauges. It is used to store the name and the tags. */
  public record GaugeInfo(String name, Map<String, String> tags) {}

  private static final Logger LOGGER = TechLoggerConstants.OBSERVABILITY_LOGGER;

  /** Old logger, only used for logging when using {@link java.util.logging}. */
  private static final java.util.logging.Logger OLD_LOGGER =
      java.util.logging.Logger.getLogger(MetricsUtil.class.getName());

  /**
   * Gets the effective OpenTelemetry instance to be used by the application.
   *
   * <p>OpenTelemetry is loaded by the {@link Observability} class.
   *
   * @return the effective OpenTelemetry instance.
   */
  public static OpenTelemetry getEffectiveOtelInstance() {
    return Observability.getEffectiveOtelInstance();
  }

  /**
   * Gets the meter builder for metrics.
   *
   * <p>The instrumentation scope name is set to {@code atoti.server} and the instrumentation scope
   * version is set to the product version.
   *
   * @return the meter builder
   */
  public static MeterBuilder getMeterBuilder() {
    // Every metric in this class is created under this scope name and version.
    return getEffectiveOtelInstance()
        .meterBuilder("atoti.server")
        .setInstrumentationVersion("6.1.16");
  }

  /**
   * Registers a gauge measuring the given state.
   *
   * @param gaugeInfo the gauge information
   * @param stateObject the state of the gauge
   * @param gaugeValueExtractor the function to extract the state value of the gauge
   * @param <T> state type
   * @return the handle closing the gauge
   */
  public static <T> AutoCloseable registerGauge(
      GaugeInfo gaugeInfo, T stateObject, ToDoubleFunction<T> gaugeValueExtractor) {
    return GaugeScope.of(
        addAtotiNamespace(gaugeInfo.name()),
        gaugeInfo.tags(),
        stateObject,
        gaugeValueExtractor);
  }

  /**
   * Sends a counter measuring the given state stating that 1 unit has been added.
   *
   * @param name the name of the counter
   * @param tags the tags of the counter
   */
  public static void sendSum(String name, Map<String, String> tags) {
    sendSum(name, tags, 1);
  }

  /**
   * Sends a counter measuring the given state stating that the given value has been added.
   *
   * @param name the name of the counter
   * @param tags the tags of the counter
   * @param value the value added to the counter
   */
  public static void sendSum(String name, Map<String, String> tags, long value) {
    // An up-down counter is used, so a negative value lowers the sum instead of being rejected.
    getMeterBuilder()
        .build()
        .upDownCounterBuilder(addAtotiNamespace(name))
        .build()
        .add(value, castTagsToOtelStandard(tags));
  }

  /**
   * Sends a histogram measuring the given state with the given value.
   *
   * @param name the name of the histogram
   * @param tags the tags of the histogram
   * @param value the value to add to the histogram
   */
  public static void sendHistogram(String name, Map<String, String> tags, double value) {
    getMeterBuilder()
        .build()
        .histogramBuilder(addAtotiNamespace(name))
        .build()
        .record(value, castTagsToOtelStandard(tags));
  }

  /**
   * Records in a histogram, in milliseconds, the time elapsed since the given start.
   *
   * @param startNanos the start, from {@link System#nanoTime()}
   * @param metricName the name of the histogram
   * @param tags the tags of the histogram
   */
  public static void recordDuration(long startNanos, String metricName, Attributes tags) {
    // Divides by a double so fractions of a millisecond are kept.
    getMeterBuilder()
        .build()
        .histogramBuilder(addAtotiNamespace(metricName))
        .build()
        .record((System.nanoTime() - startNanos) / 1_000_000.0, tags);
  }

  private static Attributes castTagsToOtelStandard(final Map<String, String> tags) {
    final AttributesBuilder builder = Attributes.builder();
    // Only string values are supported, so every tag becomes a string attribute.
    tags.forEach(builder::put);
    return builder.build();
  }

  /**
   * This class is used to access a value through a weak reference. It is used to avoid keeping a
   * strong reference on the object that is being measured.
   *
   * <p>This class is a {@link Consumer} of {@link ObservableDoubleMeasurement}. It is passed as
   * callback when building an {@link ObservableDoubleGauge}.
   *
   * <p>We keep a reference on the {@link AutoCloseable} gauge built with this callback so that we
   * can close it when the weak reference is cleared.
   */
  private static class WeakReferenceAccess<T> implements Consumer<ObservableDoubleMeasurement> {

    /**
     * A weak reference, so a registered gauge never keeps its measured object alive.
     */
    private final WeakReference<T> targetRef;
    private final ToDoubleFunction<T> extractor;
    private final Attributes attributes;
    /**
     * Filled in only after the gauge is built, because the gauge needs this callback first. Until
     * then, a cleared target cannot stop the gauge.
     */
    private final AtomicReference<AutoCloseable> callbackRef = new AtomicReference<>();

    public WeakReferenceAccess(
        final T source, final ToDoubleFunction<T> extractor, final Attributes attributes) {
      this.targetRef = new WeakReference<>(source);
      this.extractor = extractor;
      this.attributes = attributes;
    }

    public void setCallbackRef(final AutoCloseable ref) {
      this.callbackRef.set(ref);
    }

    @Override
    public void accept(ObservableDoubleMeasurement observableDoubleMeasurement) {
      final T target = this.targetRef.get();
      if (target != null) {
        try {
          observableDoubleMeasurement.record(
              this.extractor.applyAsDouble(target), this.attributes);
        } catch (Exception e) {
          // An extractor failure skips only this measurement; the gauge stays registered.
          LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Cannot record metric", e);
        }
      } else {
        // We can stop this observer now
        final var ref = this.callbackRef.getAndSet(null);
        if (ref != null) {
          try {
            ref.close();
          } catch (Exception e) {
            LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Cannot stop metric", e);
          }
        }
      }
    }
  }

  /**
   * Adds atoti namespace in front of the given name.
   *
   * <p>Format: {@code atoti.<name>}.
   *
   * @param name the name of the metric or span to add the namespace to
   * @return the new name with the namespace added
   */
  private static String addAtotiNamespace(String name) {
    return "atoti." + name;
  }

  @FieldDefaults(level = AccessLevel.PRIVATE)
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private static class GaugeScope implements AutoCloseable {

    final ObservableDoubleGauge gauge;

    public static <U> GaugeScope of(
        String name, Map<String, String> tags, U source, ToDoubleFunction<U> extractor) {
      final ObservableDoubleGauge gauge = createOtelGauge(name, tags, source, extractor);
      return new GaugeScope(gauge);
    }

    @Override
    public void close() {
      gauge.close();
    }

    private static <T> ObservableDoubleGauge createOtelGauge(
        String name, Map<String, String> tags, T source, ToDoubleFunction<T> extractor) {
      final WeakReferenceAccess<T> weakReferenceAccess =
          new WeakReferenceAccess<>(source, extractor, castTagsToOtelStandard(tags));
      final ObservableDoubleGauge gauge =
          getMeterBuilder()
              .build()
              .gaugeBuilder(name)
              .buildWithCallback(weakReferenceAccess);
      // Must follow buildWithCallback, since the gauge handle exists only then. This lets the
      // callback close its own gauge once the target is gone.
      weakReferenceAccess.setCallbackRef(gauge);
      return gauge;
    }

    private static Attributes castTagsToOtelStandard(final Map<String, String> tags) {
      final AttributesBuilder builder = Attributes.builder();
      tags.forEach(builder::put);
      return builder.build();
    }
  }
}
