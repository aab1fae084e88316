package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.io.Serializable;

/**
 * A location that restricts the value another location by a pattern.
 */
public abstract class AbstractSubLocation implements ILocation, Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 2014937376234634902L;

	/**
	 * The pattern that will be used to generate this location.
	 */
	protected final ILocationPattern locationPattern;

	/**
	 * Constructor.
	 *
	 * @param _locationPattern a location pattern defining what to keep in the original location
	 */
	protected AbstractSubLocation(final ILocationPattern _locationPattern) {
		this.locationPattern = _locationPattern;
	}

	@Override
	public int getHierarchyCount() {
		// The hierarchy count is taken from the reference location. Level depths come from the
		// pattern, because the pattern can restrict them.
		return locationPattern.getReference().getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		return locationPattern.getLevelDepth(hierarchyIdx);
	}

	@Override
	public String toString() {
		return InternalLocationUtil.locationToString(this);
	}
	
	@Override
	public ILocationPattern createPattern(boolean[][] _pattern) {
		return new LocationPattern(this,_pattern);
	}
	
	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	/**
	 * @return the original location pattern
	 */
	public ILocationPattern getLocationPattern() {
		return this.locationPattern;
	}
	
}
