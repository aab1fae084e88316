package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of longs compressed around its most frequent value: see {@link AFrequentValueChunk}.
 */
public class FrequentLongChunk extends AFrequentValueChunk<Long> implements IChunkLong {

	private static final long serialVersionUID = 60100L;

	/** The frequent value as a primitive: 0L when null is the frequent value. */
	protected final long frequentLong;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	public FrequentLongChunk(
			final int capacity,
			final IChunk<Long> underlying,
			final Long frequentValue,
			final IRowMapping mapping) {
		super(capacity, underlying, frequentValue, mapping);
		// Unboxing null would throw, hence 0L. readLong returns it for unmapped rows when the
		// frequent value is null.
		this.frequentLong = frequentValue == null ? 0L : frequentValue;
	}

	@Override
	public long readLong(final int row) {
		final int explicitRow = explicitRow(row);
		return explicitRow < 0 ? this.frequentLong : this.underlying.readLong(explicitRow);
	}

	@Override
	public float readFloat(final int row) {
		// long to float rounds above 2^24, and long to double above 2^53, so distinct longs may
		// read back equal.
		return readLong(row);
	}

	@Override
	public double readDouble(final int row) {
		return readLong(row);
	}

	@Override
	public boolean equals(final int row, final long value) {
		// isNull comes first so a null row never equals 0L.
		return !isNull(row) && value == readLong(row);
	}

}
