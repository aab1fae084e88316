package com.ixdaro.activepivot.core.impl.internal.realtime.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.AAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;

/**
 * Handler associated with the commit stream of a store that does not feed the cube (an isolated
 * store): every commit on that store is a full refresh of the location, since the measures reading
 * it cannot tell which of their locations the commit changes.
 */
public final class CommitIsolatedStoreHandler extends AAggregatesContinuousHandler<Boolean> {

	/** The store whose commits refresh the locations. */
	private final String storeName;

	/**
	 * Constructor.
	 *
	 * @param pivot Pivot.
	 * @param storeName the store whose commits refresh the locations, the variable of the plugin key
	 */
	public CommitIsolatedStoreHandler(final IActivePivotVersion pivot, final String storeName) {
		super(pivot);
		this.storeName = storeName;
	}

	@Override
	public String getStreamKey() {
		// The handler listens to the commit stream of its own store, so one handler is needed per
		// isolated store.
		return IStream.createCommitOnStoreStreamPluginKey(this.storeName);
	}

	@Override
	public String getType() {
		// The type is built from the same store name as the stream key, so each store gets its own
		// handler plugin key.
		return IAggregatesContinuousHandler.createCommitOnIsolatedStoreHandlerPluginKey(this.storeName);
	}

	@Override
	public IImpact computeImpact(final ILocation location, final Boolean event) {
		// The event flag is never read: every commit, whatever its value, refreshes the whole
		// given location.
		return Impact.fullRefresh(location);
	}
}
