package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;

/**
 * Procedure to be applied to pivot table points resulting from an aggregate query.
 *
 */
public interface IPointProcedure {

	/**
	 * Executes the procedure on a point.
	 *
	 * @param l The reader of the point's location.
	 * @param rowId The row id of the point
	 * @return {@code true} if the iteration should continue, {@code false} otherwise.
	 */
	boolean execute(IPointLocationReader l, int rowId);

}
