package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;

/**
 * Aggregates retrieved on the point locations of a scope location, each point at a row that can be
 * looked up.
 */
public interface IAggregatesRetrievalResult extends IIterableAggregatesRetrievalResult {

	/**
	 * @param location a point location
	 * @return its row, a negative value if the result does not hold it
	 */
	int getRow(ILocation location);

	/**
	 * @param rowId a row
	 * @return the point at that row
	 */
	IPointLocationReader getPoint(int rowId);

	/** @return a bound above every row of the result */
	int getRowIdUpperBound();

}
