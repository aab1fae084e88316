/*
 * Query event holding a query id and its end instant.
 */
package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

public record QueryDoneEvent(QueryId queryId, Instant end) implements IQueryEvent {}
