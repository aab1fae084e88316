/*
 * Registers the vector index drillthrough column set as the only calculated column set in this
 * plugin, keyed by its simple class name and given a short description.
 */
package com.ixdaro.activepivot.core.impl.private_.query.result.impl;

import com.ixdaro.activepivot.core.ext.api.query.result.impl.VectorDrillthroughColumnSet;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumnSet;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

public class CalculatedDrillthroughColumnSetExtendedPlugin
		extends ExtendedPlugin<ICalculatedDrillthroughColumnSet> {

	/** Constructor. */
	public CalculatedDrillthroughColumnSetExtendedPlugin() {
		add(
				VectorDrillthroughColumnSet.class.getSimpleName(),
				"Vector index column set",
				VectorDrillthroughColumnSet.class);
	}
}
