package com.ixdaro.tech.observability.internal.query.plugin;

import com.ixdaro.tech.core.api.registry.IPluginValue;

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
