package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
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
import java.nio.IntBuffer;

/**
 * A chunk of ints backed by a buffer, as {@link BufferChunkLong} for longs. The row searches are
 * those of the base chunk, on the boxed values.
 */
public class BufferChunkPrimitiveInts extends AChunk<Integer> implements IChunkPrimitiveInteger, Externalizable {

	private static final long serialVersionUID = 60100L;

	/** The values. */
	protected IntBuffer buffer;

	/** Constructor used by the deserialization. */
	public BufferChunkPrimitiveInts() {
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 */
	public BufferChunkPrimitiveInts(final int chunkSize, final IBufferAllocator allocator) {
		// The buffer capacity is the row count that capacity() reports.
		this.buffer = allocator.allocateIntBuffer(chunkSize);
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 * @param initialValue the value of every row
	 */
	public BufferChunkPrimitiveInts(final int chunkSize, final IBufferAllocator allocator, final int initialValue) {
		this(chunkSize, allocator);
		fill(initialValue);
	}

	/**
	 * @param buffer the buffer of the values, not copied
	 */
	public BufferChunkPrimitiveInts(final IntBuffer buffer) {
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
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		return this.buffer.get(position);
	}

	@Override
	public long readLong(final int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(final int position) {
		// Ints with a magnitude above 2^24 may be rounded when converted to float.
		return readInt(position);
	}

	@Override
	public double readDouble(final int position) {
		return readInt(position);
	}

	@Override
	public void write(final int position, final Object value) {
		// A null value fails on unboxing, and a boxed type other than Integer fails the cast.
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.buffer.put(position, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// The sum wraps on overflow, e.g. Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE. The
		// separate read and write can also lose concurrent updates.
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds (from, to) pairs, so numRows rows use 2 * numRows entries.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeInt(to, destinationColumn, readInt(from));
		}
	}

	@Override
	public void fill(final int value) {
		final int length = capacity();
		for (int i = 0; i < length; i++) {
			this.buffer.put(i, value);
		}
	}

	@Override
	public boolean equals(final int position, final int value) {
		return value == readInt(position);
	}

	/** Any int can be held. */
	@Override
	public int getBoundary() {
		return Integer.MAX_VALUE;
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
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Only the buffer is written. The row count comes back as its capacity on reading.
		Buffers.writeExternal(this.buffer, out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.buffer = Buffers.readExternalInt(in);
	}

}
