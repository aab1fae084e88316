package com.ixdaro.tech.observability.internal.query;

/**
 * An event associated to a {@link QueryId query id}. Such association allows to correlate these
 * events with each other.
 */
public sealed interface IQueryEvent permits QueryDoneEvent, QueryFailedEvent, QueryStartedEvent {

	/**
	 * Used to correlate the start, done and failed events of the same query.
	 */
	QueryId queryId();
}
