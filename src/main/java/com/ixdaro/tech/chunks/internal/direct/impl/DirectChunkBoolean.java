package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Off-heap chunk of primitive booleans, as {@link DirectChunkLong} for longs; it has no null marker, so
 * every position holds a boolean. The row searches are those of the base chunk, on the boxed values.
 */
public class DirectChunkBoolean extends ADirectChunk<Boolean> implements IChunkBoolean, Serializable {

	private static final long serialVersionUID = 60100L;

	/** Base-2 logarithm of the size in bytes of an element of this chunk. */
	protected static final int ELEMENT_SIZE_ORDER = 0;

	/**
	 * Constructor.
	 *
	 * @param chunkSize The size of the chunk
	 * @param allocator Allocator used to manage the memory block of this chunk
	 */
	public DirectChunkBoolean(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Computes the size of a {@link DirectChunkBoolean} given its chunk size.
	 *
	 * @param chunkSize Size of the chunk
	 * @return Size of the chunk in bytes
	 */
	public static int computeSize(final int chunkSize) {
		// The shift by 0 leaves chunkSize unchanged. The check below therefore rejects zero and
		// negative sizes; unlike DirectChunkBits and DirectChunkBytes, a 0-row chunk throws here.
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException(
					"Overflow: the input chunkSize should be smaller than MAX_INT / " + 1 + ". Got " + chunkSize + ".");
		}
		return chunkSizeInBytes;
	}

	@Override
	public int capacity() {
		// Derived from the byte size, which equals the row count.
		return this.size >>> ELEMENT_SIZE_ORDER;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		return false;
	}

	@Override
	public Boolean read(final int position) {
		return readBoolean(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		assert 0 <= position && position < capacity();
		// Any non-zero byte reads as true, not only 1.
		return UNSAFE.getByte(this.address + position) != 0;
	}

	@Override
	public void write(final int position, final Object value) {
		// A null value fails on unboxing, since this chunk has no null representation.
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		assert 0 <= position && position < capacity();
		UNSAFE.putByte(this.address + position, value ? (byte) 1 : (byte) 0);
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds interleaved (from, to) pairs and needs 2 * numRows entries. For
		// example, {3, 0, 5, 1} copies row 3 to row 0 and row 5 to row 1.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeBoolean(to, destinationColumn, readBoolean(from));
		}
	}

	@Override
	public void fill(final boolean value) {
		// Rewrites every byte of the block, which is the same as writing each row.
		initialize(value ? (byte) 1 : (byte) 0);
	}

	@Override
	public boolean equals(final int position, final boolean value) {
		return value == readBoolean(position);
	}

	@Override
	public IChunk<Boolean> compress(final IRowMapping mapping, final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Boolean> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkBoolean(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/** Uses a serialization proxy of the given chunk instead. */
	Object writeReplace() throws ObjectStreamException {
		// The address and allocator are transient, so the values are written through a proxy and a
		// new native block is allocated on read.
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkBoolean}: its capacity, then its values. */
	private static class Serializer implements Externalizable {

		DirectChunkBoolean chunk;

		/**
		 * Externalizable needs a public no-argument constructor to create the proxy before
		 * readExternal.
		 */
		public Serializer() {
			super();
		}

		Serializer(final DirectChunkBoolean chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			// Deserialization yields the rebuilt DirectChunkBoolean, not the proxy.
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final int length = this.chunk.capacity();
			// The capacity goes first so that readExternal knows how many booleans follow.
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeBoolean(this.chunk.readBoolean(i));
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// Memory comes from the global allocator, not the allocator of the serialized chunk.
			final DirectChunkBoolean chunk = new DirectChunkBoolean(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++) {
				chunk.writeBoolean(i, in.readBoolean());
			}
			this.chunk = chunk;
		}
	}
}
