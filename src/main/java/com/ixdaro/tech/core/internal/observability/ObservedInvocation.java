package com.ixdaro.tech.core.internal.observability;

import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * A fluent helper to create spans with common configurations.
 *
 * @see Observability#observed(String)
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class ObservedInvocation {

    /** Suffix used for the duration metric. */
    private static final String DURATION_METRIC_SUFFIX = ".duration";

    /** Attribute used to tag the status of the operation. */
    public static final AttributeKey<String> TAG_KEY_STATUS = AttributeKey.stringKey("status");

    /**
     * Status tag value for an action that returned normally.
     */
    public static final String TAG_STATUS_SUCCESS = "success";

    /**
     * Status tag value for an action that threw.
     */
    public static final String TAG_STATUS_ERROR = "error";

    /** The name of the span as well as the name of the duration metric. */
    private final String spanName;

    /** Attributes to set on the span. */
    private final Map<AttributeKey<String>, String> spanAttributes = new LinkedHashMap<>();

    /** Tags to set on the duration metric. */
    private final Map<AttributeKey<String>, Object> metricTags = new LinkedHashMap<>();

    /** Whether to record the duration. */
    private boolean recordDuration;

    /**
     * Adds or updates an attribute on the span.
     *
     * @param key   the attribute key
     * @param value the value for the attribute (String)
     * @return this instance
     */
    public ObservedInvocation attr(AttributeKey<String> key, @Nullable String value) {
        // Null values are skipped instead of stored; a repeated key keeps the latest value.
        if (value != null) {
            spanAttributes.put(key, value);
        }
        return this;
    }

    /**
     * Marks this observation to also record a duration metric. The span name is reused to derive
     * the metric name by adding a {@code duration} suffix.
     *
     * @return this instance
     */
    public ObservedInvocation duration() {
        this.recordDuration = true;
        return this;
    }

    /**
     * Tags for the duration metric.
     *
     * @param key   the tag key
     * @param value the tag value (converted to String when tags are built)
     * @return this instance
     */
    public ObservedInvocation tag(AttributeKey<String> key, @Nullable Object value) {
        // Null values are skipped; other values become strings only when the tags are built.
        if (value != null) {
            metricTags.put(key, value);
        }
        return this;
    }

    /**
     * Runs the provided runnable within a span and optional duration measurement.
     *
     * @param action the runnable to execute
     */
    public <E extends Exception> void run(Observability.ThrowingRunnable<E> action) throws E {
        // Reuses call with a null result so both paths share span and metric handling.
        call(() -> {
            action.unsafeRun();
            return null;
        });
    }

    /**
     * Runs the provided action within a span and optional duration measurement.
     *
     * @param action the action to execute
     * @param <T>    the type returned by the action
     * @return the result of the action
     */
    @SuppressWarnings("resource")
    public <T, E extends Exception> T call(Observability.ThrowingSupplier<T, E> action) throws E {
        final Span span = Observability.getSpanBuilder(spanName).startSpan();
        // The start time is taken only when a duration will be recorded.
        final long start = recordDuration ? System.nanoTime() : 0L;
        // Starts as error so any throw, including an Error, leaves this value for the metric tag.
        String status = TAG_STATUS_ERROR;
        try (final Scope ignored = span.makeCurrent()) {
            // Attributes are applied after the span is made current, in insertion order of the
            // linked map.
            spanAttributes.forEach(span::setAttribute);
            final T result = action.unsafeGet();
            status = TAG_STATUS_SUCCESS;
            return result;
        } catch (Exception | Error e) {
            span.recordException(e).setStatus(StatusCode.ERROR);
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw (E) e;
        } finally {
            // The span is ended before the metric is recorded, so the metric's recording time is
            // not included in the span.
            span.end();
            if (recordDuration) {
                final AttributesBuilder tags = Attributes.builder();
                metricTags.forEach((key, value) -> tags.put(key, String.valueOf(value)));
                // Put after user tags, so a user tag with the "status" key is overwritten by the
                // real status.
                tags.put(TAG_KEY_STATUS, status);
                // Example: span "query.exec" gives metric "query.exec.duration".
                MetricsUtil.recordDuration(start, spanName + DURATION_METRIC_SUFFIX, tags.build());
            }
        }
    }
}
