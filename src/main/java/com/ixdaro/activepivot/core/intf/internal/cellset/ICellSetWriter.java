package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/**
 * Writes the values of one measure of a cell set, location by location. The typed writes box their
 * value by default.
 */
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
	default void writeBoolean(final ILocation location, final boolean value) {
		// The value is boxed to Boolean and passed to write(ILocation, Object). An implementation
		// can override this to avoid the allocation.
		write(location, value);
	}

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	default void writeInt(final ILocation location, final int value) {
		// The value is boxed to Integer before the generic write.
		write(location, value);
	}

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	default void writeLong(final ILocation location, final long value) {
		// The value is boxed to Long before the generic write.
		write(location, value);
	}

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	default void writeFloat(final ILocation location, final float value) {
		// The value is boxed to Float, not widened to Double, so the cell set receives a Float.
		write(location, value);
	}

	/**
	 * @param location a point location of the cell set's scope
	 * @param value the value of the measure there
	 */
	default void writeDouble(final ILocation location, final double value) {
		// The value is boxed to Double before the generic write.
		write(location, value);
	}

	/** @return a cursor writing through this writer */
	ICellSetWriterCursor createCursor();

}
