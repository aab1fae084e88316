package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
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
 * Off-heap chunk of primitive doubles, as {@link DirectChunkLong} for longs; it has no null marker, so
 * every position holds a double. The row searches are those of the base chunk, on the boxed values.
 */
public class DirectChunkDouble extends ADirectChunk<Double> implements IChunkDouble, Serializable {

	/**
	 * The serialized form is the proxy written by Serializer, so this id matters only if that
	 * proxy changes.
	 */
	private static final long serialVersionUID = 60100L;

	/** Base-2 logarithm of the size in bytes of an element of this chunk. */
	protected static final int ELEMENT_SIZE_ORDER = 3;

	/**
	 * Constructor.
	 *
	 * @param chunkSize The size of the chunk
	 * @param allocator Allocator used to manage the memory block of this chunk
	 */
	public DirectChunkDouble(final int chunkSize, final INativeMemoryAllocator allocator) {
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Computes the size of a {@link DirectChunkDouble} given its chunk size.
	 *
	 * @param chunkSize Size of the chunk
	 * @return Size of the chunk in bytes
	 */
	public static int computeSize(final int chunkSize) {
		// Eight bytes per double: 1000 rows take 8000 bytes. A chunk size of 0 gives 0 bytes and
		// is rejected, and 2^28 rows shift to a negative int and are rejected too.
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException(
					"Overflow: the input chunkSize should be smaller than MAX_INT / " + Double.BYTES + ". Got " + chunkSize + ".");
		}
		return chunkSizeInBytes;
	}

	@Override
	public int capacity() {
		// This inverts computeSize: 8000 bytes give 1000 rows.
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
	public Double read(final int position) {
		return readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		// Position must be in [0, capacity()). This check runs only with assertions enabled, and
		// the native read itself has no bound.
		assert 0 <= position && position < capacity();
		// The shift is done in long arithmetic before being added to the native address.
		return UNSAFE.getDouble(this.address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public void write(final int position, final Object value) {
		// A null value fails on unboxing, since this chunk has no null representation.
		writeDouble(position, (Double) value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		assert 0 <= position && position < capacity();
		UNSAFE.putDouble(this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		// Widening to double is exact for every int.
		writeDouble(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		// Longs above 2^53 in magnitude are rounded when widened, so 2^53 + 1 is stored as 2^53.
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		writeDouble(position, value);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public boolean equals(final int position, final double value) {
		// Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, unlike ==.
		return Double.compare(value, readDouble(position)) == 0;
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping, final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/** Uses a serialization proxy of the given chunk instead. */
	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes the proxy in place of this chunk, so the native block itself
		// is never serialized.
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkDouble}: its capacity, then its values. */
	private static class Serializer implements Externalizable {

		DirectChunkDouble chunk;

		/**
		 * Externalizable needs a public no-argument constructor to rebuild the proxy before
		 * readExternal.
		 */
		public Serializer() {
			super();
		}

		Serializer(final DirectChunkDouble chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			// Deserialization hands back the rebuilt chunk rather than the proxy.
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final int length = this.chunk.capacity();
			// The stream holds the row count, then exactly that many doubles in position order.
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeDouble(this.chunk.readDouble(i));
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The copy is allocated from the global native allocator, not from the allocator of
			// the written chunk.
			final DirectChunkDouble chunk = new DirectChunkDouble(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++) {
				chunk.writeDouble(i, in.readDouble());
			}
			this.chunk = chunk;
		}
	}
}
