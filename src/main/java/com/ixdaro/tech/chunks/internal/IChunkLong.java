package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.frequent.IFrequentValueChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentLongChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentNullLongChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.NullableFrequentLongChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * Specialized interface of {@link IChunk} for {@link Long} chunks.
 * 
 * @see IChunk
 */
public interface IChunkLong extends IChunk<Long> {

	@Override
	public default boolean isPrimitive() {
		return true;
	}

	@Override
	public default int getBindingType() {
		// Binding type reported for long chunks; readers of this value compare against it, so it
		// must stay stable.
		return 64;
	}

	@Override
	public default void writeFromCell(final int row, final IReadableCell inputCell) {
		writeLong(row, inputCell.readLong());
	}

	/**
	 * Fills this chunk (from 0 to {@link #capacity()}) from the given value.
	 * 
	 * @param value
	 *            The value to repeat in the chunk.
	 */
	public default void fill(final long value) {
		// Capacity is read once before the loop, so every position from 0 up to but excluding
		// capacity is overwritten.
		for (int i = 0, max = capacity(); i < max; i++) {
			writeLong(i, value);
		}
	}

	/**
	 * Checks whether the value at the given position is equal to the given value.
	 * 
	 * <p>
	 * This method avoids object creation that would occur when calling {@link #read(int)} and then comparing.
	 * </p>
	 * 
	 * @param position
	 *            The position to get the value from.
	 * @param value
	 *            The value to compare the element at position to.
	 * @return {@code true} if the value is equal, {@code false} otherwise.
	 */
	public boolean equals(final int position, final long value);

	@Override
	public Long read(int position);

	@Override
	public long readLong(int position);

	@Override
	public float readFloat(int position);

	@Override
	public double readDouble(int position);

	@Override
	public void write(final int position, final Object value);

	@Override
	public void writeInt(final int position, final int value);

	@Override
	public void writeLong(final int position, final long value);

	@Override
	public default void copyInto(final int position, final ICellWriter outputCell) {
		outputCell.writeLong(readLong(position));
	}

	@Override
	public default void transfer(final IWritableTable outputTable, final int outputCol, final int[] mappings,
			final int length) {
		int i = 0;
		// The mappings array holds pairs (source row, destination row), so it must have at least 2
		// * length entries; for example, length 2 with {4, 0, 7, 1} copies row 4 to 0 and row 7 to
		// 1.
		for (int j = 0; j < length; j++) {
			final int sourcePosition = mappings[i++];
			final int destPosition = mappings[i++];

			outputTable.writeLong(destPosition, outputCol, readLong(sourcePosition));
		}
	}

	/**
	 * A null frequent value takes precedence over containsNulls, so the null-specialised chunk is
	 * chosen whatever that flag says.
	 */
	@Override
	public default IFrequentValueChunk<Long> createFrequentValueChunk(final int capacity, final Long frequentValue,
			final IChunk<Long> chunk, final IRowMapping frequentRowMapping, final boolean containsNulls) {
		if (frequentValue == null) {
			return new FrequentNullLongChunk(capacity, chunk, frequentRowMapping);
		} else if (containsNulls) {
			return new NullableFrequentLongChunk(capacity, chunk, frequentValue, frequentRowMapping);
		} else {
			return new FrequentLongChunk(capacity, chunk, frequentValue, frequentRowMapping);
		}
	}
}
