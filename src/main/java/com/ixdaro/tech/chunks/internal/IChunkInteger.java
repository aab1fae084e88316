package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.frequent.IFrequentValueChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentIntegerChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentNullIntegerChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.NullableFrequentIntegerChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

/**
 * Chunks supporting integer values.
 */
public interface IChunkInteger extends IChunk<Integer> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding-type code for integer chunks. It must stay distinct from the boolean, double and
		// float codes.
		return 48;
	}

	@Override
	default void copyInto(final int row, final ICellWriter writeCell) {
		writeCell.writeInt(readInt(row));
	}

	@Override
	default void writeFromCell(final int row, final IReadableCell cell) {
		writeInt(row, cell.readInt());
	}

	/**
	 * Fills the chunk with the same value.
	 *
	 * @param value the integer value to fill
	 */
	default void fill(final int value) {
		final int capacity = this.capacity();
		for (int i = 0; i < capacity; i++) {
			this.writeInt(i, value);
		}
	}

	/**
	 * Checks if a chunk position matches a value.
	 *
	 * @param row The row to check.
	 * @param in  Value to check.
	 * @return Result of equality.
	 */
	boolean equals(int row, int in);

	default int getOrder() {
		// The default order is 32, the full bit width of an int; implementations that store fewer
		// bits report a smaller order.
		return Integer.BYTES << 3;
	}

	/**
	 * Returns the order of the accessor used to store integers requiring at most maxBitSize bits.
	 *
	 * @param maxBitSize the maximum number of bits required to store an integer in this chunk
	 * @return The order of the accessor used to store integers.
	 *
	 * @see UnsafeUtil#getOrder
	 **/
	static int computeOrder(final int maxBitSize) {
		// Up to 16 bits, the width is rounded up to a power of two (1, 2, 4, 8 or 16) derived from
		// UnsafeUtil.getOrder. A maxBitSize of 0 gives order 0, for example a chunk that holds
		// only zeros.
		if (maxBitSize <= 16) {
			return maxBitSize == 0 ? 0 : 1 << UnsafeUtil.getOrder(maxBitSize);
		} else {
			// Above 16 bits only two widths exist: 24 for values up to 24 bits, and 31 for
			// anything larger.
			return maxBitSize <= 24 ? 24 : 31;
		}
	}

	@Override
	Integer read(int row);

	@Override
	int readInt(int row);

	@Override
	long readLong(int row);

	@Override
	float readFloat(int row);

	@Override
	double readDouble(int row);

	@Override
	void write(int row, Object value);

	@Override
	void writeInt(int row, int value);

	@Override
	default void transfer(
			final IWritableTable destinationTable,
			final int columnOffset,
			final int[] transferMap,
			final int transferMapLength) {
		// transferMap holds flat (fromRow, toRow) pairs, so 2 * transferMapLength entries are
		// read.
		for (int i = 0, j = 0; i < transferMapLength; i++) {
			final int fromId = transferMap[j++];
			final int toId = transferMap[j++];
			final int int_ = readInt(fromId);
			destinationTable.writeInt(toId, columnOffset, int_);
		}
	}

	@Override
	default IFrequentValueChunk<Integer> createFrequentValueChunk(
			final int chunkSize,
			final Integer frequentValue,
			final IChunk<Integer> underlyingChunk,
			final IRowMapping mapping,
			final boolean shouldBeNullable) {
		// Null uses the null-frequent chunk. Otherwise the nullable variant is used only when
		// shouldBeNullable is set.
		if (frequentValue == null) {
			return new FrequentNullIntegerChunk(chunkSize, underlyingChunk, mapping);
		} else if (shouldBeNullable) {
			return new NullableFrequentIntegerChunk(chunkSize, underlyingChunk, frequentValue, mapping);
		} else {
			return new FrequentIntegerChunk(chunkSize, underlyingChunk, frequentValue, mapping);
		}
	}

}
