/*
 * Stores one float that stands for every position of a chunk of chunkSize rows. Reads return that
 * float regardless of position, and readDouble widens it exactly. Writes of any numeric type are
 * converted to float and accepted only when they equal the stored value; anything else throws
 * UnsupportedOperationException. transfer writes the value into destination rows, and compress
 * reuses or resizes the chunk with the same value. No off-heap memory is used and destroy has
 * nothing to release.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.util.Objects;

/**
 * Implements a sandwiched float chunk optimized for a single value.
 * 
 */
public class ChunkSingleFloat extends AChunk<Float> implements IChunkFloat, IChunkSingleValue<Float> {

	/** The single value to be returned. */
	protected final float value;

	/** The capacity of the chunk */
	protected final int chunkSize;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the capacity of the chunk
	 * @param value the single value to be returned
	 */
	public ChunkSingleFloat(final int chunkSize, final float value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}

	@Override
	public Float getValue() {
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
	public boolean isNull(final int _position) {
		return false;
	}

	@Override
	public Float read(final int _position) {
		return this.value;
	}

	@Override
	public float readFloat(final int _position) {
		return this.value;
	}

	/**
	 * Every float converts to double without loss, so this read is exact.
	 */
	@Override
	public double readDouble(final int _position) {
		return this.value;
	}

	/**
	 * Each iteration reads the destination row at index 2i + 1 of rowsMapping; with numRows = 3
	 * the indexes are 1, 3 and 5.
	 */
	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		for (int i = 0; i < numRows; i++) {
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeFloat(to, destinationColumn, this.value);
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
	 * 16 header bytes plus 4 for chunkSize and 4 for the float give 24 bytes.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // Object Header

		footprint += 4L; // int chunkSize
		footprint += 4L; // float value
		return footprint;
	}

	@Override
	public boolean equals(final int position, final float value) {
		return this.value == value;
	}

	/**
	 * Objects.equals boxes this.value as a Float, so a Double 2.0 against a stored 2.0f throws.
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
	 * The int is narrowed to float before the check, so 16777217 becomes 16777216.0f and passes
	 * against a stored 16777216f.
	 */
	@Override
	public void writeInt(final int position, final int value) {
		writeFloat(position, value);
	}

	/**
	 * Same narrowing as writeInt; large longs round to the nearest float before comparison.
	 */
	@Override
	public void writeLong(final int position, final long value) {
		writeFloat(position, value);
	}

	/**
	 * Primitive != treats NaN as unequal to itself, so a chunk holding NaN rejects every
	 * writeFloat call.
	 */
	@Override
	public void writeFloat(final int position, final float value) {
		if (this.value != value) {
			throw new UnsupportedOperationException("Intended to write the value " + value
					+ " in a " + getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	/**
	 * The identity mapping keeps rows in place, so this chunk is returned as is; otherwise a new
	 * chunk of newChunkSize carries the same value, with arrayMapping ignored.
	 */
	@Override
	public IChunkFloat compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return new ChunkSingleFloat(newChunkSize, this.value);
	}

	/**
	 * A non-Float argument throws ClassCastException; null simply returns false.
	 */
	@Override
	public boolean matches(final Object value) {
		return value != null && ((Float)value).floatValue() == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + this.value + ")";
	}

	/**
	 * Rejected for every argument, including zero.
	 */
	@Override
	public void addFloat(final int position, final float addedValue) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	/**
	 * Rejected even when the value equals the stored one.
	 */
	@Override
	public void fill(final float value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

}
