package com.ixdaro.activepivot.core.impl.internal.observability;

import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil.GaugeInfo;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Attaches default tags to gauges, counters and spans, and owns the close handles of the gauges it
 * registered.
 */
public class TelemetryExporter implements AutoCloseable {
  static final Logger LOGGER = Logger.getLogger(TelemetryExporter.class.getName());

  /**
   * Keyed by GaugeInfo that already includes the merged default tags, so callers must remove using
   * the GaugeInfo returned by addGauge, not the one they passed in.
   */
  @Getter private final Map<GaugeInfo, AutoCloseable> registeredGauges = new ConcurrentHashMap<>();

  private final TelemetryAttributesSupplier defaultTelemetryAttributesSupplier;

  public TelemetryExporter() {
    // With no supplier, the default tags are an empty map.
    this(Map::of);
  }

  public TelemetryExporter(TelemetryAttributesSupplier telemetryAttributesSupplier) {
    this.defaultTelemetryAttributesSupplier = telemetryAttributesSupplier;
  }

  /**
   * Caller tags override default tags that share a key.
   */
  private Attributes buildSpanAttributes(Map<String, String> additionalTags) {
    final Map<String, String> tags = mergeWithDefaultTags(additionalTags);
    AttributesBuilder builder = Attributes.builder();
    for (Map.Entry<String, String> entry : tags.entrySet()) {
      builder = builder.put(entry.getKey(), entry.getValue());
    }
    return builder.build();
  }

  /**
   * Add a gauge to the registry
   *
   * @param info information about the gauge
   * @param stateObject object containing the gauge values
   * @param gaugeValueExtractor function that extract the value of the gauge from the state object
   * @param <T> type of the state object
   * @return {@link GaugeInfo} about the gauge
   */
  public <T> GaugeInfo addGauge(
      GaugeInfo info, T stateObject, ToDoubleFunction<T> gaugeValueExtractor) {
    // The gauge is registered before the map is updated, so for a moment two gauges with the same
    // identity can exist until the previous one is closed.
    final GaugeInfo newGaugeInfo = new GaugeInfo(info.name(), mergeWithDefaultTags(info.tags()));
    final var previousGauge =
        registeredGauges.put(
            newGaugeInfo,
            MetricsUtil.registerGauge(newGaugeInfo, stateObject, gaugeValueExtractor));
    // Adding a gauge with the same name and tags replaces the earlier one; a close failure is only
    // logged at FINE and does not stop the new gauge being returned.
    if (previousGauge != null) {
      LOGGER.log(
          Level.FINE, () -> "Replacing existing gauge %s with a new definition".formatted(newGaugeInfo));
      try {
        previousGauge.close();
      } catch (Exception e) {
        LOGGER.log(Level.FINE, e, () -> "Failed to close the existing gauge %s after replacing it".formatted(newGaugeInfo));
      }
    }
    return newGaugeInfo;
  }

  /**
   * Remove a gauge from the registry
   *
   * @param gaugeInfo {@link GaugeInfo} of the gauge to remove
   */
  public void removeGauge(GaugeInfo gaugeInfo) {
    // Removing an unknown or already removed gauge does nothing.
    var gauge = registeredGauges.remove(gaugeInfo);
    if (gauge != null) {
      try {
        gauge.close();
        LOGGER.log(Level.FINE, ()-> "The gauge " + gaugeInfo.name() + " has been closed");
      } catch (Exception e) {
        LOGGER.log(Level.FINE, e, () -> "The gauge " + gaugeInfo.name() + " could not be closed");
      }
    }
  }

  /**
   * Increment a counter
   *
   * @param name name of the counter to increment
   */
  public void incrementCounter(String name) {
    incrementCounter(name, Collections.emptyMap());
  }

  /**
   * Increment a tagged counter
   *
   * @param name name of the counter to increment
   * @param tags additional tags to apply to the telemetry
   */
  public void incrementCounter(String name, Map<String, String> tags) {
    Map<String, String> allTags = mergeWithDefaultTags(tags);
    MetricsUtil.sendSum(name, allTags);
  }

  /**
   * Open a new span
   *
   * @param name name of the span
   * @param parent parent observability context
   * @return created span
   */
  public Span startSpan(String name, Context parent) {
    return startSpan(name, parent, Collections.emptyMap());
  }

  /**
   * Open a new span
   *
   * @param name name of the span
   * @param parent parent observability context
   * @param tags additional tags to apply to the telemetry
   * @return created span
   */
  public Span startSpan(String name, Context parent, Map<String, String> tags) {
    Attributes attributes = buildSpanAttributes(tags);
    SpanBuilder span = Observability.getSpanBuilder(name).setParent(parent);
    // An attribute set is only applied when non-empty; with no default or caller tags the builder
    // is left untouched.
    if (!attributes.isEmpty()) {
      span = span.setAllAttributes(attributes);
    }
    return span.startSpan();
  }

  /**
   * Build a named span. Caution: spanBuilder.startSpan() must be called to avoid memory leaks.
   *
   * @param name name of the span
   * @param parent parent observability context
   * @return created span builder
   */
  public SpanBuilder startBuildingSpan(String name, Context parent) {
    return startBuildingSpan(name, parent, Collections.emptyMap());
  }

  /**
   * Build a named span. Caution: spanBuilder.startSpan() must be called to avoid memory leaks.
   *
   * @param name name of the span
   * @param parent parent observability context
   * @param tags additional tags to apply to the telemetry
   * @return created span builder
   */
  public SpanBuilder startBuildingSpan(String name, Context parent, Map<String, String> tags) {
    // Same tag handling as startSpan, but the span is not started; the caller owns starting and
    // ending it.
    Attributes attributes = buildSpanAttributes(tags);
    SpanBuilder spanBuilder = Observability.getSpanBuilder(name).setParent(parent);
    if (!attributes.isEmpty()) {
      spanBuilder = spanBuilder.setAllAttributes(attributes);
    }
    return spanBuilder;
  }

  /**
   * Updates the sum of a tagged counter
   *
   * @param name name of the counter
   * @param tags tags of the counter
   * @param value value to apply to the sum
   */
  public void updateSum(String name, Map<String, String> tags, long value) {
    Map<String, String> allTags = mergeWithDefaultTags(tags);
    MetricsUtil.sendSum(name, allTags, value);
  }

  /** Removes all gauges. */
  public void removeAll() {
    // Each gauge handle is closed as it is removed from the map.
    for (GaugeInfo gaugeInfo : registeredGauges.keySet()) {
      removeGauge(gaugeInfo);
    }
  }

  @Override
  public void close() throws Exception {
    // Closing behaves exactly like removeAll, so it closes the gauge handles too.
    removeAll();
  }

  /**
   * Merges the given tags with the default tags, the given tags taking precedence.
   *
   * @return map containing the merged tags.
   */
  public Map<String, String> mergeWithDefaultTags(Map<String, String> tags) {
    // A new map is built on every call, so the result can be changed without affecting the
    // supplier or the caller's map.
    HashMap<String, String> allTags = new HashMap<>();
    Map<String, String> defaultTags = defaultTelemetryAttributesSupplier.getTelemetryTags();
    if (Objects.nonNull(defaultTags)) {
      allTags.putAll(defaultTags);
    }
    // A null default map is tolerated and only logged at FINE; a null tags argument is skipped.
    if (Objects.isNull(defaultTags)) {
      LOGGER.log(Level.FINE,"No default tags were found");
    }
    if (Objects.nonNull(tags)) {
      allTags.putAll(tags);
    }

    return allTags;
  }

  /**
   * Called on every merge, so each gauge, counter or span sees the supplier's tags as they are at
   * that moment.
   */
  public interface TelemetryAttributesSupplier {

    Map<String, String> getTelemetryTags();
  }
}
