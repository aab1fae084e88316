package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * Positional reader whose primitive reads are derived from the boxed value returned by {@link #read(int)}.
 *
 * @see IPositionalReader
 */
public abstract class AVirtualArray<E> implements IPositionalReader {

	/**
	 * Returns the value at the given index. Comparable to {@link java.util.List#get(int)}.
	 *
	 * @param index The index of the value to read
	 * @return The value at the given index
	 */
	@Override
	public abstract E read(int index);

	@Override
	public boolean isNull(int index) {
		// Null is judged on the boxed value, so a read is made even when only nullness is needed.
		return this.read(index) == null;
	}

	@Override
	public boolean readBoolean(int index) {
		// Cast will throw a ClassCastException if the underlying object isn't a Boolean.
		return (Boolean) this.read(index);
	}

	@Override
	public double readDouble(int index) {
		// Cast will throw a ClassCastException if the underlying object isn't a Number.
		return ((Number) this.read(index)).doubleValue();
	}

	@Override
	public float readFloat(int index) {
		// Cast will throw a ClassCastException if the underlying object isn't a Number.
		return ((Number) this.read(index)).floatValue();
	}

	@Override
	public int readInt(int index) {
		// Cast will throw a ClassCastException if the underlying object isn't a Number.
		return ((Number) this.read(index)).intValue();
	}

	@Override
	public long readLong(int index) {
		// Cast will throw a ClassCastException if the underlying object isn't a Number.
		return ((Number) this.read(index)).longValue();
	}

}
