package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/** Copies rows of an aggregate store, bound when the writer is made, into a cell set. */
public interface IDirectCellSetWriter {

	/**
	 * @param location a point location of the cell set's scope
	 * @param aggregateReference the row of the bound aggregate store holding its values
	 */
	void write(ILocation location, int aggregateReference);

}
