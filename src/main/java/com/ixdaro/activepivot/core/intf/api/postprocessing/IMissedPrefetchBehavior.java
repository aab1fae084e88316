package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

/**
 * Context value telling what to do when a post-processor retrieves aggregates that its prefetchers
 * did not ask for.
 */
public interface IMissedPrefetchBehavior extends IContextValue {

	/** What to do with a missed prefetch. In every case but {@link #THROW} the aggregates are still retrieved. */
	enum Behavior {
		/** Fail the query. */
		THROW,
		/** Log a warning. */
		WARN,
		/** Say nothing. */
		SILENT
	}

	/** The behavior when the context holds none. */
	Behavior DEFAULT_BEHAVIOR = Behavior.WARN;

	/** @return the behavior */
	Behavior getBehavior();

}
