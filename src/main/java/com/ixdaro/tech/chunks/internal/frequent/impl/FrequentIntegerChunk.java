package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of ints compressed around its most frequent value: see {@link AFrequentValueChunk}.
 */
public class FrequentIntegerChunk extends AFrequentValueChunk<Integer> implements IChunkInteger {

	private static final long serialVersionUID = 60100L;

	/** The frequent value as a primitive: 0 when null is the frequent value. */
	protected final int frequentInt;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	public FrequentIntegerChunk(
			final int capacity,
			final IChunk<Integer> underlying,
			final Integer frequentValue,
			final IRowMapping mapping) {
		super(capacity, underlying, frequentValue, mapping);
		// Unboxing null would throw, hence 0. readInt then returns 0 for unmapped rows when the
		// frequent value is null.
		this.frequentInt = frequentValue == null ? 0 : frequentValue;
	}

	@Override
	public int readInt(final int row) {
		final int explicitRow = explicitRow(row);
		return explicitRow < 0 ? this.frequentInt : this.underlying.readInt(explicitRow);
	}

	@Override
	public long readLong(final int row) {
		return readInt(row);
	}

	@Override
	public float readFloat(final int row) {
		// int to float rounds above 2^24: 16777217 reads as 16777216.0.
		return readInt(row);
	}

	@Override
	public double readDouble(final int row) {
		// int to double is exact.
		return readInt(row);
	}

	@Override
	public boolean equals(final int row, final int value) {
		// isNull comes first so a null row never equals 0, even though readInt returns 0 for it.
		return !isNull(row) && value == readInt(row);
	}

}
