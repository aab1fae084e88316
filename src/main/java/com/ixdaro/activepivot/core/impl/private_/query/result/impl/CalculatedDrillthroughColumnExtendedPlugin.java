/*
 * Registers four calculated drillthrough column implementations with the plugin base class so that
 * they can later be found through it. Each class is added under its own simple class name as the
 * key, together with a short readable description. The constructor does all of the work, so the
 * registrations exist as soon as an instance is built.
 */
package com.ixdaro.activepivot.core.impl.private_.query.result.impl;

import com.ixdaro.activepivot.core.ext.api.query.result.impl.VectorDrillthroughColumn;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.CaptionDrillthroughColumn;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.MemberValueDrillthroughColumn;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.NameDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumn;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

public class CalculatedDrillthroughColumnExtendedPlugin
		extends ExtendedPlugin<ICalculatedDrillthroughColumn> {

	/** Constructor. */
	public CalculatedDrillthroughColumnExtendedPlugin() {
		// Each add call takes a key, a description and the implementation class. Deriving the key
		// from getSimpleName means that renaming a column class also changes its key.
		add(
				MemberValueDrillthroughColumn.class.getSimpleName(),
				"Member value column",
				MemberValueDrillthroughColumn.class);

		add(
				CaptionDrillthroughColumn.class.getSimpleName(),
				"Member caption column",
				CaptionDrillthroughColumn.class);

		add(
				NameDrillthroughColumn.class.getSimpleName(),
				"Member default name column",
				NameDrillthroughColumn.class);

		add(
				VectorDrillthroughColumn.class.getSimpleName(),
				"Vector index calculated column",
				VectorDrillthroughColumn.class);
	}
}
