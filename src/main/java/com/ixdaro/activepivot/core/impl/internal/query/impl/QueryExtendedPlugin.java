/*
 * Registers extended query types. Each add call binds a key, a description and the implementing
 * class, ten registrations in all. Several keys match the getType values of classes in this
 * package, such as DRILLTHROUGH_HEADERS and MULTI_GET_AGGREGATES.
 */
package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.api.query.MapGetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughQuery;
import com.ixdaro.activepivot.core.impl.internal.query.missing.impl.MissingLocationsQuery;
import com.ixdaro.activepivot.core.impl.private_.query.impl.ExpandLocationsQuery;
import com.ixdaro.activepivot.core.impl.private_.query.impl.StreamEventProcessingQuery;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.MapDrillthroughQuery;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Keeps the list of extended query types.
 */
public class QueryExtendedPlugin extends ExtendedPlugin<IQuery<?>> {

	/**
	 * Registers all extended queries.
	 */
	public QueryExtendedPlugin() {
		// Unlike the other keys, this one is a class name rather than an upper-case type code.
		add(
				"ActivePivotSyncActionQuery",
				"Sync action query",
				ActivePivotSyncActionQuery.class);
		add("DRILLTHROUGH", "Drillthrough query", DrillthroughQuery.class);
		// Shares its description with DRILLTHROUGH, so only the key and the class tell the two
		// apart.
		add("MAP_DRILLTHROUGH", "Drillthrough query", MapDrillthroughQuery.class);
		add("DRILLTHROUGH_HEADERS", "Drillthrough headers query", DrillthroughHeadersQuery.class);
		add("EXPAND_LOCATIONS", "Expand locations query", ExpandLocationsQuery.class);
		add("GET_AGGREGATES", "GetAggregates query", GetAggregatesQuery.class);
		add("MAP_GET_AGGREGATES", "Map GetAggregates query", MapGetAggregatesQuery.class);
		add("MISSING_LOCATIONS", "Missing locations query", MissingLocationsQuery.class);
		// The key must match the value returned by MultiGetAggregatesNotificationQuery.getType.
		add(
				"MULTI_GET_AGGREGATES",
				"MultiGetAggregates notification query",
				MultiGetAggregatesNotificationQuery.class);
		add(
				"STREAM_EVENT_PROCESSING",
				"Stream event processing query",
				StreamEventProcessingQuery.class);
	}
}
