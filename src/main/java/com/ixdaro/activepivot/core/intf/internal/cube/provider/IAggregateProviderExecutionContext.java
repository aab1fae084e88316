package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;

/**
 * The data shared between the single threaded iteration preparation and the
 * parallel iteration execution.
 *
 * 
 */
public interface IAggregateProviderExecutionContext {

	/**
	 * @return The pivot context
	 */
	IActivePivotContext getPivotContext();
	
	/**
	 * By default the context is treated as non-partitioned; partitioned contexts must override
	 * this method.
	 */
	default boolean isPartitioned() {
		return false;
	}
}
