package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;

/**
 * A chunk of longs where null is the most frequent value: only the rows not null are stored.
 */
public class FrequentNullLongChunk extends FrequentLongChunk implements IArrayNullable {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows not null
	 * @param mapping the row of the underlying chunk of each row not null
	 */
	public FrequentNullLongChunk(
			final int capacity,
			final IChunk<Long> underlying,
			final IRowMapping mapping) {
		// With a null frequent value every unmapped row is null and reads 0L as a primitive.
		// Writes to those rows accept only null.
		super(capacity, underlying, null, mapping);
	}

}
