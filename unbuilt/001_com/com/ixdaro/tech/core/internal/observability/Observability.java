package com.ixdaro.tech.core.internal.observability;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.monitoring.ITraceableQuery;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Centralized utility class to facilitate the instrumentation of the Atoti Server using OTEL. */
public final class Observability {

    /**
     * Throws so that even reflective instantiation fails.
     */
    private Observability() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated.");
    }

    private static final Logger LOGGER = TechLoggerConstants.OBSERVABILITY_LOGGER;

    /**
     * Starts as the no-op instance, so spans are no-ops until an instance is set.
     */
    private static final AtomicReference<OpenTelemetry> CURRENT
            = new AtomicReference<>(OpenTelemetry.noop());

    public static final String AP_OTEL_SCOPE = "atoti.server";

    public static final AttributeKey<String> COMPONENT_NAME_ATTRIBUTE = AttributeKey.stringKey("atoti.component.name");

    public static final AttributeKey<String> CUBE_NAME = AttributeKey.stringKey("cube.name");
    public static final AttributeKey<Long> CUBE_EPOCH_ID = AttributeKey.longKey("cube.epoch.id");
    public static final AttributeKey<String> STORE_NAME = AttributeKey.stringKey("storeName");
    public static final AttributeKey<String> DIRECTORY_ATTRIBUTE = AttributeKey.stringKey("directory");
    public static final AttributeKey<String> OPERATION_ATTRIBUTE = AttributeKey.stringKey("operation");
    public static final AttributeKey<String> PATH_ATTRIBUTE = AttributeKey.stringKey("path");
    public static final AttributeKey<String> ORIGINAL_PATH_ATTRIBUTE = AttributeKey.stringKey("originalPath");
    public static final AttributeKey<String> TARGET_PATH_ATTRIBUTE = AttributeKey.stringKey("targetPath");
    public static final AttributeKey<String> PROVIDER_NAME = AttributeKey.stringKey("provider.name");
    public static final AttributeKey<String> PUBLISHER_ID = AttributeKey.stringKey("publisher.id");
    public static final AttributeKey<String> QUERY_ATTRIBUTE = AttributeKey.stringKey("query");
    public static final AttributeKey<String> QUERY_CATEGORY_ATTRIBUTE = AttributeKey.stringKey("query.category");
    public static final AttributeKey<String> QUERY_TABLE = AttributeKey.stringKey("query.table");
    public static final AttributeKey<List<String>> QUERY_FIELDS = AttributeKey.stringArrayKey("query.fields");
    public static final AttributeKey<String> QUERY_ID_ATTRIBUTE = AttributeKey.stringKey("query.id");
    public static final AttributeKey<String> QUERY_TYPE_ATTRIBUTE = AttributeKey.stringKey("query.type");
    public static final AttributeKey<Long> QUERY_LIMIT_ATTRIBUTE = AttributeKey.longKey("query.limit");
    public static final AttributeKey<String> QUERY_CONDITION_ATTRIBUTE = AttributeKey.stringKey("query.condition");
    public static final AttributeKey<String> QUERY_ENGINE_NAME = AttributeKey.stringKey("query.engine.name");
    public static final AttributeKey<List<String>> MEASURES_ATTRIBUTE = AttributeKey.stringArrayKey("measures");
    public static final AttributeKey<Boolean> ROOT_ATTRIBUTE = AttributeKey.booleanKey("atoti.root.mode");
    public static final AttributeKey<String> SERVICE_NAME_ATTRIBUTE = AttributeKey.stringKey("service.name");
    public static final AttributeKey<Boolean> FULL_REFRESH_ATTRIBUTE = AttributeKey.booleanKey("Full refresh");
    public static final AttributeKey<String> STREAMING_DOMAIN = AttributeKey.stringKey("domain");
    public static final AttributeKey<String> TASK_ATTRIBUTE = AttributeKey.stringKey("task");
    public static final AttributeKey<String> THREAD_ATTRIBUTE = AttributeKey.stringKey("thread");
    public static final AttributeKey<String> USERNAME_ATTRIBUTE = AttributeKey.stringKey("user.name");
    public static final AttributeKey<String> WEBSOCKET_STREAM_ID_ATTRIBUTE = AttributeKey.stringKey("websocket.stream.id");
    public static final AttributeKey<String> WEBSOCKET_QUERY_ID_ATTRIBUTE = AttributeKey.stringKey("websocket.query.id");
    public static final AttributeKey<Long> MDX_JSON_CONVERSION_ATTRIBUTE = AttributeKey.longKey("mdx.json.conversion.duration.ms");
    public static final AttributeKey<Long> MDX_CELLSET_CONVERSION_ATTRIBUTE = AttributeKey.longKey("mdx.cellset.conversion.duration.ms");
    public static final AttributeKey<Long> MDX_SOCKET_WRITING_ATTRIBUTE = AttributeKey.longKey("mdx.websocket.write.duration.ms");
    public static final AttributeKey<Long> GAQ_SERIALIZATION_ATTRIBUTE = AttributeKey.longKey("gaq.serialization.duration.ms");
    public static final AttributeKey<Long> GAQ_NETWORK_WRITING_ATTRIBUTE = AttributeKey.longKey("gaq.network.write.duration.ms");
    public static final AttributeKey<Long> GAQ_VIEW_ROW_COUNT_ATTRIBUTE = AttributeKey.longKey("gaq.view.rowCount");

    public enum OperationType {
        LOAD("load"),
        QUERY("query");

        @Getter
        private final String name;

        OperationType(final String name) {
            this.name = name;
        }
    }

    public interface ThrowingRunnable<E extends Exception> {
        void unsafeRun() throws E;
    }

    public interface ThrowingSupplier<T, E extends Exception> {
        T unsafeGet() throws E;
    }

    public interface ThrowingFunction<U, V, E extends Exception> {
        V unsafeApply(U t) throws E;
    }

    /**
     * Volatile so a level set by one thread is seen by all callers of getSpanLevel.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static volatile SpanLevel SPAN_LEVEL = SpanLevel.createNone();

    private static OpenTelemetry getDefaultOtelInstance() {
        final OpenTelemetry instance = GlobalOpenTelemetry.get();
        // Comparing with OpenTelemetry.noop() only tells whether the global instance was
        // configured, for the debug message.
        if (instance.equals(OpenTelemetry.noop())) {
            LOGGER.debug("OpenTelemetry is not globally enabled.");
        } else {
            LOGGER.debug(
                    "OpenTelemetry configured by default to {} (type: {})," ,
                    instance,
                    instance.getClass().getName());
        }
        return instance;
    }

    /**
     * Sets up OpenTelemetry using the provided {@link OpenTelemetry} instance.
     *
     * @param instance the {@link OpenTelemetry} instance.
     */
    public static void setOtelInstance(@NonNull final OpenTelemetry instance) {
        LOGGER.debug(
                "Tracing setup with OpenTelemetry using {} (type: {}),",
                instance,
                instance.getClass().getName());
        // Replaces the instance for all later tracer lookups; tracers obtained earlier keep the
        // previous instance.
        CURRENT.set(instance);
    }

    /**
     * Sets up OpenTelemetry using the global {@link OpenTelemetry}.
     *
     * @see GlobalOpenTelemetry
     */
    public static void setDefaultOtelInstance() {
        setOtelInstance(getDefaultOtelInstance());
    }

    /**
     * Clears any existing {@link OpenTelemetry} instance.
     */
    public static void clearOtelInstance() {
        // Restores the no-op instance rather than null, so getEffectiveOtelInstance never returns
        // null.
        CURRENT.set(OpenTelemetry.noop());
    }

    /**
     * @return the configured {@link OpenTelemetry} instance
     * @see #setOtelInstance(OpenTelemetry)
     */
    public static OpenTelemetry getEffectiveOtelInstance() {
        return CURRENT.get();
    }

    private static Tracer getTracer(final String scopeName) {
        return getEffectiveOtelInstance()
                .getTracer(scopeName, "6.2.2");
    }

    /**
     * @return the {@link Tracer} instance associated with the Atoti Server scope.
     */
    public static Tracer getTracer() {
        return getTracer(AP_OTEL_SCOPE);
    }

    /**
     * Gets the {@link SpanBuilder} for the provided span name with the Atoti Server scope
     * (name defined in {@link #AP_OTEL_SCOPE}).
     *
     * @param spanName name of the span
     * @return a new {@link SpanBuilder} with the provided name.
     */
    public static SpanBuilder getSpanBuilder(String spanName) {
        return getTracer().spanBuilder(spanName);
    }

    public static ObservedInvocation observed(final String spanName) {
        return new ObservedInvocation(spanName);
    }

    /**
     * @return the current span level
     */
    public static SpanLevel getSpanLevel() {
        return SPAN_LEVEL;
    }

    /**
     * Sets the span level
     *
     * @param newSpanLevel the span level to use from now.
     */
    public static void setSpanLevel(final SpanLevel newSpanLevel) {
        // Null is rejected so getSpanLevel can be used without null checks.
        SPAN_LEVEL = Objects.requireNonNull(newSpanLevel);
    }

    /**
     * Checks if task tracing should be performed or not. For this, it checks the current
     * {@link SpanLevel} with the given caller.
     *
     * @param caller the caller used to check whether or not the caller should be traced.
     * @return true if task tracing should be performed, false otherwise.
     */
    public static boolean shouldTraceAccordingToSpanLevel(final Object caller) {
        return Observability.getSpanLevel().shouldCreateSpan(caller);
    }

    /**
     * Normalize a space by removing useless spaces and adjacent spaces.
     *
     * @param str String to process
     * @return a string with useless spaces removed and adjacent spaces memorized into one.
     */
    public static String normalizeSpace(final String str) {
        // Null and empty input both give an empty string.
        if (str == null || str.isEmpty()) {
            return "";
        }

        final int size = str.length();
        final char[] newChars = new char[size];
        int count = 0;
        int whitespacesCount = 0;
        // Stays true while only leading whitespace has been seen, so leading whitespace is dropped
        // instead of turned into a space.
        boolean startWhitespaces = true;
        for (int i = 0; i < size; i++) {
            final char actualChar = str.charAt(i);
            final boolean isWhitespace = Character.isWhitespace(actualChar);
            if (isWhitespace) {
                // Only the first whitespace of a run writes a single space; later ones in the run
                // are skipped.
                if (whitespacesCount == 0 && !startWhitespaces) {
                    newChars[count++] = ' ';
                }
                whitespacesCount++;
            } else {
                startWhitespaces = false;
                // non-breaking spaces are replaced by regular spaces
                newChars[count++] = actualChar == '\u00a0' ? ' ' : actualChar;
                whitespacesCount = 0;
            }
        }
        // Input made only of whitespace gives an empty string.
        if (startWhitespaces) {
            return "";
        }
        // Drops the single space written for trailing whitespace. Example: "  a \t b  " gives "a
        // b".
        return new String(newChars, 0, count - (whitespacesCount > 0 ? 1 : 0)).trim();
    }

    /**
     * Add OpenTelemetry attribute {@link #QUERY_ATTRIBUTE} with the {@code query} string as value
     * to the provided span. Use the {@link #normalizeSpace(String)} method first to clean the string.
     *
     * @param span   the span to decorate
     * @param query the query to features to add to the attribute array.
     */
    public static void decorateSpanWithQuery(final Span span, final String query) {
        span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query));
    }

    /**
     * Add OpenTelemetry attribute {@link #QUERY_ATTRIBUTE} with the {@code query} string as value
     * to the provided span. Use the {@link #normalizeSpace(String)} method first to clean the string.
     *
     * @param span   the span to decorate
     * @param query the query to transforms into a string and add to the attribute array.
     */
    public static void decorateSpanWithQuery(final Span span, final ITraceableQuery query) {
        span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query.toString()));
    }

    /**
     * Add OpenTelemetry attribute {@link #OPERATION_ATTRIBUTE} based on the provided {@link OperationType}
     * to the provided span.
     *
     * @param span the span to decorate
     * @param operation the operation type.
     */
    public static void decorateSpanWithOperation(final Span span, final OperationType operation) {
        span.setAttribute(OPERATION_ATTRIBUTE, operation.getName());
    }

    /**
     * Add current username associated to the provided {@link ISecurityFacade} to the provided span,
     * if any defined.
     *
     * @param span the span to decorate
     * @param securityFacade security facade to get the current user name from.
     */
    public static void decorateSpanWithUsername(final Span span, final ISecurityFacade securityFacade) {
        // The security facade must be non-null; only the snapshot it returns may be null.
        decorateSpanWithUsername(span, securityFacade.snapshotSecurityDetails());
    }

    /**
     * Add current username based on the provided {@link ISecurityDetails} to the provided span,
     * if any defined. If no user defined, add {@code "N/A"} as the username value.
     *
     * @param span the span to decorate
     * @param securityDetails security details to get the current user name from.
     */
    public static void decorateSpanWithUsername(final Span span, final ISecurityDetails securityDetails) {
        // Missing security details give the "N/A" username; a null username from present details
        // is passed to setAttribute as is.
        if (securityDetails != null) {
            final String username = securityDetails.getUserName();
            span.setAttribute(USERNAME_ATTRIBUTE, username);
        } else {
            span.setAttribute(USERNAME_ATTRIBUTE, "N/A");
        }
    }

    /**
     * Executes the provided code with a span with the specified name that will be attached to the provided
     * user context. The created span will be closed at the end.
     *
     * @param <T>           type of the value returning from the executed code
     * @param <E>           type of the exception throwing from the executed code
     * @param codeBlock     the code to execute
     * @param securityDetails the current security details (user name retrieved from it)
     * @param spanName      the name of the span to use
     * @return the result of the execution of the provided code, if executed successfully. Otherwise, the span
     * will record the exception instead.
     */
    @SuppressWarnings("RedundantThrows")
    public static <T, E extends Exception> T executeWithSpan(final ThrowingSupplier<T, E> codeBlock,
                                                            final ISecurityDetails securityDetails,
                                                             final String spanName) throws E {
        return executeWithSpan(codeBlock, securityDetails, spanName, Attributes.empty());
    }

    /**
     * Executes the provided code with a span with the specified name that will be attached to the provided
     * user context and optional attributes. The created span will be closed at the end.
     *
     * @param <T>           type of the value returning from the executed code
     * @param <E>           type of the exception throwing from the executed code
     * @param codeBlock     the code to execute
     * @param securityDetails the current security details (user name retrieved from it)
     * @param spanName      the name of the span to use
     * @param attributes    attributes to define to the created span.
     * @return the result of the execution of the provided code, if executed successfully. Otherwise, the span
     * will record the exception instead.
     */
    @SuppressWarnings({"resource", "RedundantThrows"})
    public static <T, E extends Exception> T executeWithSpan(final ThrowingSupplier<T, E> codeBlock,
                                                             final ISecurityDetails securityDetails,
                                                             final String spanName,
                                                             @Nullable final Attributes attributes) throws E {
        // The username and attributes are set before the span is made current, so they exist even
        // when the code block fails at once.
        final Span span = Observability.getSpanBuilder(spanName).startSpan();
        decorateSpanWithUsername(span, securityDetails);
        if (attributes != null) {
            span.setAllAttributes(attributes);
        }
        try (final Scope scope = span.makeCurrent()){
            return codeBlock.unsafeGet();
        } catch (final Exception e) {
            span.recordException(e).setStatus(StatusCode.ERROR);
            // Unchecked cast: since codeBlock declares only E, any other checked exception is
            // rethrown as-is.
            throw (E)e;
        } finally {
            span.end();
        }
    }

    /**
     * Executes the provided code with a span with the specified name that will be attached to the provided
     * user context. The created span will be closed at the end.
     *
     * @param <E>           type of the exception throwing from the executed code
     * @param codeBlock     the code to execute
     * @param securityDetails the current security details (user name retrieved from it)
     * @param spanName      the name of the span to use
     */
    public static <E extends Exception> void executeWithSpan(final ThrowingRunnable<E> codeBlock,
                                                              final ISecurityDetails securityDetails,
                                                              final String spanName) throws E {
        // Null attributes are allowed here and skipped by the decorator below.
        executeWithSpan(codeBlock, securityDetails, spanName, null);
    }

    /**
     * Executes the provided code with a span with the specified name that will be attached to the provided
     * user context and optional attributes. The created span will be closed at the end.
     *
     * @param <E>           type of the exception throwing from the executed code
     * @param codeBlock     the code to execute
     * @param securityDetails the current security details (user name retrieved from it)
     * @param spanName      the name of the span to use
     * @param attributes    attributes to define to the created span.
     */
    public static <E extends Exception> void executeWithSpan(final ThrowingRunnable<E> codeBlock,
                                                            final ISecurityDetails securityDetails,
                                                            final String spanName,
                                                            @Nullable final Attributes attributes) throws E {
         executeWithSpan(codeBlock, spanName, span -> {
            decorateSpanWithUsername(span, securityDetails);
            if (attributes != null) {
                span.setAllAttributes(attributes);
            }
        });
    }

    /**
     * Executes the provided code with a span with the specified name and optional attributes. The created span
     * will be closed at the end.
     *
     * @param <E>           type of the exception throwing from the executed code
     * @param codeBlock     the code to execute
     * @param spanName      the name of the span to use
     * @param attributes    attributes to define to the created span.
     */
    public static <E extends Exception> void executeWithSpan(final ThrowingRunnable<E> codeBlock,
                                                             final String spanName,
                                                             @Nullable final Attributes attributes) throws E {
        executeWithSpan(codeBlock, spanName, span -> {
            if (attributes != null) {
                span.setAllAttributes(attributes);
            }
        });
    }

    /**
     * Executes the provided code with a span with the specified name and a span decorator. The span decorator
     * can then configure attributes at creation, which does not imply there is a defined attached
     * {@link ISecurityFacade}.
     *
     * @param <E>           type of the exception throwing from the executed code
     * @param codeBlock     the code to execute
     * @param spanName      the name of the span to use.
     * @param spanDecorator a decorator that can define attributes on the span.
     */
    @SuppressWarnings("resource")
    public static <E extends Exception> void executeWithSpan(final ThrowingRunnable<E> codeBlock,
                                                             final String spanName,
                                                             final Consumer<Span> spanDecorator) throws E {
        // The decorator runs before the try block, so an exception from it leaves the started span
        // never ended.
        final Span span = Observability.getSpanBuilder(spanName).startSpan();
        spanDecorator.accept(span);
        try (final Scope scope = span.makeCurrent()) {
            codeBlock.unsafeRun();
        } catch (final Exception e) {
            span.recordException(e).setStatus(StatusCode.ERROR);
            // Unchecked cast; the exception is rethrown unchanged after being recorded.
            throw (E) e;
        } finally {
            span.end();
        }
    }

}
