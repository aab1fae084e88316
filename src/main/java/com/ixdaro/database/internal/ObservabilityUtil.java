package com.ixdaro.database.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Util class to handle the different constraints of Observability, notably those related to spans.
 *
 * @apiNote This class is related to the String typing of the OpenTelemtry java API, and as such the
 * list of the tag keys and of their possible values are not controlled in any way. They should
 * strive to be consistent for easier data analysis upon exporting traces to a logging "backend"
 * like Jaeger or Grafana/Tempo.
 */
public class ObservabilityUtil {

    /**
     * The string used to tag spans related to the contribution phase of a transaction.
     */
    public static final String SPAN_DATA_CONTRIBUTION = "Data contribution";

    /**
     * The String used to tag spans related to <i>time traveling</i> and its related methods.
     */
    public static final String SPAN_TIME_TRAVEL_INFORMATION = "Retrieve all information for time-travel";

    /**
     * The String used to tag spans related to the retrieval of the type of tables, relevant for <i>time
     * traveling</i> and its related methods.
     */
    public static final String SPAN_TIME_TRAVEL_TYPE = "Retrieve table type for time-travel";

    /**
     * The String used to tag spans related to the creation of View Objetcs, relevant for <i>time
     * traveling</i> and its related methods.
     */
    public static final String SPAN_TIME_TRAVEL_VIEW = "Retrieve view object references for time-travel";

    /**
     * The String used to tag spans related to fetching the time of the last remote update, relevant
     * for <i>time traveling</i> and its related methods.
     */
    public static final String SPAN_TIME_TRAVEL_FETCHING = "Fetch time of last remote update";

    /**
     * The String used to tag spans related to the database's {@link
     * com.ixdaro.database.api.IIxdaRoDatabase#executeQuery} and {@link
     * com.ixdaro.database.api.IIxdaRoDatabase#executeQueries} methods.
     */
    public static final String SPAN_DATABASE_QUERY = "Database query";

    /**
     * The String used to tag spans related to SQL bridge's {@link
     * com.ixdaro.database.api.IIxdaRoDatabase#executeQuery} and {@link
     * com.ixdaro.database.api.IIxdaRoDatabase#executeQueries} methods.
     */
    public static final String SPAN_SQL_BRIDGE_QUERY = "Sql Bridge query";

    /**
     * The String used to tag spans related to the {@link CacheFeeder#feedCache} method.
     */
    public static final String SPAN_CACHE_FEEDING_REQUEST = "Cache feed request";

    /**
     * The String used to tag spans related to the locking of the read write lock in {@link
     * CacheFeeder}.
     */
    public static final String SPAN_CACHE_LOCK_ACQUISITION = "Cache lock acquisition";

    /**
     * The String used to tag spans related to the feeding method in {@link CacheFeeder}.
     */
    public static final String SPAN_CACHE_FEEDING = "Cache feeding";

    /**
     * The String used to tag spans related to the eviction method in {@link CacheFeeder}.
     */
    public static final String SPAN_CACHE_EVICTION = "Cache eviction";

    /**
     * The String used to tag spans related to the {@link
     * AFeedingUnit#flush(com.ixdaro.database.api.types.ICacheData, com.ixdaro.database.internal.cache.TemporaryStorage)}.
     */
    public static final String SPAN_CACHE_FLUSH = "Cache flush";

    /**
     * The String used to tag spans related to the Big Query query task.
     */
    public static final String SPAN_BIGQUERY_QUERY_TASK = "Bigquery query task";

    /**
     * The String used to tag spans related to the Big Query job initialization.
     */
    public static final String SPAN_BIGQUERY_JOB_INIT = "Bigquery job Creation";

    /**
     * The String used to tag spans related to the Big Query job execution.
     */
    public static final String SPAN_BIGQUERY_JOB_EXEC = "Bigquery job Execution";

    /**
     * The String used to tag spans related to the Big Query result processing.
     */
    public static final String SPAN_BIGQUERY_RESULT_PROCESSING = "Bigquery result Processing";

    /**
     * The String used to tag spans related to the Big Query's Arrow result stream reading.
     */
    public static final String SPAN_BIGQUERY_ARROW_STREAM_READING = "Arrow stream reading";

    /**
     * The String used to tag spans related to the Clickhouse's task of performing the query.
     */
    public static final String SPAN_CLICKHOUSE_QUERY_COMPUTATION = "Clickhouse query computation";

    /**
     * The String used to tag spans related to Clickhouse's task of preparing the query.
     */
    public static final String SPAN_CLICKHOUSE_QUERY_PREPARATION = "Clickhouse query preparation";

    /**
     * The String used to tag spans related to the Clickhouse task of the query, starting when the
     * Query is sent to the Database and ending when the results are received
     */
    public static final String SPAN_CLICKHOUSE_QUERY_TASK = "Clickhouse query task";

    /**
     * The String used to tag spans related to the Clickhouse task of parsing and converting the query
     * response for the Epoch to consume.
     */
    public static final String SPAN_CLICKHOUSE_RESULT_PROCESSING = "Clickhouse result Processing";

    /**
     * The String used to tag spans related to the Jdbc's task of performing the query.
     */
    public static final String SPAN_JDBC_QUERY_COMPUTATION = "Jdbc query computation";

    /**
     * The String used to tag spans related to Jdbc's task of preparing the query.
     */
    public static final String SPAN_JDBC_QUERY_PREPARATION = "Jdbc query preparation";

    /**
     * The String used to tag spans related to the Jdbc task of the query, starting when the Query is
     * sent to the Database and ending when the results are received
     */
    public static final String SPAN_JDBC_QUERY_EXECUTION_TASK = "Jdbc query execution task";

    /**
     * The String used to tag spans related to the Jdbc task of the query, starting when the Query is
     * sent to the database
     */
    public static final String SPAN_JDBC_QUERY_RESULT_PROCESSING = "Jdbc result Processing";

    /**
     * The String used to tag spans related to the Jdbc's result set, starting when the results are
     * received and finishing when all columns results
     */
    public static final String SPAN_JDBC_QUERY_RESULT_READING = "Jdbc result set reading";

    /**
     * The String used to tag spans related to the local-datastore's maintenance operation.
     */
    public static final String SPAN_DATASTORE_MAINTENANCE_OPERATION = "datastore-maintenance-operation";

    /**
     * The String used to tag spans related to the local-datastore's transaction.
     */
    public static final String SPAN_DATASTORE_TRANSACTION = "datastore-transaction";

    // =============================TAGS==============================

    /**
     * The String used to tag spans related to the local-datastore or prometheus with the database.
     * </br>The tagged value should be this database's ID
     */
    public static final String TAG_DATABASE = "database";

    /**
     * The String used to tag spans related to the local-datastore's transaction outcome, when this
     * outcome is positive.
     */
    public static final String COMMIT_TRANSACTION = "commit-transaction";

    /**
     * The String used to tag spans related to the local-datastore's transaction or maintenance
     * operation if an exception is thrown.
     */
    public static final String EXCEPTION_RECORDED = "exception";

    /**
     * The String used to tag spans related to the local-datastore transaction, when the transaction
     * isn't shadow.
     */
    public static final String IS_NOT_SHADOW = "false";

    /**
     * The String used to tag spans related to the local-datastore transaction, when the transaction
     * isn shadow.
     */
    public static final String IS_SHADOW = "true";

    /**
     * The String used to tag spans related to the local-datastore's maintenance operation.
     */
    public static final String MAINTENANCE_OPERATION = "maintenance-operation";

    /**
     * The String used to tag spans related to the local-datastore transaction when this transaction
     * is rollbacked.
     */
    public static final String ROLLBACK_TRANSACTION = "rollback-transaction";

    /**
     * The key used to tag spans related to the local-datastore and prometheus values with the epoch
     * id.
     */
    public static final String TAG_EPOCH_ID = "epoch-id";

    /**
     * The key used to tag spans related to the local-datastore transaction with the transaction
     * intended action if it was a commit or a rollback.
     */
    public static final String TAG_INTENDED_ACTION = "intended-action";

    /**
     * The key used to tag spans related to local-datastore with the transaction's shadow status.
     * </br> The tagged value can be either "true" or "false", as it is generated with {@link
     * String#valueOf(boolean)}.
     */
    public static final String TAG_SHADOW_TRANSACTION = "is-transaction-shadow";

    /**
     * The key used to tag spans related to the local-datastore and prometheus transaction with the
     * store locked by the transaction.
     */
    public static final String TAG_STORES_LOCKED_BY_TRANSACTION = "stores-locked-by-transaction";

    /**
     * The key used to tag spans related to local-datastore and prometheus with the epoch branch.
     */
    public static final String TAG_TRANSACTION_BRANCH = "transaction-branch";

    /**
     * The key used to tag spans related to local-datastore with the transaction branch when it is a
     * commit or a rollback.
     */
    public static final String TAG_TRANSACTION_OUTCOME = "transaction-outcome";

    /**
     * The key used to tag spans related local-datastore and prometheus transaction with the stores
     * writable by the transaction.
     */
    public static final String TAG_WRITABLE_STORES = "writable-stores";

    /**
     * The key used to tag spans related to Aggregation and prometheus with the queried aggregation
     * table.
     */
    public static final String TAG_AGGREGATE_TABLE = "dq-aggregate-table";

    /**
     * The key used to tag spans related to SQL aggregation with the query text.
     */
    public static final String TAG_SQL_QUERY_TEXT = "sql-query";

    /**
     * The key used to tag spans related to SQL aggregation with the query parameters.
     */
    public static final String TAG_SQL_QUERY_PARAMETERS = "sql-query-params";

    /**
     * The key used to tag spans related to SQL aggregation with the statistiscs of the processing
     * the query results.
     */
    public static final String TAG_SQL_AGG_QUERY_PROCESSING_STATS = "sql-agg-query-processing-stats";

    /**
     * The key used to tag spans related to Big Query query with the resulting job id.
     */
    public static final String TAG_BIGQUERY_JOB_ID = "bigquery-job-id";

    /**
     * The key used to tag spans related to Big Query query with the resulting job status.
     */
    public static final String TAG_BIGQUERY_JOB_STATUS = "bigquery-job-status";

    /**
     * The key used to tag spans related to Big Query query with the resulting job statistics.
     */
    public static final String TAG_BIGQUERY_JOB_STATS = "bigquery-job-statistics";

    /**
     * The key used to tag spans related to Big Query query with the streamed results statistics.
     */
    public static final String TAG_BIGQUERY_STREAM_STATS =
            "bigquery-stream-statistics";

    /**
     * The key used to tag spans related to Clickhouse query with the resulting job id.
     */
    public static final String TAG_CLICKHOUSE_QUERY_ID = "clickhouse-query-id";

    /**
     * The key used to tag spans related to Clickhouse query with the resulting statistics about the
     * query and its execution.
     */
    public static final String TAG_CLICKHOUSE_STATS = "clickhouse-response-statistics";

    /**
     * The key used to tag spans related to Snowflake query with the resulting job id.
     */
    public static final String TAG_SNOWFLAKE_QUERY_ID = "snowflake-query-id";

    /**
     * The key used to tag spans related to Snowflake query with the resulting number of results.
     */
    public static final String TAG_SNOWFLAKE_RESULTSET_COUNT = "snowflake-resultset-count";

    /**
     * The key used to tag spans related to Snowflake query with the resulting statistics about the
     * query and its execution.
     */
    public static final String TAG_SNOWFLAKE_RESULTSET_STATS =
            "snowflake-resultset-statistics";

    /**
     * The key used to tag spans related to cache operations.
     */
    public static final String TAG_CACHE = "cache";

    /**
     * The key used to tag spans related to cache operations with the name of the cache session.
     */
    public static final String TAG_CACHE_NAME = "cache.name";

    /**
     * The key used to tag spans related to cache operations with the name of the affected table.
     */
    public static final String TAG_CACHE_TABLE = "cache.table";

    /**
     * The key used to tag spans related to cache operations with the affected fields.
     */
    public static final String TAG_CACHE_FIELDS = "cache.fields";

    /**
     * The key used to tag spans related to cache operations with the affected partition in case of
     * eviction.
     */
    public static final String TAG_CACHE_PARTITION = "cache.partition";

    /**
     * The key used to tag spans related to cache operations with the dropped partitions in case of
     * eviction.
     */
    public static final String TAG_CACHE_DROPPED_PARTITIONS = "cache.dropped-partitions";

    /**
     * The string used to tag query subtypes to indicate that the query is a list.
     */
    public static final String TYPE_LIST = "list";

    /**
     * The string used to tag query subtypes to indicate that the query is a list of distinct values.
     */
    public static final String TYPE_DISTINCT = "distinct";

    /**
     * The string used to tag query subtypes to indicate that the query is a retrieval of the content
     * of a specific line
     */
    public static final String TYPE_GET_BY_KEY = "get-by-key";

    /**
     * The string used to tag query subtypes to indicate that the query is an aggregation.
     */
    public static final String TYPE_AGGREGATE = "aggregate";

    /**
     * The string used to tag query subtypes to indicate that the query is a Multi-step aggregations
     */
    public static final String TYPE_MULTI_STEP_AGGREGATE = "multi-step-aggregate";

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private ObservabilityUtil() {
    }

    /**
     * Add trace information to a trace context to be propagated to other clusters.
     *
     * @param queryTags the query tags to propagate with the current trace information
     * @return the tags of the context augmented with the trace information
     */
    public static Map<String, String> propagateTraceInTags(final Map<String, String> queryTags) {
        // Span.current() returns an invalid span rather than null when no span is active, so the
        // trace and span ids read below may be the all-zero invalid ones.
        final SpanContext spanContext = Span.current().getSpanContext();

        // Guard for a null context; when it applies, the caller's map is returned as is, not
        // copied.
        if (null == spanContext) {
            // Returns the same map instance, so callers must not rely on getting a fresh, mutable
            // copy.
            return queryTags;
        }

        // Copies the tags so the caller's map, which may be immutable such as one from Map.of, is
        // never modified.
        final Map<String, String> newTags = new HashMap<>(queryTags);
        // Keys "trace.id" and "span.id" overwrite any entries with the same names already present
        // in the query tags.
        propagateContextBaggage(newTags, "trace.id", spanContext::getTraceId);
        propagateContextBaggage(newTags, "span.id", spanContext::getSpanId);

        return newTags;
    }

    /**
     * Puts the supplied value under the tag only when it is non-null; a null value leaves any
     * earlier entry in place.
     */
    private static void propagateContextBaggage(
            final Map<String, String> queryTags,
            final String tag, final Supplier<String> baggageSupplier) {
        final String baggage = baggageSupplier.get();
        // HashMap accepts null values, so this check is what keeps null ids out of the propagated
        // tags.
        if (null != baggage) {
            queryTags.put(tag, baggage);
        }
    }

    /**
     * The introduction of the {@link Observability} utility class fixes some inconsistencies in the
     * way OpenTelemetry span events are treated, but disallows the possibility of a {@code null}
     * parentSpan. {@link Observability} nicely externalizes this obligation to the user, but that
     * actually breaks the code since whenever we get a {@code nullable Span} parent of a child span
     * we then need to handle it. {@link Span#getInvalid()} is here to help with that in a clean and
     * ez way.
     *
     * @param parentSpan span parent of the SpanBuilder
     * @param name       the name of the SpanBuilder
     * @return the SpanBuilder with its parent context ready to be started
     */
    public static SpanBuilder buildSpanNotStarted(@Nullable final Span parentSpan,
                                                  final String name) {
        // A null parent is replaced by Span.getInvalid(), so the builder never receives a null;
        // when the parent is invalid, OpenTelemetry starts a new root trace.
        return Observability.getSpanBuilder(name)
                .setParent(Context.current().with(Objects.requireNonNullElse(parentSpan,
                        Span.getInvalid())));
    }

    /**
     * This one is trivial, and only added for coherence and readability. For more information see
     * {@link Observability#getSpanBuilder(String)}
     *
     * @param name the name of the SpanBuilder
     * @return the unstarted SpanBuilder waiting to be ended
     */
    public static SpanBuilder buildSpanNotStarted(final String name) {
        // No parent is set, so the builder falls back to whatever context is current when the span
        // is started.
        return Observability.getSpanBuilder(name);
    }

    /**
     * The introduction of the {@link Observability} utility class fixes some inconsistencies in the
     * way OpenTelemetry span events are treated, but disallows the possibility of a {@code null}
     * parentSpan. {@link Observability} nicely externalizes this obligation to the user, but that
     * actually breaks the code since whenever we get a {@code nullable Span} parent of a child span
     * we then need to handle it. {@link Span#getInvalid()} is here to help with that in a clean and
     * ez way.
     *
     * @param parentSpan span parent of the SpanBuilder
     * @param name       the name of the SpanBuilder
     * @return the SpanBuilder with its parent context ready to be started
     */
    public static SpanBuilder buildSpanNotStarted(@Nullable final Span parentSpan, final String name,
                                                  final Map<String, String> tags) {
        // Same null-parent handling as the two-argument overload, so both produce the same parent
        // context.
        final SpanBuilder span = Observability.getSpanBuilder(name)
                .setParent(Context.current().with(Objects.requireNonNullElse(parentSpan,
                        Span.getInvalid())));
        // Tags are set as string attributes before the span starts; a key already set on the
        // builder is overwritten by the later value.
        tags.forEach(span::setAttribute);
        return span;
    }

    /**
     * Tags the current Span with the key and the result of the {@link Supplier}.
     */
    public static void tagCurrentSpan(final String key, final Supplier<String> valueSupplier) {
        // The supplier runs right away, not lazily at export. Map.of throws on a null key or a
        // null supplied value.
        tagCurrentSpan(() -> Map.of(key, valueSupplier.get()));
    }

    /**
     * Tags the current Span with the {@link Map} returned by the {@link Supplier}.
     */
    public static void tagCurrentSpan(final Supplier<Map<String, String>> tagSupplier) {
        // If no span is active, Span.current() is a non-recording span, so the attributes are
        // dropped without error.
        final Span span = Span.current();
        // The supplier is called even when the current span does not record, so callers pay for
        // building the values either way.
        tagSupplier.get().forEach(span::setAttribute);
    }

    /** Execute the {@code supplier} within a new span the {@code span} gives the metadata for.*/
    public static <T> T supplyInSpan(final SpanBuilder span, final Supplier<T> supplier) {
        // The span is started but not made current, so Span.current() inside the supplier still
        // returns the enclosing span, not this one.
        final Span startedSpan = span.startSpan();
        try {
            // Checked exceptions cannot escape a Supplier, so catching Exception covers every
            // exception that can arrive here.
            return supplier.get();
        } catch (Exception ex) {
            // Only Exceptions are recorded; Errors skip recording and the error status but still
            // end the span in finally.
            startedSpan.recordException(ex).setStatus(StatusCode.ERROR);
            // Rethrows the original exception so callers see the same failure after it has been
            // recorded on the span.
            throw ex;
        } finally {
            // Ends the span on every path, including success, failure and Errors, so no span is
            // left open.
            startedSpan.end();
        }
    }

    /** Execute the {@code runnable} within a new span the {@code span} gives the metadata for.*/
    public static void runInSpan(final SpanBuilder span, final Runnable runnable) {
        // Same lifecycle as supplyInSpan: the span is started here but not set as the current
        // span.
        final Span startedSpan = span.startSpan();
        try {
            runnable.run();
        } catch (Exception ex) {
            // Marks the span as an error and keeps the exception details before rethrowing.
            startedSpan.recordException(ex).setStatus(StatusCode.ERROR);
            throw ex;
        } finally {
            // Ending in finally ties the span's duration to the runnable's execution time.
            startedSpan.end();
        }
    }

    /**
     * Sends query-related general metrics.
     *
     * @param startTime task start time, in nanoseconds
     * @param success   task status
     * @param subtype   dq task type
     * @param tableName table related to the task
     */
    public static void sendQueryMetrics(
            final long startTime,
            final boolean success,
            final String subtype,
            final String tableName) {
        // startTime must come from System.nanoTime(), not wall-clock time. The conversion
        // truncates, so for example 1,999,999 ns gives 1 ms.
        final long queryTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
        // Map.of rejects null values, so a null subtype or tableName makes this throw before any
        // metric is sent.
        final var tags = Map.of(
                "type",
                "database",
                "subtype",
                subtype,
                "success",
                Boolean.toString(success),
                "table.name",
                tableName);
        // The histogram and the hit counter use the same tag set, so they can be joined on type,
        // subtype, success and table.name.
        MetricsUtil.sendHistogram("query.time", tags, queryTime);
        MetricsUtil.sendSum("query.hit", tags);
    }

    /**
     * Add an Epoch to the branch tree with full observability.
     *
     * @param epochCreator provider of the Epoch creation facility.
     * @param branchName   the name of the branch toibe created.
     * @param isShadow     indicate whether the new branch ismade of shadows or regular stores.
     * @param databaseId   id of this database.
     * @return the new epoch.
     * @see IEpochCreator#createNewEpoch(String, boolean)
     */
    public static IEpoch createDatabaseEpochWithObservability(
            final IEpochCreator epochCreator, final String branchName,
            final boolean isShadow, final DatabaseId databaseId) {
        // The epoch is created before the counter is incremented, so if creation throws, no
        // "database.epoch.added" sample is sent.
        final IEpoch epoch = epochCreator.createNewEpoch(branchName, isShadow);
        MetricsUtil.sendSum("database.epoch.added",
                Map.of("database.id", databaseId.getId()));

        return epoch;
    }
}
