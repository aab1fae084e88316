/*
 * Registers continuous aggregates handler classes under string keys, each with a readable
 * description, so that a handler can be created from its key. For every handler whose code is
 * shown, the key is the same string that handler returns from getType.
 */
package com.ixdaro.activepivot.core.impl.internal.realtime;

import com.ixdaro.activepivot.core.impl.internal.realtime.impl.AggregatedMeasureHandler;
import com.ixdaro.activepivot.core.impl.internal.realtime.impl.BasicMeasureHandler;
import com.ixdaro.activepivot.core.impl.internal.realtime.impl.CommitIsolatedStoreHandler;
import com.ixdaro.activepivot.core.impl.internal.realtime.impl.MultiAnalysisHierarchyMeasureHandler;
import com.ixdaro.activepivot.core.impl.internal.realtime.impl.TransactionStreamFullRefreshHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;

/**
 * The {@link IAggregatesContinuousHandler} plugin is used to create a {@link IAggregatesContinuousHandler}.
 */
public class AggregatesContinuousHandlerExtendedPlugin extends VariableExtendedPlugin<IAggregatesContinuousHandler<?>> {

	/**
	 * Constructor.
	 */
	public AggregatesContinuousHandlerExtendedPlugin() {
		// The key is shared through the PLUGIN_KEY constant, which
		// AggregatedMeasureHandler.getType also returns.
		add(AggregatedMeasureHandler.PLUGIN_KEY, "Stored primitive measure continuous aggregates handler", AggregatedMeasureHandler.class);
		// The key is a plain literal, so it must stay equal to the "STORED" string that
		// BasicMeasureHandler.getType returns.
		add("STORED", "Stored post-processed measure continuous aggregates handler", BasicMeasureHandler.class);
		add("UPDATE_ANALYSIS_HIERARCHY", "Multiple analysis hierarchies aggregates handler", MultiAnalysisHierarchyMeasureHandler.class);
		// PLUGIN_TYPE is also what this handler's getType returns, so the key and the type cannot
		// drift apart.
		add(TransactionStreamFullRefreshHandler.PLUGIN_TYPE, "Full refresh", TransactionStreamFullRefreshHandler.class);
		add("STORE_TICK", "Isolated store full refresh", CommitIsolatedStoreHandler.class);
	}
}
