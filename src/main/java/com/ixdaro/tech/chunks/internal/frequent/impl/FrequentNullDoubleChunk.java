package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of doubles where null is the most frequent value: only the rows not null are stored.
 */
public class FrequentNullDoubleChunk extends FrequentDoubleChunk implements IArrayNullable {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows not null
	 * @param mapping the row of the underlying chunk of each row not null
	 */
	public FrequentNullDoubleChunk(
			final int capacity,
			final IChunk<Double> underlying,
			final IRowMapping mapping) {
		// With a null frequent value every unmapped row is null and reads 0d as a primitive.
		// Writes to those rows accept only null.
		super(capacity, underlying, null, mapping);
	}

}
