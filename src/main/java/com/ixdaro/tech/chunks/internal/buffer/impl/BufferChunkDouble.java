package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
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
import java.nio.DoubleBuffer;

/**
 * A chunk of doubles backed by a buffer, as {@link BufferChunkLong} for longs. The row searches are
 * those of the base chunk, on the boxed values.
 */
public class BufferChunkDouble extends AChunk<Double> implements IChunkDouble, Externalizable {

	private static final long serialVersionUID = 60100L;

	/** The values. */
	protected DoubleBuffer buffer;

	/** Constructor used by the deserialization. */
	public BufferChunkDouble() {
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 */
	public BufferChunkDouble(final int chunkSize, final IBufferAllocator allocator) {
		// The buffer's capacity is the row count that capacity() reports.
		this.buffer = allocator.allocateDoubleBuffer(chunkSize);
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 * @param initialValue the value of every row
	 */
	public BufferChunkDouble(final int chunkSize, final IBufferAllocator allocator, final double initialValue) {
		this(chunkSize, allocator);
		// The fill runs for every initial value, including 0.0.
		fill(initialValue);
	}

	/**
	 * @param buffer the buffer of the values, not copied
	 */
	public BufferChunkDouble(final DoubleBuffer buffer) {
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
	public Double read(final int position) {
		return readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		// Absolute get and put leave the buffer's position unchanged. An index outside the
		// capacity throws IndexOutOfBoundsException.
		return this.buffer.get(position);
	}

	@Override
	public void write(final int position, final Object value) {
		writeDouble(position, (Double) value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		this.buffer.put(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeDouble(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		// Longs beyond 2^53 in magnitude can round, e.g. 2^53 + 1 is stored as 2^53.
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		writeDouble(position, value);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		// The read and the write are separate steps with no locking, so concurrent adds on the
		// same row need outside synchronization.
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds numRows (from, to) pairs, read two ints per row.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeDouble(to, destinationColumn, readDouble(from));
		}
	}

	@Override
	public void fill(final double value) {
		final int length = capacity();
		for (int i = 0; i < length; i++) {
			this.buffer.put(i, value);
		}
	}

	@Override
	public boolean equals(final int position, final double value) {
		// Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
		return Double.compare(value, readDouble(position)) == 0;
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		// Each call wraps the current buffer in a new Runnable; the buffer is released only when
		// that Runnable runs.
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Direct buffers count as off-heap memory, and heap buffers count as on-heap memory.
		return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A heap buffer adds 8 bytes per row: 1000 rows give 56 + 8000 = 8056 bytes, while a
		// direct buffer gives 56.
		return 16L + 8L + 16L + 16L + (this.buffer.isDirect() ? 0L : 8L * this.buffer.capacity());
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		Buffers.writeExternal(this.buffer, out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Must mirror the layout that Buffers.writeExternal produced in writeExternal.
		this.buffer = Buffers.readExternalDouble(in);
	}

}
