package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of floats compressed around its most frequent value: see {@link AFrequentValueChunk}.
 */
public class FrequentFloatChunk extends AFrequentValueChunk<Float> implements IChunkFloat {

	private static final long serialVersionUID = 60100L;

	/** The frequent value as a primitive: 0f when null is the frequent value. */
	protected final float frequentFloat;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	public FrequentFloatChunk(
			final int capacity,
			final IChunk<Float> underlying,
			final Float frequentValue,
			final IRowMapping mapping) {
		super(capacity, underlying, frequentValue, mapping);
		// Unboxing null would throw, hence 0f. readFloat then returns 0f for unmapped rows when
		// the frequent value is null.
		this.frequentFloat = frequentValue == null ? 0f : frequentValue;
	}

	@Override
	public float readFloat(final int row) {
		final int explicitRow = explicitRow(row);
		return explicitRow < 0 ? this.frequentFloat : this.underlying.readFloat(explicitRow);
	}

	@Override
	public double readDouble(final int row) {
		// Widening float to double is exact.
		return readFloat(row);
	}

	@Override
	public boolean equals(final int row, final float value) {
		// isNull comes first so a null row never equals 0f. Float.compare treats NaN as equal to
		// NaN and 0.0f as unequal to -0.0f.
		return !isNull(row) && Float.compare(value, readFloat(row)) == 0;
	}

}
