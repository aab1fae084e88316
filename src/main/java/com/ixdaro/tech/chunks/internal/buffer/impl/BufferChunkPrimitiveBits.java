package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.impl.AChunkPrimitiveInteger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

/**
 * A chunk of positive ints below 2, 1 bits per value, packed in a byte buffer. The row searches are those of the base chunk.
 */
public final class BufferChunkPrimitiveBits extends AChunkPrimitiveInteger implements Externalizable {

	private static final long serialVersionUID = 60100L;

	/** The number of rows. */
	protected int capacity;

	/** The packed values. */
	protected ByteBuffer buffer;

	/** Constructor used by the deserialization. */
	public BufferChunkPrimitiveBits() {
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 */
	public BufferChunkPrimitiveBits(final int chunkSize, final IBufferAllocator allocator) {
		// Kept apart from the buffer because the byte count is rounded up and cannot give back the
		// row count.
		this.capacity = chunkSize;
		// One bit per row, rounded up to whole bytes, e.g. 10 rows take 2 bytes and leave 6 bits
		// unused.
		this.buffer = allocator.allocateByteBuffer((chunkSize + 7) / 8);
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
		// Row 10 is bit 2 of byte 1. The low bit of each byte holds the lowest row.
		final int byteIndex = position / 8;
		final int shift = (position % 8) * 1;
		return ((this.buffer.get(byteIndex) & 0xFF) >>> shift) & 1;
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
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		final int byteIndex = position / 8;
		final int shift = (position % 8) * 1;
		final int current = (this.buffer.get(byteIndex) & 0xFF);
		// Clears the row's bit, then sets only the low bit of the value, so 2 is stored as 0. The
		// other 7 rows in the byte are kept.
		this.buffer.put(byteIndex, (byte) ((current & ~(1 << shift)) | ((value & 1) << shift)));
	}

	@Override
	public int getBoundary() {
		return 1;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	protected boolean inRange(final int value) {
		// Only 0 and 1 fit.
		return value >= 0 && value <= getBoundary();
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
		return 16L + 4L + 8L + 16L + (this.buffer.isDirect() ? 0L : this.buffer.capacity());
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The row count comes before the buffer, and readExternal reads them in the same order.
		out.writeInt(this.capacity);
		Buffers.writeExternal(this.buffer, out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.capacity = in.readInt();
		this.buffer = Buffers.readExternalByte(in);
	}

}
