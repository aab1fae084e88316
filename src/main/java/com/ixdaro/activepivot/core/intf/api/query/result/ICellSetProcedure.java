package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/**
 * Procedure to be applied to pivot table points resulting from a drillthrough or aggregate query.
 *
 */
public interface ICellSetProcedure {

	/**
	 * Executes the procedure on a cell.
	 *
	 * @param l The location of the cell.
	 * @param rowId The row id of the point
	 * @param values The aggregated values of the point
	 * @return {@code true} if the iteration should continue, {@code false} otherwise.
	 */
	boolean execute(ILocation l, int rowId, Object[] values);

}
