package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Procedure to execute for each value retrieved for a postprocessor.
 *
 */
public interface IValuesProcedure {

	/**
	 * Executes the procedure for a value at a given location.
	 *
	 * @param point the location of the value, accessed through an {@link IPointLocationReader}
	 * @param rowIndex the index of the row of the value in the whole result (before any filtering)
	 * @param rawValues the raw values, accessed through an {@link IRecordReader}
	 *
	 * @return {@code true} if the value must be part of the result, {@code false} otherwise
	 */
	boolean execute(
			IPointLocationReader point,
			int rowIndex,
			IRecordReader rawValues);
}
