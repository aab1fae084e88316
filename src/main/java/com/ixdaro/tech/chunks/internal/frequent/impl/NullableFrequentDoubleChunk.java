package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of doubles compressed around its most frequent value, whose other rows may be null.
 */
public class NullableFrequentDoubleChunk extends FrequentDoubleChunk implements IArrayNullable {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value, null ones included
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	public NullableFrequentDoubleChunk(
			final int capacity,
			final IChunk<Double> underlying,
			final Double frequentValue,
			final IRowMapping mapping) {
		// Nulls among the other rows are stored in the underlying chunk, whose isNull answers for
		// them. Unmapped rows are null only when the frequent value is.
		super(capacity, underlying, frequentValue, mapping);
	}

}
