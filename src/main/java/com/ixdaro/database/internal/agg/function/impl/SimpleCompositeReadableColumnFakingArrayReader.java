package com.ixdaro.database.internal.agg.function.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.impl.SimpleCompositeReadableColumn;

/**
 * Composite column exposed as an {@link IPositionalReader}. It cannot be read directly, each underlying column
 * must be read instead.
 */
public class SimpleCompositeReadableColumnFakingArrayReader extends SimpleCompositeReadableColumn
		implements IPositionalReader {

	/**
	 * Takes the per-column readers and types unchanged, so the composite only describes its
	 * columns and never reads a position itself.
	 */
	public SimpleCompositeReadableColumnFakingArrayReader(IPositionalReader[] underlyingReaders, int[] underlyingTypes) {
		super(underlyingReaders, underlyingTypes);
	}

	@Override
	public boolean isNull(int position) {
		// Null checks are rejected too, because a composite position has no single null state;
		// each underlying column decides its own.
		throw new IllegalStateException("Cannot read a composite column, read each individual column instead");
	}

	@Override
	public Object read(int position) {
		throw new IllegalStateException("Cannot read a composite column, read each individual column instead");
	}
}
