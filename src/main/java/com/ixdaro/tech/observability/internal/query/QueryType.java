package com.ixdaro.tech.observability.internal.query;

/** The type of a monitored query, as the query info extractor plugins give it. */
public enum QueryType {
	/** The type of a query that no plugin recognizes. */
	UNKNOWN
}
