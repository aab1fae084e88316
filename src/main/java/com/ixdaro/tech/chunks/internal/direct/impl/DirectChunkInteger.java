package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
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
 * Off-heap chunk of primitive ints, as {@link DirectChunkLong} for longs; it has no null marker, so
 * every position holds a int. The row searches are those of the base chunk, on the boxed values.
 */
public class DirectChunkInteger extends ADirectChunk<Integer> implements IConcurrentChunkInteger, IChunkPrimitiveInteger, Serializable {

	private static final long serialVersionUID = 60100L;

	/** Base-2 logarithm of the size in bytes of an element of this chunk. */
	protected static final int ELEMENT_SIZE_ORDER = 2;

	/**
	 * Constructor.
	 *
	 * @param chunkSize The size of the chunk
	 * @param allocator Allocator used to manage the memory block of this chunk
	 */
	public DirectChunkInteger(final int chunkSize, final INativeMemoryAllocator allocator) {
		// Four bytes per int: 1000 rows take 4000 bytes.
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Constructor.
	 *
	 * @param chunkSize The size of the chunk
	 * @param initialValue Value of every row
	 * @param allocator Allocator used to manage the memory block of this chunk
	 */
	public DirectChunkInteger(final int chunkSize, final int initialValue, final INativeMemoryAllocator allocator) {
		this(chunkSize, allocator);
		// A 0 initial value leaves the block as allocated, with no pass over the rows.
		if (initialValue != 0) {
			fill(initialValue);
		}
	}

	@Override
	public int readIntVolatile(final int position) {
		// A null base object makes the offset an absolute native address, the form Unsafe uses for
		// off-heap memory.
		return UNSAFE.getIntVolatile(null, this.address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public void writeIntVolatile(final int position, final int value) {
		UNSAFE.putIntVolatile(null, this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public boolean compareAndSet(final int position, final int expectedValue, final int newValue) {
		// This is atomic on the single int at this position. It returns false and writes nothing
		// when the current value differs from expectedValue.
		return UNSAFE.compareAndSwapInt(null, this.address + ((long) position << ELEMENT_SIZE_ORDER), expectedValue, newValue);
	}

	/**
	 * Computes the size of a {@link DirectChunkInteger} given its chunk size.
	 *
	 * @param chunkSize Size of the chunk
	 * @return Size of the chunk in bytes
	 */
	public static int computeSize(final int chunkSize) {
		// A chunk size of 0 gives 0 bytes and is rejected, and 2^29 rows shift to a negative int
		// and are rejected too.
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException(
					"Overflow: the input chunkSize should be smaller than MAX_INT / " + Integer.BYTES + ". Got " + chunkSize + ".");
		}
		return chunkSizeInBytes;
	}

	@Override
	public int capacity() {
		// This inverts computeSize: 4000 bytes give 1000 rows.
		return this.size >>> ELEMENT_SIZE_ORDER;
	}

	/** Any int can be held. */
	@Override
	public int getBoundary() {
		return Integer.MAX_VALUE;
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
	public Integer read(final int position) {
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		// Position must be in [0, capacity()). This check runs only with assertions enabled, and
		// the native read itself has no bound.
		assert 0 <= position && position < capacity();
		return UNSAFE.getInt(this.address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public void write(final int position, final Object value) {
		// A null value fails on unboxing, since this chunk has no null representation.
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		assert 0 <= position && position < capacity();
		UNSAFE.putInt(this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public long readLong(final int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(final int position) {
		// Ints above 2^24 in magnitude are rounded when widened to float.
		return readInt(position);
	}

	@Override
	public double readDouble(final int position) {
		return readInt(position);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// The sum wraps in int arithmetic: Integer.MAX_VALUE + 1 is stored as Integer.MIN_VALUE.
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final int value) {
		return value == readInt(position);
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/** Uses a serialization proxy of the given chunk instead. */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkInteger}: its capacity, then its values. */
	private static class Serializer implements Externalizable {

		DirectChunkInteger chunk;

		public Serializer() {
			super();
		}

		Serializer(final DirectChunkInteger chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final int length = this.chunk.capacity();
			// The stream holds the row count, then exactly that many ints in position order.
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeInt(this.chunk.readInt(i));
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The copy is allocated from the global native allocator, not from the allocator of
			// the written chunk.
			final DirectChunkInteger chunk = new DirectChunkInteger(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++) {
				chunk.writeInt(i, in.readInt());
			}
			this.chunk = chunk;
		}
	}
}
