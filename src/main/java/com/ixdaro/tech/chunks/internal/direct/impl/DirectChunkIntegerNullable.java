package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Off-heap chunk of ints that also holds null values, as {@link DirectChunkFloatNullable} for
 * floats: the values are in a {@link DirectChunkInteger}.
 */
public class DirectChunkIntegerNullable extends ADirectChunkNullable<Integer> implements IChunkInteger, Serializable,
		IChunkNullable<Integer> {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param size the number of rows
	 * @param allocator the allocator of native memory
	 */
	public DirectChunkIntegerNullable(final int size, final INativeMemoryAllocator allocator) {
		// The values live in a DirectChunkInteger of the same row count; the base class holds the
		// null flags.
		super(new DirectChunkInteger(size, allocator), size, allocator);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Integer read(final int position) {
		return isNull(position) ? null : readInt(position);
	}

	@Override
	public int readInt(final int position) {
		// The null flag is ignored here: at a null position this returns whatever int the memory
		// holds. Callers check isNull first.
		return this.underlying.readInt(position);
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
	public void write(final int position, final Object value) {
		if (value == null) {
			// Only the flag changes; the previous int stays in memory at that position.
			markNull(position);
		} else {
			writeInt(position, (Integer) value);
		}
	}

	@Override
	public void writeInt(final int position, final int value) {
		// Writing any value clears the null flag first, so a written position always reads back as
		// not null.
		markNotNull(position);
		this.underlying.writeInt(position, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		if (isNull(position)) {
			// A null position counts as empty: adding 5 to null gives 5. Otherwise the sum wraps
			// in int arithmetic.
			writeInt(position, addedValue);
		} else {
			writeInt(position, readInt(position) + addedValue);
		}
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		int j = 0;
		for (int i = 0; i < numRows; ++i) {
			// rowsMapping holds (from, to) pairs, so it needs at least 2 * numRows entries. For
			// example, {3, 0, 7, 1} with numRows 2 copies row 3 to row 0 and row 7 to row 1.
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeInt(to, destinationColumn, readInt(from));
			}
		}
	}

	@Override
	public void copyInto(final int position, final ICellWriter cell) {
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeInt(readInt(position));
		}
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeInt(position, cell.readInt());
		}
	}

	@Override
	public void fill(final int value) {
		final int capacity = capacity();
		// Every position is written, so every null flag is cleared.
		for (int i = 0; i < capacity; ++i) {
			writeInt(i, value);
		}
	}

	@Override
	public boolean equals(final int position, final int value) {
		// A null position never equals any int, 0 included.
		return !isNull(position) && value == readInt(position);
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Integer> compressAsNotNullable(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Integer> creator) {
		// Under the identity mapping the underlying chunk is returned as is, sharing its memory
		// with this chunk. Null positions then show their raw values.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this.underlying;
		}
		// The new chunk comes from the caller's allocator, with its transient flag and allocation
		// settings, but always as an int chunk built by allocateChunkInteger.
		final IChunkFactory<Integer> notNullCreator = new ChunkFactory<>(creator.getChunkAllocator(),
				creator.isTransient(),
				creator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkInteger(size, false));
		final IChunk<Integer> newChunk = notNullCreator.createChunk(newChunkSize);
		// arrayMapping holds (from, to) pairs, hence half its length as the row count.
		Chunks.bind(this, newChunk).transfer(arrayMapping, arrayMapping.length / 2);
		return new SparseChunk<>(newChunk, mapping);
	}

	/** Uses a serialization proxy of the given chunk instead. */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkIntegerNullable}: its capacity, its null flags, then its values not null. */
	private static class Serializer implements Externalizable {

		DirectChunkIntegerNullable chunk;

		public Serializer() {
			super();
		}

		Serializer(final DirectChunkIntegerNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkIntegerNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);
			// The flags precede the values because the reader needs them to know which positions
			// have a value in the stream.
			chunk.writeFlags(out);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					out.writeInt(chunk.readInt(i));
				}
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			final DirectChunkIntegerNullable chunk =
					new DirectChunkIntegerNullable(length, Chunks.allocator().getNativeMemoryAllocator());
			// The flags must be restored before the loop, which reads a value only where the flag
			// says not null.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					chunk.writeInt(i, in.readInt());
				}
			}
			this.chunk = chunk;
		}
	}
}
