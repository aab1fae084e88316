/*
 * Query event holding a query's metadata and text, plus an optional node name, trace id and user
 * name. Its queryId is taken from the metadata.
 */
package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record QueryStartedEvent(
		QueryMetadata metadata,
		String query,
		@Nullable String nodeName,
		Instant start,
		@Nullable String traceId,
		@Nullable String username)
		implements IQueryEvent {

	@Override
	public QueryId queryId() {
		return metadata().queryId();
	}
}
