/*
 * Stores one long that stands for every position of a chunk of chunkSize rows. Reads return that
 * long, and readFloat and readDouble widen it. writeInt widens to long and defers to writeLong,
 * which, like write, accepts only the stored value and otherwise throws
 * UnsupportedOperationException. transfer fills destination rows with the value and compress keeps
 * it under a new size. No off-heap memory is used and destroy has nothing to release.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.util.Objects;

/**
 * Implements a sandwiched long chunk optimized for a single value.
 * 
 */
public class ChunkSingleLong extends AChunk<Long> implements IChunkLong, IChunkSingleValue<Long> {

	/** The single value to be returned. */
	protected final long value;
	
	/** The capacity of the chunk */
	protected final int chunkSize;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the capacity of the chunk
	 * @param value the single value to be returned
	 */
	public ChunkSingleLong(final int chunkSize, final long value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}

	@Override
	public Long getValue() {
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

	@Override
	public boolean equals(final int position, final long value) {
		return value == this.value;
	}

	@Override
	public Long read(final int position) {
		return this.value;
	}

	@Override
	public long readLong(final int position) {
		return this.value;
	}

	/**
	 * Widening can round: a stored 9007199254740993 reads through readDouble as
	 * 9007199254740992.0, and float rounds sooner.
	 */
	@Override
	public float readFloat(final int position) {
		return this.value;
	}

	@Override
	public double readDouble(final int position) {
		return this.value;
	}

	/**
	 * Each pair in rowsMapping is two entries wide and only the second, the destination row, is
	 * used; for i = 4 that is index 9.
	 */
	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		for (int i = 0; i < numRows; i++) {
			final int to = rowsMapping[(i << 1) + 1];
			destination.writeLong(to, destinationColumn, this.value);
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
	 * 16 header bytes plus 4 for chunkSize and 8 for the long give 28 bytes.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // Object Header

		footprint += 4L; // int chunkSize
		footprint += 8L; // long value
		return footprint;
	}

	/**
	 * Objects.equals boxes this.value as a Long, so an Integer 7 against a stored 7L throws, while
	 * writeInt(position, 7) passes.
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
	 * Widening int to long is exact, so the check in writeLong sees the same number.
	 */
	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		if (this.value != value) {
			throw new UnsupportedOperationException("Intended to write the value " + value
					+ " in a " + getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	/**
	 * The identity mapping returns this chunk; any other mapping yields a new chunk of
	 * newChunkSize with the same value, and arrayMapping is not read.
	 */
	@Override
	public IChunkLong compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return new ChunkSingleLong(newChunkSize, this.value);
	}

	/**
	 * A non-Long argument throws ClassCastException; null returns false.
	 */
	@Override
	public boolean matches(final Object value) {
		return value != null && ((Long)value).longValue() == this.value;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + this.value + ")";
	}

	/**
	 * Rejected for every addedValue, including zero.
	 */
	@Override
	public void addLong(final int position, final long addedValue) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	/**
	 * Rejected even when value equals the stored one.
	 */
	@Override
	public void fill(final long value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

}
