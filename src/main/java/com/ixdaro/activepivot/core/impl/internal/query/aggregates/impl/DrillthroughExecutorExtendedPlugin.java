package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * {@link IDrillthroughExecutor} plugin collecting the different versions of implementations of the
 * {@link IDrillthroughExecutor}.
 */
public class DrillthroughExecutorExtendedPlugin extends ExtendedPlugin<IDrillthroughExecutor> {

	/** Constructor */
	public DrillthroughExecutorExtendedPlugin() {
		// Registers the only implementation under the key "BASE"; lookups by that key return
		// DrillthroughExecutor.
		this.add("BASE", "Regular executor", DrillthroughExecutor.class);
	}
}
