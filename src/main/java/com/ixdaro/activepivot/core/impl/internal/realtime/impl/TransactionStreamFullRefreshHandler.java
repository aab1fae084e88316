package com.ixdaro.activepivot.core.impl.internal.realtime.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.AAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;

/**
 * Handler to be associated with the transaction stream, whose impact is always a full refresh
 * of the location.
 */
public final class TransactionStreamFullRefreshHandler extends AAggregatesContinuousHandler<IActivePivotTransactionInfo> {

	/** The plugin type. */
	public static final String PLUGIN_TYPE = "FULL_REFRESH";

	/**
	 * Constructor.
	 *
	 * @param pivot Pivot.
	 */
	public TransactionStreamFullRefreshHandler(final IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public String getStreamKey() {
		return "TRANSACTION";
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public IImpact computeImpact(final ILocation location, final IActivePivotTransactionInfo event) {
		// Ignores the event: every transaction refreshes the whole location, however small the
		// change.
		return Impact.fullRefresh(location);
	}
}
