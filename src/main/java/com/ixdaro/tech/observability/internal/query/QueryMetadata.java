package com.ixdaro.tech.observability.internal.query;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Metadata to add to query events.
 *
 * @param queryId Id of the query
 * @param queryType Type of the query
 * @param userDefinedMetadata Metadata defined by the user
 */
public record QueryMetadata(
		QueryId queryId, @Nullable String queryType, Map<String, String> userDefinedMetadata) {

	public static QueryMetadata forExecutedQuery(
			String normalizedQueryString,
			String queryType,
			Map<String, String> userDefinedMetadata) {
		return new QueryMetadata(
				QueryId.TextDigest.of(normalizedQueryString), queryType, userDefinedMetadata);
	}

	/**
	 * Task queries are identified by their task id instead of their text.
	 */
	public static QueryMetadata forQueryTask(
			long taskId, @Nullable String typeLabel, Map<String, String> userDefinedMetadata) {
		return new QueryMetadata(new QueryId.TaskId(taskId), typeLabel, userDefinedMetadata);
	}
}
