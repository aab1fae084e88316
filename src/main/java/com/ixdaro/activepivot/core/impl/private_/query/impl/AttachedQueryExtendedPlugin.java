/*
 * Registers the attached query implementation classes in the extended plugin under string keys,
 * each with a short description. Most keys are the values the matching classes give as their type,
 * for example "DRILLTHROUGH" and "ActivePivotSyncActionQuery", and those keys are how an
 * implementation is looked up.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.query.impl.GetAggregatesAttachedQuery;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * {@link ExtendedPlugin} for the {@link IAttachedQuery}.
 *
 */
public class AttachedQueryExtendedPlugin extends ExtendedPlugin<IAttachedQuery<?>> {

  /** Constructor. */
  public AttachedQueryExtendedPlugin() {
    // All registrations happen here, so every instance holds the same seven entries.
    super();

    // Add some of the main attached queries implementations
    add("ActivePivotSyncActionQuery", "Sync action attached query",
        ActivePivotSyncActionAttachedQuery.class);
    add("DRILLTHROUGH", "Drillthrough attached query",
        DrillthroughAttachedQuery.class);
    add("DRILLTHROUGH_HEADERS", "Drillthrough headers attached query",
        DrillthroughHeadersAttachedQuery.class);
    add("EXPAND_LOCATIONS", "Expand locations attached query",
        ExpandLocationsAttachedQuery.class);
    add("GET_AGGREGATES", "GetAggregates attached query",
        GetAggregatesAttachedQuery.class);
    add("MULTI_GET_AGGREGATES",
        "MultiGetAggregates notification attached query",
        MultiGetAggregatesNotificationAttachedQuery.class);
    // The registered class is a nested type, so the key points to the inner attached query class.
    add("STREAM_EVENT_PROCESSING",
        "Stream event processing attached query",
        StreamEventProcessingQuery.StreamEventProcessingAttachedQuery.class);

  }
}
