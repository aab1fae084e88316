package com.ixdaro.tech.core.api.tracking;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.version.Versions;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

import lombok.NonNull;

/**
 * APIs and functionalities allowing to trace and decorate spans.
 *
 * <p>The binding JAR(s) ships a SDK tracer when using {@code Automatic configuration} for OpenTelemetry instrumentation, namely the {@code opentelemetry-sdk-extension-autoconfigure} library. Multiple environment variables can be used to define the OpenTelemetry configuration. OpenTelemetry configuration options reference can be found in the OpenTelemetry documentation.
 *
 * <p>Alternatively, an OpenTelemetry instance can be defined for instance using
 * {@code ixdaro-tech-otel-starter} or {@code spring-batch-tech} dependencies.
 *
 * <p>We decorate specific spans with ActivePivot's properties:
 *
 * <ul>
 *   <li>query: {@code query}
 *   <li>thread: {@code thread}
 * </ul>
 *
 * <p>We can define the {@code SERVICE_NAME} using the {@code OTEL_SERVICE_NAME} environment
 * variable. This allows to facilitate environment differentiation on a common OTel collector (ex:
 * production/pre-production).
 *
 * <p>There is no OpenTelemetry instance defined by default.
 */
@Deprecated(since = "6.1.0", forRemoval = true)
public final class Tracing {

  /** The instrumentation scope name */
  public static final String AP_OTEL_SCOPE = "atoti.server";

  /** The query attribute name : {@code query} */
  public static final String QUERY_ATTRIBUTE = "query";
  /** The query identifier attribute name : {@code query.id} */
  public static final String QUERY_ID_ATTRIBUTE = "query.id";
  /** The query type attribute name : {@code query.type} */
  public static final String QUERY_TYPE_ATTRIBUTE = "query.type";

  /** The thread identifier attribute name : {@code thread} */
  public static final String THREAD_ATTRIBUTE = "thread";

  /** The task name attribute name : {@code task} */
  public static final String TASK_ATTRIBUTE = "task";

  /** OTel service name attribute name : {@code service.name} */
  public static final String SERVICE_NAME_ATTRIBUTE = "service.name";

  /**
   * Throwing here also blocks instantiation through reflection, not just ordinary construction.
   */
  private Tracing() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated.");
  }

  /**
   * All ActivePivot spans will use the specified {@link OpenTelemetry} instance.
   *
   * @param instance the OpenTelemetry instance which will be used to create the
   *     ActivePivot-specific spans.
   */
  public static void setOtelInstance(@NonNull final OpenTelemetry instance) {
    Observability.setOtelInstance(instance);
  }

  /**
   * Returns the configured {@link OpenTelemetry} instance or its default implementation if not
   * configured.
   *
   * @return the configured {@link OpenTelemetry} instance.
   */
  public static OpenTelemetry getEffectiveOtelInstance() {
    return Observability.getEffectiveOtelInstance();
  }

  private static Tracer getTracer(final String scopeName) {
    // Every tracer is tagged with Versions.VERSION as its instrumentation version.
    return getEffectiveOtelInstance().getTracer(scopeName, Versions.VERSION);
  }

  /**
   * Get the ActivePivot common {@link Tracer}.
   *
   * @return the ActivePivot common {@link Tracer}.
   */
  public static Tracer getTracer() {
    return getTracer(AP_OTEL_SCOPE);
  }

  /**
   * Creates a new {@link SpanBuilder} with the parent the current context.
   *
   * @param spanName the span name.
   * @return the builder.
   */
  public static SpanBuilder getSpanBuilder(final String spanName) {
    // All spans share the "atoti.server" scope. The parent is left to the builder's default, which
    // is the current context.
    return getTracer().spanBuilder(spanName);
  }

  /**
   * Replaces spaces surrounding a span of text into space, trims the ends, and replaces multiple
   * spaces by one space.
   *
   * @param text the text to format
   * @return a reformatted copy of the text, "" if null
   */
  public static String normalizeSpace(final String text) {
    // Null and empty input both give "", so callers can pass query strings without checking them.
    if (text != null && !text.isEmpty()) {
      return doNormalizeSpace(text);
    } else {
      return "";
    }
  }

  /**
   * Collapses each whitespace run to one space and drops leading and trailing whitespace. Example:
   * "  a \t b  " becomes "a b". Char 160 is not whitespace to Character.isWhitespace, so it is
   * written as a space but does not join a run.
   */
  private static String doNormalizeSpace(String text) {
    final int size = text.length();
    final char[] newChars = new char[size];
    int count = 0;
    int whitespacesCount = 0;
    boolean startWhitespaces = true;
    for (int i = 0; i < size; i++) {
      final char actualChar = text.charAt(i);
      final boolean isWhitespace = Character.isWhitespace(actualChar);
      if (isWhitespace) {
        // if already processed item exist in the queue and previous item was not whitspace
        if (whitespacesCount == 0 && !startWhitespaces) {
          // Only the first character of a run writes a space, and only once some non-whitespace
          // character has been written.
          newChars[count++] = ' ';
        }

        whitespacesCount++;

      } else {
        startWhitespaces = false;
        newChars[count++] = actualChar == 160 ? ' ' : actualChar;
        whitespacesCount = 0;
      }
    }
    // Input made only of whitespace leaves nothing, so return "" directly.
    if (startWhitespaces) {
      return "";
    }

    // A trailing run has already written one space, which is dropped here. trim() then removes any
    // edge space that came from char 160.
    return new String(newChars, 0, count - (whitespacesCount > 0 ? 1 : 0)).trim();
  }

  /**
   * Decorate a span with a query description.
   *
   * @param span the given span to decorate.
   * @param query the query associated with the span.
   * @param <R> the result type.
   */
  public static <R> void decorateSpanWithQuery(final Span span, final IQuery<R> query) {
    // The query's toString() is flattened so the attribute value is a single line.
    span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query.toString()));
  }
}
