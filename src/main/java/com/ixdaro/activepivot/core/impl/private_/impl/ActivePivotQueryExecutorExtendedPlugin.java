/*
 * Plugin of query executor implementations whose constructor registers the basic executor class
 * under the key BASE.
 */
package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotQueryExecutor;
import com.ixdaro.activepivot.core.intf.internal.query.IActivePivotQueryExecutor;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * {@link ExtendedPlugin} for the different {@link IActivePivotQueryExecutor} implementations.
 *
 */
public class ActivePivotQueryExecutorExtendedPlugin extends ExtendedPlugin<IActivePivotQueryExecutor> {

	/**
	 * Constructor.
	 */
	public ActivePivotQueryExecutorExtendedPlugin() {
		super();
		// Adds the entry with its key, a description and the implementing class.
		this.add(
				"BASE",
				"Basic query executor",
				ActivePivotQueryExecutor.class);
	}
}
