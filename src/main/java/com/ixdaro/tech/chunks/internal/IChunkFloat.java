/*
 * Defines the contract for chunks that store float values. Cell copies, fills and table transfers
 * all go through readFloat and writeFloat. The chunk reports itself as primitive, so the inherited
 * freeRow does nothing. Frequent-value conversion chooses a wrapper from whether the frequent
 * value is null and whether the result must be nullable.
 */
package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.frequent.IFrequentValueChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentFloatChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentNullFloatChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.NullableFrequentFloatChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * Chunks supporting float values.
 */
public interface IChunkFloat extends IChunk<Float> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		return 80;
	}

	@Override
	default void writeFromCell(final int row, final IReadableCell cell) {
		writeFloat(row, cell.readFloat());
	}

	/**
	 * Fills the chunk with the same value.
	 *
	 * @param value the float value to fill
	 */
	default void fill(final float value) {
		// Visits rows 0 through capacity minus one, overwriting each one with the same float; an
		// empty chunk is left unchanged.
		final int capacity = this.capacity();
		for (int i = 0; i < capacity; i++) {
			this.writeFloat(i, value);
		}
	}

	/**
	 * Checks if a chunk position matches a value.
	 *
	 * @param row The row to check.
	 * @param fl  Value to check.
	 * @return Result of equality.
	 */
	boolean equals(int row, float fl);

	@Override
	Float read(int row);

	@Override
	float readFloat(int row);

	/**
	 * readDouble is declared abstract here next to readFloat, so each float chunk must provide
	 * both the float and the widened double read.
	 */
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
	default void copyInto(final int row, final ICellWriter writeCell) {
		writeCell.writeFloat(readFloat(row));
	}

	@Override
	default void transfer(
			final IWritableTable destinationTable,
			final int columnOffset,
			final int[] transferMap,
			final int transferMapLength) {
		// Each pass reads two entries of transferMap, first the source row and then the
		// destination row. With {5, 2} and length 1, the float at row 5 is written to row 2 of
		// column columnOffset in the destination table.
		for (int i = 0, j = 0; i < transferMapLength; i++) {
			final int fromId = transferMap[j++];
			final int toId = transferMap[j++];
			final float float_ = readFloat(fromId);
			destinationTable.writeFloat(toId, columnOffset, float_);
		}
	}

	@Override
	default IFrequentValueChunk<Float> createFrequentValueChunk(
			final int chunkSize,
			final Float frequentValue,
			final IChunk<Float> underlyingChunk,
			final IRowMapping mapping,
			final boolean shouldBeNullable) {
		// Testing for null before shouldBeNullable gives the null-frequent chunk priority over the
		// nullable variant.
		if (frequentValue == null) {
			return new FrequentNullFloatChunk(chunkSize, underlyingChunk, mapping);
		} else if (shouldBeNullable) {
			return new NullableFrequentFloatChunk(chunkSize, underlyingChunk, frequentValue, mapping);
		} else {
			return new FrequentFloatChunk(chunkSize, underlyingChunk, frequentValue, mapping);
		}
	}
}
