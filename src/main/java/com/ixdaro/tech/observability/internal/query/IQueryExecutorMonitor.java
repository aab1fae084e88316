/*
 * Holds the tag names that QueryExecutorMonitor returns as its start and stop tags.
 */
package com.ixdaro.tech.observability.internal.query;

public interface IQueryExecutorMonitor {

	enum QueryExecutorTags {
		QUERY_EXE_START,
		QUERY_EXE_STOP,
		QUERY_EXE_EXCEPTION,
	}
}
