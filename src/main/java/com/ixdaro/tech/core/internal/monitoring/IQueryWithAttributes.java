package com.ixdaro.tech.core.internal.monitoring;

import io.opentelemetry.api.common.AttributesBuilder;

/**
 * Implemented by queries that add their own attributes to tracing spans.
 */
public interface IQueryWithAttributes {

	/**
	 * Add span attributes to the currently active span.
	 *
	 * <p>This is here to allow end user query developers to expose attributes for querying traces.
	 *
	 * @param attributesBuilder a fresh attributes builder to add attributes to
	 */
	default void addSpanAttributes(AttributesBuilder attributesBuilder) {
		// default to nothing
	}

}
