package com.ixdaro.tech.observability.internal.apm;

import io.opentelemetry.api.trace.SpanContext;

import org.slf4j.MDC;

/**
 * A {@link MDC} manager that propagates the given {@code SpanContext} until {@link #close} is called,
 * then restores the previous entries.
 *
 * @implNote The registered properties include the following:
 *     <ul>
 *       <li>{@code traceId} and {@code spanId}, which are used in this OpenTelemetry implementation
 *       <li>{@code trace_id} and {@code span_id} which are traditionally used
 *     </ul>
 */
public class SpanContextMdcPropagator implements AutoCloseable {

  private static final String TRACE_ID_CAMEL_CASE = "traceId";

  private static final String SPAN_ID_CAMEL_CASE = "spanId";

  private static final String TRACE_ID_SNAKE_CASE = "trace_id";

  private static final String SPAN_ID_SNAKE_CASE = "span_id";

	/**
	 * These fields are initialised before the constructor body runs, so they capture the MDC
	 * values from before enrichMdc overwrites them.
	 */
	private final String existingTraceIdCamelCase = MDC.get(TRACE_ID_CAMEL_CASE);

	private final String existingSpanIdCamelCase = MDC.get(SPAN_ID_CAMEL_CASE);
	
	private final String existingTraceIdSnakeCase = MDC.get(TRACE_ID_SNAKE_CASE);
	
	private final String existingSpanIdSnakeCase = MDC.get(SPAN_ID_SNAKE_CASE);

  /**
   * An instance must be closed on the same thread that created it, since the MDC is per thread.
   */
  public SpanContextMdcPropagator(final SpanContext spanContext) {
		// With a null or invalid context, nothing is written, but close() still removes and
		// restores the four keys, which leaves the MDC unchanged.
		if (spanContext != null && spanContext.isValid()) {
			enrichMdc(spanContext);
		}
	}

  private static void enrichMdc(final SpanContext spanContext) {
    final String traceId = spanContext.getTraceId();
    final String spanId = spanContext.getSpanId();
    MDC.put(TRACE_ID_CAMEL_CASE, traceId);
    MDC.put(SPAN_ID_CAMEL_CASE, spanId);
    MDC.put(TRACE_ID_SNAKE_CASE, traceId);
    MDC.put(SPAN_ID_SNAKE_CASE, spanId);
  }

  @Override
  public void close() {
    cleanMdc();
    // Removal must come first: a key that was absent before construction stays absent afterwards,
    // while a key that existed gets its old value back.
    restoreExistingMdcEntries();
  }

  private static void cleanMdc() {
    MDC.remove(TRACE_ID_CAMEL_CASE);
    MDC.remove(SPAN_ID_CAMEL_CASE);
    MDC.remove(TRACE_ID_SNAKE_CASE);
    MDC.remove(SPAN_ID_SNAKE_CASE);
  }

	private void restoreExistingMdcEntries() {
		if (existingTraceIdCamelCase != null) {
			MDC.put(TRACE_ID_CAMEL_CASE, existingTraceIdCamelCase);
		}
		if (existingSpanIdCamelCase != null) {
			MDC.put(SPAN_ID_CAMEL_CASE, existingSpanIdCamelCase);
		}
		if (existingTraceIdSnakeCase != null) {
			MDC.put(TRACE_ID_SNAKE_CASE, existingTraceIdSnakeCase);
		}
		if (existingSpanIdSnakeCase != null) {
			MDC.put(SPAN_ID_SNAKE_CASE, existingSpanIdSnakeCase);
		}
	}
}
