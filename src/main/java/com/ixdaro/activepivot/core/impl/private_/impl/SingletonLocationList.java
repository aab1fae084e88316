/*
 * Exposes a single location as a location list of size one. Each accessor that takes a position
 * ignores it and delegates to the stored location. Both iteration methods call the procedure once,
 * with index 0.
 */
package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationList;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;

/**
 * Implementation of {@link ILocationList}.
 * 
 */
public class SingletonLocationList implements ILocationList {
	
	/** Stored location */
	final ILocation location;

	/**
	 * Constructor.
	 * 
	 * @param location
	 *            Stored location
	 */
	public SingletonLocationList(final ILocation location) {
		this.location = location;
	}

	@Override
	public int getLocationCount() {
		return 1;
	}

	@Override
	public ILocation getLocation(int position) {
		// Any position, in range or not, returns the same location, because no bounds check is
		// made.
		return this.location;
	}

	@Override
	public int getHierarchyCount(int position) {
		return this.location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return this.location.getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return this.location.getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		// Only index 0 is visited, which matches the count of 1 returned by getLocationCount.
		procedure.execute(0);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		procedure.execute(this.location, 0);
	}

}
