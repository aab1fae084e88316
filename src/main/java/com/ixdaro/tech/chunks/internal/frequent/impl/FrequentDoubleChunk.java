package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of doubles compressed around its most frequent value: see {@link AFrequentValueChunk}.
 */
public class FrequentDoubleChunk extends AFrequentValueChunk<Double> implements IChunkDouble {

	private static final long serialVersionUID = 60100L;

	/** The frequent value as a primitive: 0d when null is the frequent value. */
	protected final double frequentDouble;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	public FrequentDoubleChunk(
			final int capacity,
			final IChunk<Double> underlying,
			final Double frequentValue,
			final IRowMapping mapping) {
		super(capacity, underlying, frequentValue, mapping);
		// Unboxing null would throw, hence the 0d default. readDouble returns it for unmapped
		// rows, so isNull is needed to tell null from 0.
		this.frequentDouble = frequentValue == null ? 0d : frequentValue;
	}

	@Override
	public double readDouble(final int row) {
		final int explicitRow = explicitRow(row);
		return explicitRow < 0 ? this.frequentDouble : this.underlying.readDouble(explicitRow);
	}

	@Override
	public boolean equals(final int row, final double value) {
		// isNull comes first so a null row never equals 0d. Double.compare treats NaN as equal to
		// NaN and 0.0 as unequal to -0.0.
		return !isNull(row) && Double.compare(value, readDouble(row)) == 0;
	}

}
