package com.ixdaro.activepivot.core.impl.internal.realtime.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;

/**
 * Measure handler whose impact is the collection of expanded locations, falling back to a full
 * refresh when the impact overflows or the analysis hierarchies of the location cannot be handled.
 */
public class BasicMeasureHandler extends ABasicMeasureHandler {

	/**
	 * Constructor.
	 *
	 * @param pivot The {@link IActivePivotVersion pivot}.
	 */
	public BasicMeasureHandler(final IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public String getType() {
		return "STORED";
	}

	@Override
	protected IImpact createImpact(
			final ILocation location,
			final IActivePivotTransactionInfo event,
			final IExpandLocationsResult result,
			final boolean analysisHierarchySupported) {
		// Both cases lead to a full refresh of the location; only a complete, supported expansion
		// produces a detailed impact.
		if (result.hasOverflowed() || !analysisHierarchySupported) {
			return Impact.fullRefresh(location);
		} else {
			return new Impact(location, result.getExpandedLocations(), result.getRemovedLocationsCandidates());
		}
	}

}
