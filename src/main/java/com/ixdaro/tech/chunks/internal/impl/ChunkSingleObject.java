/*
 * Stores one object reference, possibly null, that stands for every position of a chunk of
 * chunkSize rows. Reads, cell copies and transfer all hand out that same reference, and every
 * position reports null exactly when the reference is null. Writes, direct or from a cell, go
 * through matches and are accepted only for an equal value, otherwise throwing
 * UnsupportedOperationException. compress reuses the chunk or wraps the same reference at a new
 * size. No off-heap memory is used and destroy has nothing to release.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.util.Objects;

/**
 * Implements a sandwiched object chunk optimized for one value.
 *
 * @param <K> Class of the values stored in the chunk.
 * 
 */
public class ChunkSingleObject<K> extends AChunk<K> implements IChunkSingleValue<K>, IArrayNullable {

	/** The capacity of the chunk */
	protected final int chunkSize;

	/** The single value to be returned */
	protected final K value;

	/**
	 * Constructor.
	 * 
	 * @param chunkSize the capacity of the chunk
	 * @param value the single value to be returned
	 */
	public ChunkSingleObject(final int chunkSize, final K value) {
		this.chunkSize = chunkSize;
		this.value = value;
	}

	@Override
	public int getBindingType() {
		return 128;
	}

	@Override
	public K getValue() {
		return this.value;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public K read(final int pos) {
		return this.value;
	}

	/**
	 * The cell receives the stored reference whatever the position.
	 */
	@Override
	public void copyInto(final int _position, final ICellWriter cell) {
		cell.write(this.value);
	}

	/**
	 * The cell's value goes through write, so only a value equal to the stored one is accepted.
	 */
	@Override
	public void writeFromCell(final int _position, final IReadableCell cell) {
		write(_position, cell.read());
	}

	/**
	 * Only the destination row at index 2i + 1 of rowsMapping is read for each of the numRows
	 * pairs.
	 */
	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		for (int i = 0; i < numRows; ++i) {
			final int to = rowsMapping[(i << 1) + 1];
			destination.write(to, destinationColumn, this.value);
		}
	}

	@Override
	public void reset() {
		// Do nothing.
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	/**
	 * 16 header bytes plus 4 for chunkSize and 8 for the reference give 28 bytes; the referenced
	 * object is not counted.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // Object Header

		footprint += 4L; // int chunkSize
		footprint += 8L; // reference value
		return footprint;
	}

	/**
	 * Nullness is a property of the whole chunk: a null value makes every position null.
	 */
	@Override
	public boolean isNull(final int _pos) {
		return Objects.isNull(this.value);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	/**
	 * Because matches uses Objects.equals, a chunk holding null accepts null writes and rejects
	 * everything else.
	 */
	@Override
	public void write(final int position, final Object value) {
		if (!matches(value)) {
			throw new UnsupportedOperationException("Intended to write the value " + value
					+ " in a " + getClass().getSimpleName()
					+ ", but this class only supports writing the value " + this.value);
		}
	}

	/**
	 * The identity mapping returns this chunk; otherwise the new chunk of newChunkSize shares the
	 * same reference, since the constructor stores it directly.
	 */
	@Override
	public IChunk<K> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<K> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return new ChunkSingleObject<>(newChunkSize, this.value);
	}

	/**
	 * With a non-null argument, Objects.equals calls the argument's equals with the stored value;
	 * two nulls are equal.
	 */
	@Override
	public boolean matches(final Object value) {
		return Objects.equals(value, this.value);
	}

	@Override
	public String toString() {
		return getClass().getName() + "(value=" + this.value + ")";
	}

}
