package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.FloatBuffer;

/**
 * A chunk of floats backed by a buffer, as {@link BufferChunkLong} for longs. The row searches are
 * those of the base chunk, on the boxed values.
 */
public class BufferChunkFloat extends AChunk<Float> implements IChunkFloat, Externalizable {

	private static final long serialVersionUID = 60100L;

	/** The values. */
	protected FloatBuffer buffer;

	/** Constructor used by the deserialization. */
	public BufferChunkFloat() {
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 */
	public BufferChunkFloat(final int chunkSize, final IBufferAllocator allocator) {
		// The buffer capacity is the row count that capacity() reports.
		this.buffer = allocator.allocateFloatBuffer(chunkSize);
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 * @param initialValue the value of every row
	 */
	public BufferChunkFloat(final int chunkSize, final IBufferAllocator allocator, final float initialValue) {
		this(chunkSize, allocator);
		fill(initialValue);
	}

	/**
	 * @param buffer the buffer of the values, not copied
	 */
	public BufferChunkFloat(final FloatBuffer buffer) {
		// The buffer is shared, so writes through this chunk are seen by every other holder of it.
		this.buffer = buffer;
	}

	@Override
	public boolean isNull(final int position) {
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return this.buffer.capacity();
	}

	@Override
	public Float read(final int position) {
		return readFloat(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.buffer.get(position);
	}

	@Override
	public double readDouble(final int position) {
		return readFloat(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// A null value fails on unboxing, and a boxed type other than Float fails the cast.
		writeFloat(position, (Float) value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		this.buffer.put(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		// Ints with a magnitude above 2^24 may be rounded, e.g. 16777217 is stored as 16777216.
		writeFloat(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		// Longs are rounded the same way when converted to float.
		writeFloat(position, value);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		// A separate read and then write, so concurrent adds on one row can lose updates.
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds (from, to) pairs, so numRows rows use 2 * numRows entries.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeFloat(to, destinationColumn, readFloat(from));
		}
	}

	@Override
	public void fill(final float value) {
		final int length = capacity();
		for (int i = 0; i < length; i++) {
			this.buffer.put(i, value);
		}
	}

	@Override
	public boolean equals(final int position, final float value) {
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		return Float.compare(value, readFloat(position)) == 0;
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A heap buffer adds 4 bytes per row.
		return 16L + 8L + 16L + 16L + (this.buffer.isDirect() ? 0L : 4L * this.buffer.capacity());
	}

	@Override
	public IChunk<Float> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Only the buffer is written. The row count comes back as its capacity on reading.
		Buffers.writeExternal(this.buffer, out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.buffer = Buffers.readExternalFloat(in);
	}

}
