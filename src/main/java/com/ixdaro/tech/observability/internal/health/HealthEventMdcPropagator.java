package com.ixdaro.tech.observability.internal.health;

import io.opentelemetry.api.trace.SpanContext;

import org.slf4j.MDC;

/**
 * A {@link MDC} manager that propagates properties of an {@link AHealthEvent} until {@link #close} is called.
 *
 * @implNote The registered properties include the following:
 * <ul>
 *	 <li>The name of the thread where the event creation occurred</li>
 *	 <li>The name of the authenticated user at the time the event was produced if available</li>
 * 	 <li>{@code traceId} and {@code spanId}</li>
 * 	 <li>{@code trace_id} and {@code span_id}</li>
 * </ul>
 *
 */
public class HealthEventMdcPropagator implements AutoCloseable {

	/** Trace id MDC property name (snake_case). */
	private static final String TRACE_ID_OTEL_MDC_PROP = "trace_id";
	/** Trace id MDC property name (camelCase). */
	private static final String TRACE_ID_MDC_PROP = "traceId";
	/** Span id MDC property name (snake_case). */
	private static final String SPAN_ID_OTEL_MDC_PROP = "span_id";
	/** Span id MDC property name (camelCase). */
	private static final String SPAN_ID_MDC_PROP = "spanId";

	/** Original thread name from the MDC context before propagation. */
	private final String originalThreadName = MDC.get("thread_name");
	/** Original user name from the MDC context before propagation. */
	private final String originalUserName = MDC.get("user_name");
	/** Original trace ID (camelCase) from the MDC context before propagation. */
	private final String originalCamelCaseTraceId = MDC.get(TRACE_ID_MDC_PROP);
	/** Original trace ID (snake_case) from the MDC context before propagation. */
	private final String originalSnakeCaseTraceId = MDC.get(TRACE_ID_OTEL_MDC_PROP);
	/** Original span ID (camelCase) from the MDC context before propagation. */
	private final String originalCamelCaseSpanId = MDC.get(SPAN_ID_MDC_PROP);
	/** Original span ID (snake_case) from the MDC context before propagation. */
	private final String originalSnakeCaseSpanId = MDC.get(SPAN_ID_OTEL_MDC_PROP);

	/**
	 * Propagates MDC properties from the given health event to the MDC context.
	 *
	 * @param event the health event containing properties to propagate
	 */
	public HealthEventMdcPropagator(final AHealthEvent event) {
		// A null thread name or user name is passed straight to MDC.put, whose behaviour with null
		// depends on the MDC adapter.
		MDC.put("thread_name", event.getThreadName());
		if (event instanceof AAuthenticatedHealthEvent authenticatedHealthEvent) {
			MDC.put("user_name", authenticatedHealthEvent.getUserName());
		} else {
			// Remove any previous user name to avoid stale data
			MDC.remove("user_name");
		}
		// Propagate trace context if present
		try {
			// A property under this key that is not a SpanContext throws ClassCastException. The
			// catch below swallows it, so the event is logged without trace ids.
			final SpanContext traceContext = (SpanContext) event.getEventProperties().get(HealthEventDispatcher.TRACE_CONTEXT_KEY);
			if (traceContext != null && traceContext.isValid()) {
				// Health event has valid trace context - use it for correlation
				MDC.put(TRACE_ID_MDC_PROP, traceContext.getTraceId());
				MDC.put(TRACE_ID_OTEL_MDC_PROP, traceContext.getTraceId());
				MDC.put(SPAN_ID_MDC_PROP, traceContext.getSpanId());
				MDC.put(SPAN_ID_OTEL_MDC_PROP, traceContext.getSpanId());
			} else {
				// Health event has no trace context - copy the original camelCase ids to the snake_case properties
				if (originalCamelCaseTraceId != null) {
					// The snake_case keys are aligned with any camelCase ids already in the MDC,
					// so both naming styles report the same trace.
					MDC.put(TRACE_ID_OTEL_MDC_PROP, originalCamelCaseTraceId);
				}
				if (originalCamelCaseSpanId != null) {
					MDC.put(SPAN_ID_OTEL_MDC_PROP, originalCamelCaseSpanId);
				}
			}
		} catch (Exception e) {
			// Ignore exceptions during MDC propagation
		}
	}

	@Override
	public void close() {
		// Every key is removed first, so keys that were absent before construction, including a
		// user name removed by the constructor, end up absent again.
		cleanMdc();

		// Restore original MDC context
		if (originalUserName != null) {
			MDC.put("user_name", originalUserName);
		}
		if (originalThreadName != null) {
			MDC.put("thread_name", originalThreadName);
		}
		if (originalCamelCaseTraceId != null) {
			MDC.put(TRACE_ID_MDC_PROP, originalCamelCaseTraceId);
		}
		if (originalSnakeCaseTraceId != null) {
			MDC.put(TRACE_ID_OTEL_MDC_PROP, originalSnakeCaseTraceId);
		}
		if (originalCamelCaseSpanId != null) {
			MDC.put(SPAN_ID_MDC_PROP, originalCamelCaseSpanId);
		}
		if (originalSnakeCaseSpanId != null) {
			MDC.put(SPAN_ID_OTEL_MDC_PROP, originalSnakeCaseSpanId);
		}
	}

	/**
	 * Removes all health event properties from the MDC context.
	 */
	private void cleanMdc() {
		MDC.remove("user_name");
		MDC.remove("thread_name");
		MDC.remove(TRACE_ID_MDC_PROP);  // camelCase
		MDC.remove(TRACE_ID_OTEL_MDC_PROP);  // snake_case
		MDC.remove(SPAN_ID_MDC_PROP);
		MDC.remove(SPAN_ID_OTEL_MDC_PROP);
	}
}
