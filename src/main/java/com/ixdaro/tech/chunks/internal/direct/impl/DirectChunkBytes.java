package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

/**
 * An off-heap chunk of positive ints below 256, 8 bits per value. The row searches are those of the base chunk.
 */
public final class DirectChunkBytes extends ADirectChunk<Integer> implements IChunkPrimitiveInteger {

	private static final long serialVersionUID = 60100L;

	/** The number of rows. */
	private final int capacity;

	/**
	 * @param chunkSize the number of rows
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkBytes(final int chunkSize, final INativeMemoryAllocator allocator) {
		// One byte per row, with a minimum of 1 byte so that a 0-row chunk still gets a block.
		super(Math.max(chunkSize * 1, 1), allocator);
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
		return false;
	}

	@Override
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		final int offset = position * 1;
		// The & 0xFF reads the byte unsigned, from 0 to 255. A stored 0xFF reads 255, not -1.
		return (UNSAFE.getByte(this.address + offset) & 0xFF);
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
		// The cast keeps only the low 8 bits, so 256 stores 0 and -1 stores 255. No range check is
		// made here.
		UNSAFE.putByte(this.address + offset + 0, (byte) (value));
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
	public void addInt(final int position, final int increment) {
		// Wraps modulo 256: 255 + 1 stores 0.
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
