/*
 * Stores records column by column in a chunk set, one chunk per field of the record format, and
 * exposes them as a writable record block. Writers fill cells with the typed write methods or with
 * copy, then call writeComplete, which is what advances the visible size. Readers walk rows 0 to
 * size minus one through an iterator that reuses one row reader. Capacity is fixed at the chunk
 * size given to the constructor.
 */
package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.chunkset.impl.SparseChunkSet;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.impl.ChunkRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.Getter;
import lombok.NonNull;

/**
 * A read/write record block implemented with a {@link ChunkSet}.
 */
public class ChunkSetRecordBlock extends ChunkSet implements IWritableRecordBlock<IRecordReader> {

	/**
	 * The format of this block
	 */
	@Getter
	private final IRecordFormat recordFormat;

	/**
	 * The block size, grown as records are written.
	 */
	private int size = 0;

	/**
	 * Boolean indicating whether the content of this block should be considered constant
	 */
	private boolean immutable;

	/**
	 * Empty constructor
	 */
	public ChunkSetRecordBlock() {
		// Only the format is assigned here; the implicit no-argument ChunkSet constructor sets up
		// the rest.
		this.recordFormat = null;
	}

	/**
	 * Constructor
	 *
	 * @param recordFormat
	 * 		the underlying record format
	 * @param chunkSize
	 * 		the size of the chunks of this block
	 */
	public ChunkSetRecordBlock(IRecordFormat recordFormat, int chunkSize) {
		// The factories come from a static helper because they are needed as a super argument,
		// before any field of this object is assigned.
		super(transientChunkCreator(recordFormat), chunkSize, recordFormat.getFieldCount());
		this.recordFormat = recordFormat;
	}

	/**
	 * Creates an array of {@link IChunkFactory} corresponding to the provided {@link IRecordFormat}
	 */
	protected static IChunkFactory<?>[] transientChunkCreator(IRecordFormat recordFormat) {
		final int resultSize = recordFormat.getFieldCount();
		final IChunkFactory<?>[] factories = new IChunkFactory<?>[resultSize];
		for (int i = 0; i < resultSize; i++) {
			// The type is read into a final local on each pass so that each lambda captures its
			// own field's type; the allocator and settings handed to the factory are ignored.
			final int type = recordFormat.getType(i);
			factories[i] = new ChunkFactory<>(true, null, (allocator, allocationSettings, chunkSize) -> createChunk(type, chunkSize, null, true, false));
		}
		return factories;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	@NonNull
	public Iterator<IRecordReader> iterator() {
		return new ChunkSetRecordBlockIterator();
	}

	@Override
	public void ensureCapacity(int capacity) {
		// Capacity cannot grow, so this only validates: a request up to the chunk size does
		// nothing, anything above throws.
		if (capacity > this.physicalChunkSize) {
			throw new UnsupportedOperationException("Cannot change the capacity of a record block. Capacity is " + this.physicalChunkSize);
		}
	}

	@Override
	public int getCapacity() {
		return this.physicalChunkSize;
	}

	@Override
	public void clear() {
		for (IChunk<?> chunk : this.chunks) {
			chunk.reset();
		}
		// The size goes back to 0 together with the chunk reset, so the iterator yields nothing
		// until writeComplete runs again.
		this.size = 0;
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		ensureCapacity(recordIndex);
		assert sourceFields == null || sourceFields.length == toFields.length;
		final int numFields = toFields.length;
		final IRecordFormat format = getRecordFormat();
		for (int i = 0; i < numFields; i++) {
			// A null sourceFields maps by position: with toFields {3, 1}, source field 0 goes to
			// field 3 and source field 1 goes to field 1.
			final int fromField = sourceFields == null ? i : sourceFields[i];
			final int toField = toFields[i];
			final int toFieldType = format.getType(toField);
			// Nullability comes from the target field's type; when the target is not nullable, the
			// source is never asked isNull and the typed read runs directly.
			if (Types.isNullable(toFieldType) && sourceRecord.isNull(fromField)) {
				write(recordIndex, toField, null);
			} else {
				// dispatch on the physical type code of the target field
				switch (Types.getPhysicalType(toFieldType)) {
					case 0:
						writeBoolean(recordIndex, toField, sourceRecord.readBoolean(fromField));
						break;
					case 48:
						writeInt(recordIndex, toField, sourceRecord.readInt(fromField));
						break;
					case 64:
						writeLong(recordIndex, toField, sourceRecord.readLong(fromField));
						break;
					case 80:
						writeFloat(recordIndex, toField, sourceRecord.readFloat(fromField));
						break;
					case 96:
						writeDouble(recordIndex, toField, sourceRecord.readDouble(fromField));
						break;
					case 128:
					case 144:
						write(recordIndex, toField, sourceRecord.read(fromField));
						break;
					// Any other code throws mid-copy; fields earlier in toFields have already been
					// written by then.
					default:
						throw new IxdaRoRuntimeException("Unsupported type " + toFieldType);
				}
			}
		}
	}

	@Override
	public void writeStarted(int recordIndex) {
		// no-op
	}

	@Override
	public void writeComplete(int recordIndex) {
		final int targetSize = recordIndex + 1;
		// Size only grows: with size 2, writeComplete(4) makes it 5, and a later writeComplete(1)
		// leaves it at 5.
		if (this.size < targetSize) {
			this.size = targetSize;
		}
	}

	@Override
	public SparseChunkSet toSparseChunkSet(
			IRowMapping mapping,
			int[] arrayMapping,
			int newChunkSize,
			int numFreeRows) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Read-only iterator over the records of this block
	 */
	protected class ChunkSetRecordBlockIterator implements Iterator<IRecordReader> {

		protected int currentPosition = -1;

		protected final ChunkRecordReader reader;

		/**
		 * Constructor
		 */
		public ChunkSetRecordBlockIterator() {
			// One reader is reused for every row, so a reference returned by next reads the new
			// row after the following next call.
			this.reader = new ChunkRecordReader(recordFormat, createCursor());
		}

		@Override
		public boolean hasNext() {
			// Size is read on each call, so rows completed during iteration become visible.
			return this.currentPosition + 1 < size();
		}

		@Override
		public IRecordReader next() {
			this.reader.setRow(++this.currentPosition);
			if (this.currentPosition >= size()) {
				throw new NoSuchElementException();
			}
			return this.reader;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("read only iterator");
		}

	}

	@Override
	public void markImmutable() {
		this.immutable = true;
	}

	@Override
	public boolean isImmutable() {
		return this.immutable;
	}
}
