package com.ixdaro.tech.observability.internal.query.plugin;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.observability.internal.query.QueryType;

import java.util.Optional;

/**
 * Every method defaults to an empty Optional, so a plugin overrides only the extractions it
 * supports and declines the rest.
 */
public interface IQueryInfoExtractorPlugin extends IPluginValue {

	/**
	 * Provides a simple description of the query type.
	 */
	default Optional<String> getQueryTypeLabel(Object query) {
		return Optional.empty();
	}

	/**
	 * Gets the type of a query.
	 *
	 * @param query the query
	 * @return its type, empty if this plugin does not know the query
	 */
	default Optional<QueryType> getQueryType(Object query) {
		return Optional.empty();
	}

	/**
	 * Extracts the textual representation of a query.
	 */
	default Optional<String> getQueryText(Object query) {
		return Optional.empty();
	}

	/**
	 * Extracts query information for monitoring.
	 */
	default Optional<MonitoredQueryDescription> describeForMonitoring(Object query) {
		return Optional.empty();
	}
}
