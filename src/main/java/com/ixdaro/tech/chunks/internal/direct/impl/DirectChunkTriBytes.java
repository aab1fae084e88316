package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

/**
 * An off-heap chunk of positive ints below 16777216, 24 bits per value. The row searches are those of the base chunk.
 */
public final class DirectChunkTriBytes extends ADirectChunk<Integer> implements IChunkPrimitiveInteger {

	private static final long serialVersionUID = 60100L;

	/** The number of rows. */
	private final int capacity;

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkTriBytes(final int chunkSize, final INativeMemoryAllocator allocator) {
		// Three bytes per row with no padding: 10 rows take 30 bytes, and row 1 starts at byte 3.
		// An empty chunk still gets one byte.
		super(Math.max(chunkSize * 3, 1), allocator);
		this.capacity = chunkSize;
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
		// Every row holds a value; no bit pattern stands for null.
		return false;
	}

	@Override
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		final int offset = position * 3;
		// Little-endian and unsigned, so the result is always 0 to 16777215, never negative.
		return (UNSAFE.getByte(this.address + offset) & 0xFF) | ((UNSAFE.getByte(this.address + offset + 1) & 0xFF) << 8) | ((UNSAFE.getByte(this.address + offset + 2) & 0xFF) << 16);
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
		final int offset = position * 3;
		UNSAFE.putByte(this.address + offset + 0, (byte) (value));
		UNSAFE.putByte(this.address + offset + 1, (byte) (value >>> 8));
		// Bits above 23 are dropped: 16777216 is stored as 0, and -1 reads back 16777215.
		UNSAFE.putByte(this.address + offset + 2, (byte) (value >>> 16));
	}

	@Override
	public int getBoundary() {
		return 16777215;
	}

	@Override
	public int getOrder() {
		return 24;
	}

	@Override
	protected boolean inRange(final int value) {
		return value >= 0 && value <= getBoundary();
	}

	@Override
	public void addInt(final int position, final int increment) {
		// The sum wraps at 24 bits: 16777215 + 1 reads back 0.
		writeInt(position, readInt(position) + increment);
	}

	@Override
	public boolean equals(final int position, final int value) {
		return readInt(position) == value;
	}

	@Override
	public IChunk<Integer> compress(
			final IRowMapping mapping,
			final int[] newRowIds,
			final int newRowCount,
			final IChunkFactory<Integer> defaultFactory) {
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, newRowIds, newRowCount, defaultFactory);
	}

}
