/*
 * Stores one double that stands for every position of a chunk of chunkSize rows, so no per-row
 * storage is kept. Reads ignore the position and return that value. Writes only check that the
 * incoming value equals it, and throw UnsupportedOperationException otherwise. transfer copies the
 * value into destination rows, and compress keeps the value under a new size. Nothing is held off
 * heap, and destroy has nothing to release.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.util.Objects;

/**
 * Implements a sandwiched double chunk optimized for a single value.
 * 
 */
public class ChunkSingleDouble extends AChunk<Double> implements IChunkDouble, IChunkSingleValue<Double> {

	/** The single value to be returned. */
	protected final double value;
	
	/** The capacity of the chunk */
	protected final int chunkSize;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the capacity of the chunk
	 * @param value the single value to be returned
	 */
	public ChunkSingleDouble(final int chunkSize, final double value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}

	@Override
	public Double getValue() {
		return this.value;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		return false;
	}

	/**
	 * Every position yields the same value, so the position argument is never examined.
	 */
	@Override
	public Double read(final int position) {
		return this.value;
	}

	@Override
	public double readDouble(final int position) {
		return this.value;
	}

	/**
	 * rowsMapping is read as pairs, and only the second entry of each pair, the destination row,
	 * is used; for i = 2 that is index 5. The source row is not needed because all rows hold the
	 * same value.
	 */
	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		for (int i = 0; i < numRows; i++) {
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeDouble(to, destinationColumn, this.value);
		}
	}

	@Override
	public void reset() {
		// nothing
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	/**
	 * 16 header bytes plus 4 for chunkSize and 8 for the double give 28 bytes.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // Object Header

		footprint += 4L; // int chunkSize
		footprint += 8L; // double value
		return footprint;
	}

	@Override
	public boolean equals(final int position, final double value) {
		return this.value == value;
	}

	/**
	 * Objects.equals boxes this.value as a Double, so only a Double passes; an Integer 1 against a
	 * stored 1.0 throws, while writeInt with 1 passes.
	 */
	@Override
	public void write(final int position, final Object value) {
		if (!Objects.equals(this.value, value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value
					+ " in a " + getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	/**
	 * The int is widened to double and then checked by writeDouble.
	 */
	@Override
	public void writeInt(final int position, final int value) {
		writeDouble(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		writeDouble(position, value);
	}

	/**
	 * Primitive != is used, where NaN never equals NaN and 0.0 equals -0.0, so a chunk holding NaN
	 * accepts no writeDouble call.
	 */
	@Override
	public void writeDouble(final int position, final double value) {
		if (value != this.value) {
			throw new UnsupportedOperationException("Intended to write the value " + value
					+ " in a " + getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	/**
	 * The identity mapping leaves every row in place, so this chunk is returned as is. Any other
	 * mapping yields a new chunk of newChunkSize with the same value, and arrayMapping is not
	 * consulted because no row differs.
	 */
	@Override
	public IChunkDouble compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return new ChunkSingleDouble(newChunkSize, this.value);
	}

	/**
	 * null never matches; any other argument is cast to Double, so a value of another type throws
	 * ClassCastException.
	 */
	@Override
	public boolean matches(final Object value) {
		return value != null && ((Double)value).doubleValue() == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + this.value + ")";
	}

	/**
	 * Rejected for every argument, including an added value of zero.
	 */
	@Override
	public void addDouble(final int position, final double addedValue) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	/**
	 * Rejected even when value equals the stored one.
	 */
	@Override
	public void fill(double value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

}
