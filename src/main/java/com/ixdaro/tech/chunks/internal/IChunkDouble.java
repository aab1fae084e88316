/*
 * Defines the contract for chunks that store double values. Every cell copy, fill and table
 * transfer is routed through readDouble and writeDouble, so an implementation mainly supplies
 * storage and row access. The chunk reports itself as primitive, so the inherited freeRow leaves
 * rows untouched instead of writing null. createFrequentValueChunk picks one of three
 * frequent-value wrappers from the frequent value and the nullability flag.
 */
package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.frequent.IFrequentValueChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentDoubleChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentNullDoubleChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.NullableFrequentDoubleChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * Chunks supporting double values.
 */
public interface IChunkDouble extends IChunk<Double> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		return 96;
	}

	@Override
	default void writeFromCell(final int row, final IReadableCell cell) {
		writeDouble(row, cell.readDouble());
	}

	/**
	 * Fills the chunk with the same value.
	 *
	 * @param value the double value to fill
	 */
	default void fill(final double value) {
		// Writes every row from 0 to capacity minus one through writeDouble; a capacity of zero
		// writes nothing.
		final int capacity = this.capacity();
		for (int i = 0; i < capacity; i++) {
			this.writeDouble(i, value);
		}
	}

	/**
	 * Checks if a chunk position matches a value.
	 *
	 * @param row The row to check.
	 * @param db  Value to check.
	 * @return Result of equality.
	 */
	boolean equals(int row, double db);

	@Override
	Double read(int row);

	@Override
	double readDouble(int row);

	@Override
	void write(int row, Object value);

	@Override
	void writeInt(int row, int value);

	@Override
	void writeLong(int row, long value);

	@Override
	void writeFloat(int row, float value);

	@Override
	void writeDouble(int row, double value);

	@Override
	default void copyInto(final int row, final ICellWriter writeCell) {
		writeCell.writeDouble(readDouble(row));
	}

	@Override
	default void transfer(
			final IWritableTable destinationTable,
			final int columnOffset,
			final int[] transferMap,
			final int transferMapLength) {
		// transferMap is a flat list of (fromRow, toRow) pairs, so i counts pairs while j moves
		// two slots per pass, and the array must hold at least 2 × transferMapLength entries. For
		// example, {3, 0, 7, 1} with length 2 copies row 3 into destination row 0 and row 7 into
		// row 1 of the given column.
		for (int i = 0, j = 0; i < transferMapLength; i++) {
			final int fromId = transferMap[j++];
			final int toId = transferMap[j++];
			final double double_ = readDouble(fromId);
			destinationTable.writeDouble(toId, columnOffset, double_);
		}
	}

	@Override
	default IFrequentValueChunk<Double> createFrequentValueChunk(
			final int chunkSize,
			final Double frequentValue,
			final IChunk<Double> underlyingChunk,
			final IRowMapping mapping,
			final boolean shouldBeNullable) {
		// The null check comes first, so a null frequent value selects the null-specific chunk
		// even when shouldBeNullable is true.
		if (frequentValue == null) {
			return new FrequentNullDoubleChunk(chunkSize, underlyingChunk, mapping);
		} else if (shouldBeNullable) {
			return new NullableFrequentDoubleChunk(chunkSize, underlyingChunk, frequentValue, mapping);
		} else {
			return new FrequentDoubleChunk(chunkSize, underlyingChunk, frequentValue, mapping);
		}
	}
}
