package com.ixdaro.activepivot.core.intf.internal.transaction.feed;

/** Allow to give the number contributions and removals. */
public interface IActivePivotDataFeedHolder {

	/**
	 * Count of contributions fed; the pair with getNumRemovals lets callers size or classify a
	 * feed.
	 */
	long getNumAdds();

	long getNumRemovals();
}
