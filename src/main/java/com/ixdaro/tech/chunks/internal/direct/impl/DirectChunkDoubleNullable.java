package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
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
 * Off-heap chunk of doubles that also holds null values, as {@link DirectChunkFloatNullable} for
 * floats: the values are in a {@link DirectChunkDouble}.
 */
public class DirectChunkDoubleNullable extends ADirectChunkNullable<Double> implements IChunkDouble, Serializable,
		IChunkNullable<Double> {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param size the number of rows
	 * @param allocator the allocator of native memory
	 */
	public DirectChunkDoubleNullable(final int size, final INativeMemoryAllocator allocator) {
		// The values live in a DirectChunkDouble of the same row count; the base class holds the
		// null flags.
		super(new DirectChunkDouble(size, allocator), size, allocator);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Double read(final int position) {
		// A null position returns null, so the raw value left in memory there is never boxed.
		return isNull(position) ? null : readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		// The null flag is ignored here: at a null position this returns whatever double the
		// memory holds. Callers check isNull first.
		return this.underlying.readDouble(position);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeDouble(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		writeDouble(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		writeDouble(position, value);
	}

	@Override
	public void write(final int position, final Object value) {
		if (value == null) {
			// Only the flag changes; the previous double stays in memory at that position.
			markNull(position);
		} else {
			writeDouble(position, (Double) value);
		}
	}

	@Override
	public void writeDouble(final int position, final double value) {
		// Writing any value clears the null flag first, so a written position always reads back as
		// not null.
		markNotNull(position);
		this.underlying.writeDouble(position, value);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		if (isNull(position)) {
			// A null position counts as empty, not zero plus NaN: adding 5 to null gives 5.
			writeDouble(position, addedValue);
		} else {
			writeDouble(position, readDouble(position) + addedValue);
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
				// A null is written as a null, so the destination keeps the null rather than a raw
				// value.
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeDouble(to, destinationColumn, readDouble(from));
			}
		}
	}

	@Override
	public void copyInto(final int position, final ICellWriter cell) {
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeDouble(readDouble(position));
		}
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeDouble(position, cell.readDouble());
		}
	}

	@Override
	public void fill(final double value) {
		final int capacity = capacity();
		// Every position is written, so every null flag is cleared.
		for (int i = 0; i < capacity; ++i) {
			writeDouble(i, value);
		}
	}

	@Override
	public boolean equals(final int position, final double value) {
		// A null position never equals any double, NaN included.
		return !isNull(position) && Double.compare(value, readDouble(position)) == 0;
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Double> compressAsNotNullable(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
			final IChunkFactory<Double> creator) {
		// Under the identity mapping the underlying chunk is returned as is, sharing its memory
		// with this chunk. Null positions then show their raw values.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this.underlying;
		}
		// The new chunk comes from the caller's allocator, with its transient flag and allocation
		// settings, but always as a double chunk built by allocateChunkDouble.
		final IChunkFactory<Double> notNullCreator = new ChunkFactory<>(creator.getChunkAllocator(),
				creator.isTransient(),
				creator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkDouble(size, false));
		final IChunk<Double> newChunk = notNullCreator.createChunk(newChunkSize);
		// arrayMapping holds (from, to) pairs, hence half its length as the row count.
		Chunks.bind(this, newChunk).transfer(arrayMapping, arrayMapping.length / 2);
		return new SparseChunk<>(newChunk, mapping);
	}

	/** Uses a serialization proxy of the given chunk instead. */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkDoubleNullable}: its capacity, its null flags, then its values not null. */
	private static class Serializer implements Externalizable {

		DirectChunkDoubleNullable chunk;

		public Serializer() {
			super();
		}

		Serializer(final DirectChunkDoubleNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkDoubleNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);
			// The flags precede the values because the reader needs them to know which positions
			// have a value in the stream.
			chunk.writeFlags(out);
			// Null positions write nothing, so the value count equals the count of non-null flags.
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					out.writeDouble(chunk.readDouble(i));
				}
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			final DirectChunkDoubleNullable chunk =
					new DirectChunkDoubleNullable(length, Chunks.allocator().getNativeMemoryAllocator());
			// The flags must be restored before the loop, which reads a value only where the flag
			// says not null.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					chunk.writeDouble(i, in.readDouble());
				}
			}
			this.chunk = chunk;
		}
	}
}
