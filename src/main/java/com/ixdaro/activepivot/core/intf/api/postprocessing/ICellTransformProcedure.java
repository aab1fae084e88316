package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/** Turns the value of a cell into another value, point by point. */
public interface ICellTransformProcedure {

	/**
	 * @param location the point
	 * @param inputCell the value to transform
	 * @param resultCell receives the transformed value
	 */
	void doTransform(IPointLocationReader location, IReadableCell inputCell, IWritableCell resultCell);

	/**
	 * Transforms the value of a cell.
	 *
	 * @param location the point
	 * @param inputCell the value to transform
	 * @param resultCell receives the transformed value
	 * @return whether the transformed value is not null
	 */
	default boolean transform(
			final IPointLocationReader location,
			final IReadableCell inputCell,
			final IWritableCell resultCell) {
		// Null-ness is read only after doTransform returns, so the result reports the cell as the
		// procedure left it, and callers can skip null values without reading the cell.
		doTransform(location, inputCell, resultCell);
		return !resultCell.isNull();
	}

}
