/*
 * Keeps registered drillthrough continuous queries in a concurrent map keyed by query name, so
 * that register, unregister and isEmpty can be called from several threads.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDrillthroughContinuousQueryEngine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base drillthrough continuous query engine, keeping the registered queries by name.
 */
public class ADrillthroughContinuousQueryEngine implements IDrillthroughContinuousQueryEngine {

	/** The queries known to this instance. */
	protected final ConcurrentHashMap<String, IDrillthroughContinuousQuery> drillthroughQueries = new ConcurrentHashMap<>();

	@Override
	public void register(final IDrillthroughContinuousQuery query) {
		// A query whose name is already registered replaces the earlier one.
		this.drillthroughQueries.put(query.getName(), query);
	}

	@Override
	public void unregister(final IDrillthroughContinuousQuery query) {
		// Removal goes by name only, so it drops whichever query currently holds that name, even
		// another instance.
		this.drillthroughQueries.remove(query.getName());
	}

	@Override
	public boolean isEmpty() {
		return this.drillthroughQueries.isEmpty();
	}
}
