package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * Procedure run on the locations of an {@link ICellSet}, the values of the selected measures
 * being read by position.
 */
@FunctionalInterface
public interface ICellSetReaderProcedure {

	/**
	 * @param location the location
	 * @param rowId its row in the cell set
	 * @param values the values of the selected measures, in the order of the selection; only valid
	 *     during the call
	 * @return {@code false} to stop the iteration
	 */
	boolean execute(ILocation location, int rowId, IPositionalReader values);

}
