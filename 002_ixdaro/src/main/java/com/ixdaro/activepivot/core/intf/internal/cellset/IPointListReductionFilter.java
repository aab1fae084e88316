package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;

/** Selects the points of a point list that are kept when the list is reduced to a smaller scope. */
@FunctionalInterface
public interface IPointListReductionFilter {

	/**
	 * @param location a point of the list
	 * @return whether the point belongs to the reduced scope
	 */
	boolean test(IPointLocationReader location);

}
