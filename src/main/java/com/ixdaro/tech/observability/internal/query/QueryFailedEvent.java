/*
 * Query event holding a query id, an end instant and the Throwable given as its cause.
 */
package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

public record QueryFailedEvent(QueryId queryId, Instant end, Throwable cause)
		implements IQueryEvent {}
