/*
 * Describes one query execution as a monitored action. The constructor captures the current user
 * name, a nanoTime start, a random execution id and sanitized user metadata, and records each of
 * them as a general marker. getStartTag and getStopTag return QueryExecutorTags names.
 * buildActionDesc renders the same fields as a one-line report. Only registrationKey can change
 * after construction, and it is set by whoever registers the monitor.
 */
package com.ixdaro.tech.observability.internal.query;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.observability.internal.apm.AActionMonitor;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

public class QueryExecutorMonitor extends AActionMonitor implements IQueryExecutorMonitor {

	private static final String NO_USER = "NO_USER";
	private static final int MAX_VALUE_LENGTH = 200;

	@Getter protected final String queryString;
	@Getter protected final QueryMetadata queryMetadata;
	@Getter protected final long startTimestamp;
	protected final String executionId;
	@Setter @Getter protected String registrationKey;
	protected final Map<String, String> reportedMetadata;
	protected final String userName;

	public QueryExecutorMonitor(QueryMetadata queryMetadata, final String queryString) {
		this.queryMetadata = queryMetadata;
		this.queryString = queryString;

		// Falls back to NO_USER when there is no security snapshot, and also when the snapshot's
		// user name is null, because map then yields an empty Optional.
		this.userName =
				Optional.ofNullable(Registry.create(ISecurityFacade.class).snapshotSecurityDetails())
						.map(ISecurityDetails::getUserName)
						.orElse(NO_USER);
		// nanoTime only compares with other nanoTime readings and is not a wall-clock time.
		this.startTimestamp = System.nanoTime();
		this.executionId = UUID.randomUUID().toString();
		addGeneralMarker("query_id", queryMetadata.queryId().value());
		addGeneralMarker("query", queryString);
		addGeneralMarker("query_type", queryMetadata.queryType());
		addGeneralMarker("query_exe_id", this.executionId);
		addGeneralMarker("query_start_nanoTime", this.startTimestamp);
		// Sanitized once here, so the marker and every report show identical values.
		this.reportedMetadata = sanitize(queryMetadata.userDefinedMetadata());
		if (!this.reportedMetadata.isEmpty()) {
			addGeneralMarker("query_metadata", this.reportedMetadata);
		}
	}

	/**
	 * Normalizes the whitespace of each value, drops entries that end up empty, and cuts the rest
	 * to MAX_VALUE_LENGTH. For example, a 250-character value keeps its first 200 characters. The
	 * TreeMap orders entries by name, so reports list them in a stable order.
	 */
	private static Map<String, String> sanitize(final Map<String, String> queryMetadata) {
		if (queryMetadata.isEmpty()) {
			return Map.of();
		}
		final var sanitized = new TreeMap<String, String>();
		queryMetadata.forEach(
				(name, value) -> {
					final var normalized = Observability.normalizeSpace(value);
					if (!normalized.isEmpty()) {
						sanitized.put(name, normalized.substring(0, Math.min(normalized.length(), MAX_VALUE_LENGTH)));
					}
				});
		return Collections.unmodifiableMap(sanitized);
	}

	@Override
	public String getStartTag() {
		return QueryExecutorTags.QUERY_EXE_START.name();
	}

	@Override
	public String getStopTag() {
		return QueryExecutorTags.QUERY_EXE_STOP.name();
	}

	@Override
	public void buildActionDesc(StringBuilder reportBuilder) {
		reportBuilder
				.append("Execute Query ")
				.append("queryId=[")
				.append(this.queryMetadata.queryId().value())
				.append("], ")
				.append("queryType=[")
				.append(this.queryMetadata.queryType())
				.append("], ")
				.append("user=[")
				.append(this.userName)
				.append("], ")
				.append("query=[")
				.append(this.queryString)
				.append("], ")
				.append("queryStartNanoTime=[")
				.append(this.startTimestamp)
				.append("], ")
				.append("exeId=[")
				.append(this.executionId)
				.append("]");
		appendQueryMetadata(reportBuilder);
	}

	private void appendQueryMetadata(final StringBuilder reportBuilder) {
		if (this.reportedMetadata.isEmpty()) {
			return;
		}
		reportBuilder.append(", metadata=[");
		// Skips the separator before the first entry, giving for example ",
		// metadata=[apiType=rest, k=v]".
		boolean first = true;
		for (final var attribute : this.reportedMetadata.entrySet()) {
			if (!first) {
				reportBuilder.append(", ");
			}
			reportBuilder.append(attribute.getKey()).append('=').append(attribute.getValue());
			first = false;
		}
		reportBuilder.append(']');
	}
}
