package com.ixdaro.tech.observability.internal.query;

import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.core.internal.query.IInternalQuery;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.observability.internal.query.plugin.MonitoredQueryDescription;
import com.ixdaro.tech.observability.internal.query.plugin.QueryInfoExtractorPluginUtils;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for creating and deleting the root {@link QueryExecutorMonitor}
 */
public class QueryMonitoringHelper {

	/**
	 * Single instance, so the monitors map is shared by all queries in the process.
	 */
	private static final QueryMonitoringHelper INSTANCE = new QueryMonitoringHelper();
	private static final Logger LOGGER =
			LoggerSwitcher.select(
					LoggerFactory.getLogger("atoti.server.query.execution"),
					LoggerFactory.getLogger("com.ixdaro.apm.queries"));

	/**
	 * Keys of the map are trace ids, or trace id + span id if there is already a root query monitor
	 * for a given trace id.
	 */
	protected final ConcurrentMap<String, QueryExecutorMonitor> monitors = new ConcurrentHashMap<>();

	private QueryMonitoringHelper() {}

	/** Returns the instance of {@link QueryMonitoringHelper}, should be used as a singleton. */
	public static QueryMonitoringHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a monitor for the query and register it.
	 *
	 * @param query query to monitor
	 * @param eventMetadata user defined metadata of the query
	 * @return a monitor if query monitoring is enabled and the query provided a query string,
	 *     otherwise {@code null}
	 */
	public QueryExecutorMonitor createMonitor(
			final IInternalQuery<?> query, final Map<String, String> eventMetadata) {
		// check opentelemetry events are enabled
		if (Observability.getEffectiveOtelInstance().equals(OpenTelemetry.noop())) {
			return null;
		}
		final MonitoredQueryDescription monitoredQueryDescription =
				QueryInfoExtractorPluginUtils.describeForMonitoring(query).orElse(null);
		if (monitoredQueryDescription == null) {
			// skip queries that cannot be described for monitoring
			return null;
		}
		final String queryString = Observability.normalizeSpace(monitoredQueryDescription.queryText());
		final String typeLabel = monitoredQueryDescription.typeLabel();
		// The type label is appended in brackets, for example "GetAggregates[label]", and only
		// then is the type set on the span.
		final String queryType = typeLabel == null ? query.getType() : query.getType() + "[" + typeLabel + "]";

		final QueryMetadata metadata =
				QueryMetadata.forExecutedQuery(queryString, queryType, eventMetadata);

		final QueryExecutorMonitor monitor = new QueryExecutorMonitor(metadata, queryString);
		// Registration reads Span.current(), so it must run on the thread that holds the query's
		// span.
		registerMonitor(monitor);
		final Span span = Span.current();
		span.setAttribute(Observability.QUERY_ATTRIBUTE, queryString)
				.setAttribute(Observability.QUERY_ID_ATTRIBUTE, metadata.queryId().value());
		if (typeLabel != null) {
			span.setAttribute(Observability.QUERY_TYPE_ATTRIBUTE, queryType);
		}

		// Logging starts only after registration, so the monitor can already be found while the
		// start is logged.
		monitor.startAndLog(LOGGER);
		return monitor;
	}

	/**
	 * Stops the query monitor and unregister it.
	 *
	 * @param monitor previously {@link #createMonitor(IInternalQuery, Map) created} query monitor
	 */
	public void stopMonitor(QueryExecutorMonitor monitor) {
		monitor.stopAndLog(LOGGER);
		// Unregisters only after logging the stop; a monitor whose span context was invalid has no
		// key and is simply not removed.
		unregisterMonitor(monitor);
	}

	/**
	 * Registers the provided {@link QueryExecutorMonitor} under the trace id of {@link
	 * Span#current()}, or under trace id + span id if the trace id is already taken.
	 */
	private void registerMonitor(QueryExecutorMonitor monitor) {
		final SpanContext spanContext = Span.current().getSpanContext();
		if (spanContext.isValid()) {
			// putIfAbsent makes the first monitor of a trace its root; later monitors of the same
			// trace use "traceId/spanId" keys. If two monitors run in the same trace and span, the
			// later one overwrites the earlier one under that key.
			if (this.monitors.putIfAbsent(spanContext.getTraceId(), monitor) == null) {
				monitor.setRegistrationKey(spanContext.getTraceId());
			} else {
				final String key = spanContext.getTraceId() + '/' + spanContext.getSpanId();
				this.monitors.put(key, monitor);
				monitor.setRegistrationKey(key);
			}
		}
	}

	/**
	 * Unregisters the provided {@link QueryExecutorMonitor} by using {@link
	 * QueryExecutorMonitor#getRegistrationKey()}.
	 */
	private void unregisterMonitor(QueryExecutorMonitor monitor) {
		// A null monitor or a missing key is ignored, so stopping an unregistered monitor does not
		// throw.
		if (monitor != null && monitor.getRegistrationKey() != null) {
			monitors.remove(monitor.getRegistrationKey());
		}
	}

	/**
	 * Returns the query id of the root monitor registered for the trace id of {@link
	 * Span#current()}, or {@code null} otherwise.
	 */
	public String getCurrentRootQueryId() {
		// Returns null when there is no valid span or no root monitor for the trace.
		String queryId = null;
		final SpanContext spanContext = Span.current().getSpanContext();
		if (spanContext.isValid()) {
			QueryExecutorMonitor rootMonitor = monitors.get(spanContext.getTraceId());
			if (rootMonitor != null) {
				queryId = rootMonitor.getQueryMetadata().queryId().value();
			}
		}
		return queryId;
	}
}
