package com.ixdaro.tech.observability.internal.query;

import java.util.Arrays;
import java.util.List;

/** Status of a query. */
public enum QueryStatus {
	/** Cancelled query. */
	CANCELLED,

	/**
	 * Ongoing query.
	 *
	 * <p>This is the only non-final status.
	 */
	RUNNING,

	/** Successful query. */
	SUCCESSFUL,

	/** Failed query. */
	FAILED;

	/**
	 * Computed once from values(); the list returned by toList() cannot be modified, so sharing it
	 * is fine.
	 */
	private static final List<QueryStatus> ALL_EXCEPT_RUNNING =
			Arrays.stream(values()).filter(s -> s != RUNNING).toList();

	/** Returns a list of {@link QueryStatus} containing all {@link QueryStatus}, except RUNNING. */
	public static List<QueryStatus> allExceptRunning() {
		return ALL_EXCEPT_RUNNING;
	}
}
