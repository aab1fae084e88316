package com.ixdaro.tech.observability.internal.query;

/**
 * User defined metadata attribute associated to a {@link QueryEventMetadataBuilder#getMetadata() in
 * context query metadata}. These metadata are also reported by {@link
 * QueryExecutorMonitor#buildActionDesc(StringBuilder)}.
 */
public record QueryEventMetadataAttribute(String name, String value) {}
