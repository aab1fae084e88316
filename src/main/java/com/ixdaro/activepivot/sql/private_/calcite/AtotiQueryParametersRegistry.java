package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Registry used to put and retrieve queries parameters. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AtotiQueryParametersRegistry {

	/**
	 * Concurrent map because several queries may register and read parameters at once.
	 */
	private static final Map<String, AtotiQueryParameters> PARAMETERS = new ConcurrentHashMap<>();

	/**
	 * Generates and returns a unique ID for a query.
	 *
	 * @return the ID
	 */
	public static String generateQueryId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Registers the provided query parameters associated with the provided query ID.
	 *
	 * @param queryId          the query ID
	 * @param queryParameters  the query parameters
	 */
	public static void register(String queryId, AtotiQueryParameters queryParameters) {
		// A UUID key makes collisions unlikely; reusing an ID replaces the earlier entry.
		PARAMETERS.put(queryId, queryParameters);
	}

	/**
	 * Returns the query parameters associated with the provided query ID.
	 *
	 * @param queryId the query ID
	 * @return the query parameters
	 */
	public static AtotiQueryParameters get(String queryId) {
		// Returns null once unregistered or if nothing was registered under the ID.
		return PARAMETERS.get(queryId);
	}

	/**
	 * Removes the query parameters associated with the provided query ID.
	 *
	 * @param queryId the query ID
	 */
	public static void unregister(String queryId) {
		PARAMETERS.remove(queryId);
	}

}
