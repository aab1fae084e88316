package com.ixdaro.tech.core.internal.observability;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.monitoring.ITraceableQuery;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Central point that holds the global {@link OpenTelemetry} instance within IxdaRo and some
 * related helpers.
 *
 * <p>This module is aimed at setting up and decorating OpenTelemetry spans for observability across
 * the whole of IxdaRo's code base.
 *
 * @see #getEffectiveOtelInstance()
 */
public final class Observability {

  private static final Logger LOGGER = TechLoggerConstants.OBSERVABILITY_LOGGER;

  /**
   * Starts as the no-op instance, so tracing calls made before any setup are valid and record
   * nothing.
   */
  private static final AtomicReference<OpenTelemetry> CURRENT =
      new AtomicReference<>(OpenTelemetry.noop());

  /** Scope name of the OpenTelemetry Tracer used by IxdaRo. */
  public static final String AP_OTEL_SCOPE = "atoti.server";

  /** Attribute keys for the various pieces of information to decorate spans with. */
  public static final String COMPONENT_NAME_ATTRIBUTE = "atoti.component.name";

  public static final String CUBE_NAME = "cube.name";

  public static final String MEASURE_LIST = "measures";

  public static final String DIRECTORY_ATTRIBUTE = "directory";

  /** The operation being performed. Can be "query" or "load". */
  public static final String OPERATION_ATTRIBUTE = "operation";

  public static final String PATH_ATTRIBUTE = "path";

  public static final String PROVIDER_NAME = "provider.name";

  public static final String QUERY_ATTRIBUTE = "query";
  public static final String QUERY_TABLE = "query.table";
  public static final String QUERY_FIELDS = "query.fields";

  /** Database query identifier. */
  public static final String QUERY_ID_ATTRIBUTE = "query.id";

  public static final String QUERY_TYPE_ATTRIBUTE = "query.type";

  public static final String QUERY_LIMIT_ATTRIBUTE = "query.limit";
  public static final String QUERY_CONDITION_ATTRIBUTE = "query.condition";
  public static final String MEASURES_ATTRIBUTE = "measures";
  public static final String ROOT_ATTRIBUTE = "atoti.root.mode";
  public static final String SERVICE_NAME_ATTRIBUTE = "service.name";
  public static final String TASK_ATTRIBUTE = "task";
  public static final String THREAD_ATTRIBUTE = "thread";
  public static final String USERNAME_ATTRIBUTE = "user.name";

  /** Identifier of the session for queries via the WebSockets. */
  public static final String WEBSOCKET_SESSION_ID_ATTRIBUTE = "websocket.session.id";

  /** Identifier of the WebSocket stream, returned to the client by the server. */
  public static final String WEBSOCKET_STREAM_ID_ATTRIBUTE = "websocket.stream.id";

  /** A unique identifier of the Continuous Query on top of the WebSocket. */
  public static final String WEBSOCKET_QUERY_ID_ATTRIBUTE = "websocket.query.id";

  /** Types of operation that can be performed. */
  public enum OperationType {
    LOAD("load"),
    QUERY("query");

    @Getter private final String name;

    OperationType(final String name) {
      this.name = name;
    }
  }

  /** Block of code that can throw an exception. */
  public interface ThrowingRunnable<E extends Exception> {

    void unsafeRun() throws E;
  }

  /** Supplier that can throw an exception. */
  public interface ThrowingSupplier<T, E extends Exception> {

    T unsafeGet() throws E;
  }

  /** Function that can throw an exception. */
  public interface ThrowingFunction<U, V, E extends Exception> {

    V unsafeApply(U input) throws E;
  }

  private Observability() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated.");
  }

  private static OpenTelemetry getDefaultOtelInstance() {
    final OpenTelemetry instance = GlobalOpenTelemetry.get();

    // Compares with the no-op instance only to pick the log message; either instance is returned.
    if (instance.equals(OpenTelemetry.noop())) {
      LOGGER.log(Level.FINE, "OpenTelemetry is not globally enabled.");
    } else {
      LOGGER.log(
          Level.FINE,
          "OpenTelemetry configured by default to {0} (type: {1}),",
          new Object[] {instance, instance.getClass().getName()});
    }

    return instance;
  }

  /**
   * Sets the OpenTelemetry instance used by IxdaRo. When {@code null}, the global instance is
   * used instead.
   */
  public static void setOtelInstance(final OpenTelemetry newInstance) {
    // A null argument falls back to the global instance instead of clearing tracing; use
    // clearOtelInstance to go back to no-op.
    if (newInstance != null) {
      LOGGER.log(
          Level.FINE,
          "Tracing setup with OpenTelemetry using {0} (type: {1}),",
          new Object[] {newInstance, newInstance.getClass().getName()});
      CURRENT.set(newInstance);
    } else {
      CURRENT.set(getDefaultOtelInstance());
    }
  }

  public static void clearOtelInstance() {
    CURRENT.set(OpenTelemetry.noop());
  }

  public static OpenTelemetry getEffectiveOtelInstance() {
    return CURRENT.get();
  }

  private static Tracer getTracer(String scopeName) {
    // The tracer is looked up on each call, so swapping the instance affects spans started
    // afterwards.
    return getEffectiveOtelInstance().getTracer(scopeName, "6.1.16");
  }

  /**
   * Gets a {@link Tracer} to create {@link Span}s throughout IxdaRo code base, using the
   * {@link Observability#AP_OTEL_SCOPE} scope.
   */
  public static Tracer getTracer() {
    return getTracer(AP_OTEL_SCOPE);
  }

  public static SpanBuilder getSpanBuilder(String spanName) {
    return getTracer().spanBuilder(spanName);
  }

  /**
   * Volatile so a level set on one thread is seen by threads deciding whether to create spans.
   */
  private static volatile SpanLevel SPAN_LEVEL = SpanLevel.createNone();

  public static SpanLevel getSpanLevel() {
    return SPAN_LEVEL;
  }

  public static void setSpanLevel(SpanLevel newSpanLevel) {
    // Null is rejected so shouldTraceAccordingToSpanLevel never dereferences a null level.
    SPAN_LEVEL = Objects.requireNonNull(newSpanLevel);
  }

  public static boolean shouldTraceAccordingToSpanLevel(Object caller) {
    return getSpanLevel().shouldCreateSpan(caller);
  }

  /**
   * Return the normalized string with whitespace. No whitespace at all or a single space, whatever
   * the number of original whitespace. If context contains only whitespaces, the empty string is
   * returned. The empty string is also returned when the string is null.
   *
   * <p>Note: The string is trimmed.
   *
   * @param str context to be normalized
   * @return the normalized string
   */
  public static String normalizeSpace(String str) {
    if (str == null || str.isEmpty()) {
      return "";
    }
    final int size = str.length();
    // we cannot have a size less than the one of the str
    final char[] newChars = new char[size];
    int count = 0;
    int whitespacesCount = 0;
    boolean startWhitespaces = true;
    for (int i = 0; i < size; i++) {
      final char actualChar = str.charAt(i);
      final boolean isWhitespace = Character.isWhitespace(actualChar);
      if (isWhitespace) {
        // Only the first whitespace of a run emits a space, and leading whitespace emits none.
        if (whitespacesCount == 0 && !startWhitespaces) {
          // whatever the whitespace, we add a single space
          newChars[count++] = ' ';
        }
        whitespacesCount++;
      } else {
        startWhitespaces = false;
        // non-breaking spaces are not whitespace for Character.isWhitespace, map them to a space
        newChars[count++] = (actualChar == '\u00a0') ? ' ' : actualChar;
        // Reset state from the last round
        whitespacesCount = 0;
      }
    }
    // Still true only when every character was whitespace.
    if (startWhitespaces) {
      // Not even one single non whitespace => Custom return
      return "";
    }
    // we remove last whitespace and trim the result.
    return new String(newChars, 0, count - ((whitespacesCount > 0) ? 1 : 0)).trim();
  }

  /** Sets the attribute of the span to the string representation of the query. */
  public static void decorateSpanWithQuery(Span span, String query) {
    span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query));
  }

  /** Sets the attribute of the span to the string representation of the query. */
  public static void decorateSpanWithQuery(Span span, ITraceableQuery query) {
    span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query.toString()));
  }

  /** Sets the type of operation performed on the span. */
  public static void decorateSpanWithOperation(Span span, OperationType operation) {
    span.setAttribute(OPERATION_ATTRIBUTE, operation.getName());
  }

  /**
   * Decorates the span with the name of the user taken from a snapshot of the current security
   * context.
   *
   * @param span The span to decorate
   * @param securityFacade The entry point to the security context
   */
  public static void decorateSpanWithUsername(Span span, ISecurityFacade securityFacade) {
    // The username comes from a snapshot taken now, not from later changes to the security
    // context.
    decorateSpanWithUsername(span, securityFacade.snapshotSecurityDetails());
  }

  public static void decorateSpanWithUsername(Span span, ISecurityDetails securityDetails) {
    if (securityDetails != null) {
      final String username = securityDetails.getUserName();
      span.setAttribute(USERNAME_ATTRIBUTE, username);
    } else {
      // A missing security context still sets the attribute, so every such span carries a username
      // key.
      span.setAttribute(USERNAME_ATTRIBUTE, "N/A");
    }
  }

  /**
   * Executes code within an opentelemetry span, starting and stopping it then returning the result.
   *
   * <p>Adds the following attributes:
   *
   * <ul>
   *   <li>{@link Observability#USERNAME_ATTRIBUTE}
   * </ul>
   */
  public static <T, E extends Exception> T executeWithSpan(
      final ThrowingSupplier<T, E> codeBlock,
      final ISecurityDetails securityDetails,
      final String spanName)
      throws E {
    return executeWithSpan(codeBlock, securityDetails, spanName, Map.of());
  }

  public static <T, E extends Exception> T executeWithSpan(
      final ThrowingSupplier<T, E> codeBlock,
      final ISecurityDetails securityDetails,
      final String spanName,
      @Nullable Map<String, String> attributes)
      throws E {
    // The span is started before the code block and decorated before becoming current, so the
    // attributes exist even if the block fails at once.
    Span span = Observability.getSpanBuilder(spanName).startSpan();
    Observability.decorateSpanWithUsername(span, securityDetails);
    if (attributes != null) {
      attributes.forEach(span::setAttribute);
    }
    // Making the span current lets spans created inside the block become its children; the scope
    // closes before the span ends.
    try (final Scope ignored = span.makeCurrent()) {
      return codeBlock.unsafeGet();
    } catch (Exception e) {
      // Failures are recorded and rethrown unchanged, so callers see the original exception.
      span.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      // Ending in finally guarantees the span is closed on both success and failure.
      span.end();
    }
  }

  public static <E extends Exception> void executeWithSpan(
      final ThrowingRunnable<E> codeBlock,
      final ISecurityDetails securityDetails,
      final String spanName)
      throws E {
    // Passing null skips the extra attributes; only the username is set.
    Observability.executeWithSpan(codeBlock, securityDetails, spanName, null);
  }

  public static <E extends Exception> void executeWithSpan(
      final ThrowingRunnable<E> codeBlock,
      final ISecurityDetails securityDetails,
      final String spanName,
      @Nullable Map<String, String> attributes)
      throws E {
    final Span span = Observability.getSpanBuilder(spanName).startSpan();
    Observability.decorateSpanWithUsername(span, securityDetails);
    if (attributes != null) {
      attributes.forEach(span::setAttribute);
    }
    try (final Scope ignored = span.makeCurrent()) {
      codeBlock.unsafeRun();
    } catch (Exception e) {
      span.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      span.end();
    }
  }

  /**
   * The method creates a span that doesn't need to have username attribute that is linked to a
   * security context.
   */
  public static <E extends Exception> void executeWithSpan(
      final ThrowingRunnable<E> codeBlock,
      final String spanName,
      @Nullable Map<String, String> attributes)
      throws E {
    final Span span = Observability.getSpanBuilder(spanName).startSpan();
    if (attributes != null) {
      attributes.forEach(span::setAttribute);
    }
    try (final Scope ignored = span.makeCurrent()) {
      codeBlock.unsafeRun();
    } catch (Exception e) {
      span.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      span.end();
    }
  }
}
