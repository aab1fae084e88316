/*
 * Answers questions about an arbitrary query object by asking each registered
 * IQueryInfoExtractorPlugin in turn. Each public method hands one plugin method to
 * extractAttribute, which returns the first non-empty answer, so plugin iteration order decides
 * which plugin wins when several know the same query.
 */
package com.ixdaro.tech.observability.internal.query.plugin;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.internal.query.QueryType;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiFunction;

public class QueryInfoExtractorPluginUtils {

	private QueryInfoExtractorPluginUtils() {}

	public static Optional<String> getQueryTypeLabel(Object query) {
		return extractAttribute(query, IQueryInfoExtractorPlugin::getQueryTypeLabel);
	}

	/**
	 * Gets the type of a query from the first plugin that knows it.
	 *
	 * @param query the query
	 * @return its type, empty if no plugin knows the query
	 */
	public static Optional<QueryType> getQueryType(Object query) {
		return extractAttribute(query, IQueryInfoExtractorPlugin::getQueryType);
	}

	public static Optional<String> getQueryText(Object query) {
		return extractAttribute(query, IQueryInfoExtractorPlugin::getQueryText);
	}

	public static Optional<MonitoredQueryDescription> describeForMonitoring(Object query) {
		return extractAttribute(query, IQueryInfoExtractorPlugin::describeForMonitoring);
	}

	private static <T> Optional<T> extractAttribute(
		Object query,
		BiFunction<IQueryInfoExtractorPlugin, Object, Optional<T>> extractor
	) {
		// The plugin collection is fetched from the Registry anew on each call; nothing is cached
		// here.
		Collection<IQueryInfoExtractorPlugin> plugins =
			Registry.getPlugin(IQueryInfoExtractorPlugin.class).values();
		for (IQueryInfoExtractorPlugin plugin : plugins) {
			Optional<T> attribute = extractor.apply(plugin, query);
			if (attribute.isPresent()) {
				return attribute;
			}
		}
		// Empty when no plugin is registered or every plugin returns empty for this query.
		return Optional.empty();
	}
}
