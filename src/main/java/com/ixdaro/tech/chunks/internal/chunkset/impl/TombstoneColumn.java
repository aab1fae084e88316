/*
 * A column view that holds no values: it reports every position as null and its capacity as zero,
 * and it rejects every read, write, addition and capacity change with an
 * UnsupportedOperationException. One shared instance is kept, and the protected constructor keeps
 * other code from making more except through subclasses.
 */
package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableFixedArrayCursor;

/**
 * A column whose values are all null and which supports no read or write operation.
 *
 * @param <K>
 *            The type of values stored in the column.
 */
public class TombstoneColumn<K> extends AColumnStore.ColumnView<K> {

	/** Instance. */
	public static final TombstoneColumn<?> INSTANCE = new TombstoneColumn<>();

	/**
	 * Constructor.
	 */
	protected TombstoneColumn() {
		// The overrides below answer null checks and capacity without using these constructor
		// arguments.
		super(null, -1, null);
	}

	@Override
	public boolean isNull(final int position) {
		// The answer is true for any position, even a negative one or one past the capacity, so
		// callers that test for null before reading never reach the throwing read methods.
		return true;
	}

	@Override
	public int getCapacity() {
		// A capacity of zero means no position falls inside the column.
		return 0;
	}

	@Override
	public K read(final int position) {
		// Reading throws instead of returning a default value, because the column stores nothing
		// to return.
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public boolean readBoolean(final int position) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public int readInt(final int position) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public long readLong(final int position) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public double readDouble(final int position) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public float readFloat(final int position) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public int ensureCapacity(final int capacity) {
		// The capacity can't be raised, so it stays at zero for the life of the instance.
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public int growCapacity(int capacity) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void write(final int position, final Object value) {
		// Every write throws, whatever the position or value, so the column can never hold data.
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void writeInt(final int position, final int value) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void writeLong(final int position, final long value) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void writeDouble(final int position, final double value) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void writeFloat(final int position, final float value) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// Like the writes, the in-place additions throw because there is no stored number to add
		// to.
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		throw new UnsupportedOperationException("This operation is not allowed.");
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// The cursor is built over this view itself, not over any backing storage.
		return new ReadableFixedArrayCursor(this);
	}
}
