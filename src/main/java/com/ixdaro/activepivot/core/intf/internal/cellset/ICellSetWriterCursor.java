package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** An {@link ICellWriter} whose writes go to the current location of a {@link ICellSetWriter}. */
public interface ICellSetWriterCursor extends ICellWriter {

	/**
	 * Makes the location the target of the next writes.
	 *
	 * @param location a point location
	 */
	void moveToLocation(ILocation location);

}
