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
 * A chunk of positive ints below 256, 8 bits per value, packed in a byte buffer. The row searches are those of the base chunk.
 */
public final class BufferChunkPrimitiveBytes extends AChunkPrimitiveInteger implements Externalizable {

	private static final long serialVersionUID = 60100L;

	/** The number of rows. */
	protected int capacity;

	/** The packed values. */
	protected ByteBuffer buffer;

	/** Constructor used by the deserialization. */
	public BufferChunkPrimitiveBytes() {
	}

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the buffer
	 */
	public BufferChunkPrimitiveBytes(final int chunkSize, final IBufferAllocator allocator) {
		this.capacity = chunkSize;
		// One byte per row.
		this.buffer = allocator.allocateByteBuffer(chunkSize * 1);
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
		// The mask reads bytes as unsigned, e.g. a stored 200 comes back as 200 rather than -56.
		return (this.buffer.get(offset) & 0xFF);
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
		final int offset = position * 1;
		// Only the low 8 bits are kept, e.g. 256 is stored as 0 and -1 reads back as 255.
		this.buffer.put(offset + 0, (byte) (value));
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
		// Values from 0 to 255 fit.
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
		// A heap buffer adds one byte per row.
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
