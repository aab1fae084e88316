/*
 * Reports the query type and text of sync action queries by passing their wrapped argument to the
 * shared extractor utilities; any other object yields an empty Optional.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncActionQuery;
import com.ixdaro.tech.observability.internal.query.QueryType;
import com.ixdaro.tech.observability.internal.query.plugin.IQueryInfoExtractorPlugin;
import com.ixdaro.tech.observability.internal.query.plugin.QueryInfoExtractorPluginUtils;

import java.util.Optional;

/**
 * Extracts query type and text for queries of type {@link ActivePivotSyncActionQuery}.
 */
public class ActivePivotSyncActionQueryInfoExtractorPlugin implements IQueryInfoExtractorPlugin {

	@Override
	public Optional<QueryType> getQueryType(Object query) {
		return query instanceof ActivePivotSyncActionQuery<?, ?> syncActionQuery
				? QueryInfoExtractorPluginUtils.getQueryType(syncActionQuery.getArg())
				: Optional.empty();
	}

	@Override
	public Optional<String> getQueryText(Object query) {
		return query instanceof ActivePivotSyncActionQuery<?, ?> syncActionQuery
				? QueryInfoExtractorPluginUtils.getQueryText(syncActionQuery.getArg())
				: Optional.empty();
	}

	@Override
	public String key() {
		// The fully qualified class name serves as this plugin's key, so each plugin class gets a
		// distinct key.
		return this.getClass().getName();
	}

}
