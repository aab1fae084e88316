package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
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
 * Off-heap chunk of longs that also holds null values, as {@link DirectChunkFloatNullable} for
 * floats: the values are in a {@link DirectChunkLong}.
 */
public class DirectChunkLongNullable extends ADirectChunkNullable<Long> implements IChunkLong, Serializable,
		IChunkNullable<Long> {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param size the number of rows
	 * @param allocator the allocator of native memory
	 */
	public DirectChunkLongNullable(final int size, final INativeMemoryAllocator allocator) {
		// The values live in a DirectChunkLong of the same row count; the base class holds the
		// null flags.
		super(new DirectChunkLong(size, allocator), size, allocator);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Long read(final int position) {
		return isNull(position) ? null : readLong(position);
	}

	@Override
	public long readLong(final int position) {
		// The null flag is ignored here: at a null position this returns whatever long the memory
		// holds. Callers check isNull first.
		return this.underlying.readLong(position);
	}

	@Override
	public float readFloat(final int position) {
		// Longs above 2^24 in magnitude are rounded when widened to float, and above 2^53 when
		// widened to double.
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return readLong(position);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value);
	}

	@Override
	public void write(final int position, final Object value) {
		if (value == null) {
			// Only the flag changes; the previous long stays in memory at that position.
			markNull(position);
		} else {
			writeLong(position, (Long) value);
		}
	}

	@Override
	public void writeLong(final int position, final long value) {
		// Writing any value clears the null flag first, so a written position always reads back as
		// not null.
		markNotNull(position);
		this.underlying.writeLong(position, value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		if (isNull(position)) {
			// A null position counts as empty: adding 5 to null gives 5. Otherwise the sum wraps
			// in long arithmetic.
			writeLong(position, addedValue);
		} else {
			writeLong(position, readLong(position) + addedValue);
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
				destination.writeLong(to, destinationColumn, readLong(from));
			}
		}
	}

	@Override
	public void copyInto(final int position, final ICellWriter cell) {
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeLong(readLong(position));
		}
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeLong(position, cell.readLong());
		}
	}

	@Override
	public void fill(final long value) {
		final int capacity = capacity();
		// Every position is written, so every null flag is cleared.
		for (int i = 0; i < capacity; ++i) {
			writeLong(i, value);
		}
	}

	@Override
	public boolean equals(final int position, final long value) {
		// A null position never equals any long, 0 included.
		return !isNull(position) && value == readLong(position);
	}

	@Override
	public IChunk<Long> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Long> compressAsNotNullable(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Long> creator) {
		// Under the identity mapping the underlying chunk is returned as is, sharing its memory
		// with this chunk. Null positions then show their raw values.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this.underlying;
		}
		// The new chunk comes from the caller's allocator, with its transient flag and allocation
		// settings, but always as a long chunk built by allocateChunkLong.
		final IChunkFactory<Long> notNullCreator = new ChunkFactory<>(creator.getChunkAllocator(),
				creator.isTransient(),
				creator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkLong(size, false));
		final IChunk<Long> newChunk = notNullCreator.createChunk(newChunkSize);
		// arrayMapping holds (from, to) pairs, hence half its length as the row count.
		Chunks.bind(this, newChunk).transfer(arrayMapping, arrayMapping.length / 2);
		return new SparseChunk<>(newChunk, mapping);
	}

	/** Uses a serialization proxy of the given chunk instead. */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkLongNullable}: its capacity, its null flags, then its values not null. */
	private static class Serializer implements Externalizable {

		DirectChunkLongNullable chunk;

		public Serializer() {
			super();
		}

		Serializer(final DirectChunkLongNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkLongNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);
			// The flags precede the values because the reader needs them to know which positions
			// have a value in the stream.
			chunk.writeFlags(out);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					out.writeLong(chunk.readLong(i));
				}
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			final DirectChunkLongNullable chunk =
					new DirectChunkLongNullable(length, Chunks.allocator().getNativeMemoryAllocator());
			// The flags must be restored before the loop, which reads a value only where the flag
			// says not null.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					chunk.writeLong(i, in.readLong());
				}
			}
			this.chunk = chunk;
		}
	}
}
