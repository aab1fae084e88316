package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.impl.AChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A chunk of positive ints below 256, 8 bits per value, packed in an array, as {@link ArrayChunkTriBytes} for 24 bits. The row searches are those of the base chunk.
 */
public final class ArrayChunkBytes extends AChunkPrimitiveInteger implements Externalizable {

	/**
	 * Every value fits one byte, so the array length equals the row count.
	 */
	private static final long serialVersionUID = 60100L;

	/** The number of rows. */
	private int capacity;

	/** The packed values. */
	private byte[] data;

	/** Constructor used by the deserialization. */
	public ArrayChunkBytes() {
	}

	/**
	 * @param chunkSize the number of rows
	 */
	public ArrayChunkBytes(final int chunkSize) {
		this.capacity = chunkSize;
		this.data = new byte[chunkSize * 1];
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return this.capacity;
	}

	@Override
	public boolean isNull(final int position) {
		return false;
	}

	@Override
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		final int offset = position * 1;
		// Masking with 0xFF undoes sign extension, so a stored byte of -1 reads back as 255.
		return (this.data[offset] & 0xFF);
	}

	@Override
	public long readLong(final int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(final int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(final int position) {
		return readInt(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// A null value fails on unboxing, since this chunk has no null representation.
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		final int offset = position * 1;
		// The cast keeps only the low 8 bits, so 256 is stored as 0 and 300 as 44. Values must
		// stay within getBoundary().
		this.data[offset + 0] = (byte) (value);
	}

	@Override
	public int getBoundary() {
		return 255;
	}

	@Override
	public int getOrder() {
		return 8;
	}

	@Override
	protected boolean inRange(final int value) {
		return value >= 0 && value <= getBoundary();
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed 44 bytes plus one byte per row, e.g. 100 rows give 144.
		return 16L + 4L + 8L + 16L + this.data.length;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeInt(this.capacity);
		out.writeInt(this.data.length);
		out.write(this.data);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// The read order must match writeExternal: the capacity, the array length, then the bytes.
		this.capacity = in.readInt();
		final byte[] data = new byte[in.readInt()];
		in.readFully(data);
		this.data = data;
	}

}
