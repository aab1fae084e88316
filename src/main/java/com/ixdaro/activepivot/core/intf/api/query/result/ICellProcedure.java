package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/**
 * Procedure to be applied to a pivot table.
 *
 */
@FunctionalInterface
public interface ICellProcedure {

	/**
	 * Executes the procedure on a cell.
	 *
	 * @param l The location of the cell.
	 * @param measure The measure of the cell.
	 * @param value The value of the cell.
	 * @return {@code true} if the iteration should continue, {@code false} otherwise.
	 */
	boolean execute(ILocation l, String measure, Object value);

}
