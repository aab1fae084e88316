package com.ixdaro.activepivot.core.impl.internal.realtime.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;

/**
 * Measure handler for stored primitive measures, whose impact is the collection of expanded
 * locations, an empty impact when the analysis hierarchies cannot be handled, or a full refresh
 * on overflow.
 */
public class AggregatedMeasureHandler extends ABasicMeasureHandler {

	/** The plugin key. */
	public static final String PLUGIN_KEY = "STORED_PRIMITIVE";

	/**
	 * Constructor.
	 *
	 * @param pivot The {@link IActivePivotVersion pivot}.
	 */
	public AggregatedMeasureHandler(final IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	protected IImpact createImpact(
			ILocation location,
			final IActivePivotTransactionInfo event,
			final IExpandLocationsResult result,
			boolean analysisHierarchySupported) {
		// An empty impact, not a full refresh: here unsupported analysis hierarchies trigger no
		// refresh at all, unlike BasicMeasureHandler.
		if (!analysisHierarchySupported) {
			// The analysis hierarchies of the location cannot be handled: the impact is empty
			return Impact.EMPTY_IMPACT;
		} else {
			if (result.hasOverflowed()) {
				// An overflow drops the expanded locations and refreshes the whole original
				// location instead.
				return Impact.fullRefresh(location);
			} else {
				return new Impact(location, result.getExpandedLocations(), result.getRemovedLocationsCandidates());
			}
		}
	}
}
