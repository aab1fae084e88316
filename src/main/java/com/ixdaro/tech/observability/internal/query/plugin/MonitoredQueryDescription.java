/*
 * Pairs a query's text with an optional type label, for monitoring.
 */
package com.ixdaro.tech.observability.internal.query.plugin;

import org.jspecify.annotations.Nullable;

public record MonitoredQueryDescription(String queryText, @Nullable String typeLabel) {}
