package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * Chunks supporting boolean values.
 */
public interface IChunkBoolean extends IChunk<Boolean> {

	/**
	 * Boolean cells have no null state, so freeRow leaves them untouched.
	 */
	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding-type code that pairs boolean chunks in a chunk binding; it must stay distinct
		// from the codes of the other chunk types.
		return 0;
	}

	@Override
	default void copyInto(final int row, final ICellWriter writeCell) {
		// The value is copied as a primitive, with no boxing.
		writeCell.writeBoolean(readBoolean(row));
	}

	@Override
	default void writeFromCell(final int row, final IReadableCell cell) {
		writeBoolean(row, cell.readBoolean());
	}

	/**
	 * Fills the chunk with the same value.
	 *
	 * @param value Default boolean value to use.
	 */
	void fill(boolean value);

	/**
	 * Checks if a chunk position matches a value.
	 *
	 * @param row The row to check.
	 * @param value Value to check.
	 * @return Result of equality.
	 */
	boolean equals(int row, boolean value);

}
