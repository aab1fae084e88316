package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/** Writes the values of one measure of a cell set, location by location. */
public interface ICellSetWriter {

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	void write(ILocation location, Object value);

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	void writeBoolean(ILocation location, boolean value);

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	void writeInt(ILocation location, int value);

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	void writeLong(ILocation location, long value);

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	void writeFloat(ILocation location, float value);

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	void writeDouble(ILocation location, double value);

	/** @return a cursor writing through this writer */
	ICellSetWriterCursor createCursor();

}
