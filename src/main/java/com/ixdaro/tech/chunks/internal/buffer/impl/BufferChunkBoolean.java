/*
 * Holds one boolean per bit in a LongBuffer and serves it through the chunk read/write API, plus
 * scan methods that test rows against a value or a set and mark matches in a result bitmap. Each
 * scan has three forms: a loop over local rows 0 to chunkEnd, the same loop filtered by a versions
 * chunk (by epoch or by transaction, sometimes with a deletions bitmap), and an iterator form that
 * takes absolute row ids until one falls past the chunk's physical size. Every scan maps a logical
 * row to a stored bit through localRow and records chunkStart plus the row, or the iterator id. A
 * non-zero limit caps the result bitmap's total cardinality. Serialization writes chunkSize and
 * then the buffer, and reads them back in that order.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.Buffer;
import java.nio.LongBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of a chunk storing booleans in a {@link LongBuffer}, each boolean taking one bit.
 */
public class BufferChunkBoolean extends AChunk<Boolean> implements IChunkBoolean, Externalizable {

	/** Buffer containing all the data. */
	protected LongBuffer buffer;

	/** Maximum number of data that can be stored in the chunk. */
	protected int chunkSize;

	/**
	 * Default constructor. (Called in externalizable mechanism)
	 */
	public BufferChunkBoolean() {
		super();
	}

	/**
	 * Basic constructor.
	 *
	 * @param chunkSize The size of the chunk.
	 * @param allocator The allocator used to create the buffer.
	 */
	public BufferChunkBoolean(int chunkSize, IBufferAllocator allocator) {
		super();
		// Rounds the bit count up to a power of two: 100 has highest one bit 64, which differs, so
		// it becomes 128, while 64 stays 64; 0 gives 0 because highestOneBit(0) is 0.
		int sizeBuffer = (chunkSize == Integer.highestOneBit(chunkSize)) ? chunkSize : Integer.highestOneBit(chunkSize) << 1;
		// Max with 1 keeps at least one long even for chunk sizes under 64; for example 128 bits
		// gives 2 longs, and 40 bits rounds to 64 and gives 1 long.
		sizeBuffer = Math.max(1, sizeBuffer >>> 6);	//shift pour diviser en global par 2^6=64
		this.buffer = allocator.allocateLongBuffer(sizeBuffer);
		this.chunkSize = chunkSize;
	}

	/**
	 * Creates a chunk linked to the buffer <code>buffer</code>
	 *
	 * @param buffer the buffer
	 */
	public BufferChunkBoolean(final LongBuffer buffer) {
		// chunkSize is not assigned here, so it keeps its default of 0 and capacity() returns 0
		// for chunks built this way.
		this.buffer = buffer;
	}

	@Override
	public int capacity() {
		return chunkSize;
	}

	@Override
	public boolean isNull(int index) {
		// A bit has no null state, so every index reads as plain true or false.
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public Boolean read(int index) {
		// Boxes the primitive result of readBoolean.
		return readBoolean(index);
	}

	@Override
	public boolean readBoolean(int index) {
		long code = Buffers.readBit(this.buffer, index);
		// Only a read result of exactly 1L counts as true; anything else reads as false.
		return code == 1L;
	}

	@Override
	public void write(int index, Object value) {
		// Unboxing means a null value throws NullPointerException, and a non-Boolean value throws
		// ClassCastException.
		writeBoolean(index, (Boolean) value);
	}

	@Override
	public void writeBoolean(int index, boolean value) {
		// True is stored as bit 1 and false as bit 0, which matches the 1L test in readBoolean.
		int code = value ? 1 : 0;
		Buffers.writeBit(this.buffer, index, code);
	}

	@Override
	public void transfer(
			final IWritableTable dst,
			final int dstColumn,
			final int[] rowMapping,
			final int nbRows) {
		// rowMapping holds interleaved pairs of source row then destination row, so it needs at
		// least 2 * nbRows entries; {3,0,7,1} with nbRows 2 copies row 3 to row 0 and row 7 to row
		// 1.
		for (int i = 0, j = 0; i < nbRows; i++) {
			final int srcRow = rowMapping[j++];
			final int dstRow = rowMapping[j++];

			dst.writeBoolean(dstRow, dstColumn, readBoolean(srcRow));
		}
	}

	@Override
	public boolean equals(int index, boolean value) {
		// Compares against the stored bit, so it is true whenever the bit matches the requested
		// value.
		return value == readBoolean(index);
	}

	@Override
	public void fill(boolean value) {
		if (value) {
			// Covers every long of the buffer, including the rounded-up tail: with chunkSize 100
			// in a 128-bit buffer, bits 100 to 127 also become true. Absolute put leaves the
			// buffer position unchanged.
			for (int i = 0; i < buffer.capacity(); i++) {
				buffer.put(i, 0xFFFFFFFFFFFFFFFFL);
			}
		} else {
			for (int i = 0; i < buffer.capacity(); i++) {
				buffer.put(i, 0x0L);
			}
		}
	}

	@Override
	public void reset() {
		// Clearing means all bits false, since this chunk has no separate empty or null marker.
		fill(false);
	}

	@Override
	public Runnable destroy() {
		// The returned Runnable holds the buffer, so it is released only when the caller runs it.
		return new BufferChunkAllocator.BufferDeallocator(buffer);
	}

	/**
	 * Static version of {@link #destroy()} that does not prevent <code>chunk</code> to be
	 * garbage collected.
	 *
	 * @param chunk a chunk. Must not be <code>null</code>.
	 * @return the actual destroyer
	 * @see #destroy()
	 */
	static Runnable destroyer(final BufferChunkBoolean chunk) {
		// Copying the field into a local means the anonymous Runnable captures only the buffer and
		// never the chunk.
		final Buffer data = chunk.buffer;
		return new Runnable() {

			@Override
			public void run() {
				Buffers.destroyBuffer(data);
			}
		};
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only direct buffers count as off-heap; a heap buffer reports 0 here and is counted in
		// getOnHeapMemoryUsed instead.
		return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Estimate is a fixed 48 bytes plus 8 per long for heap buffers; a heap buffer of 2 longs
		// gives 16 + 8 + 24 + 16 = 64 bytes.
		long onHeapMemoryUsed = 0;
		// Chunk object, its size field and its buffer reference
		onHeapMemoryUsed += 16 + 8;
		// Buffer header size
		onHeapMemoryUsed += 3 * 8;
		// Each long of a heap buffer occupies 8 bytes
		if (!this.buffer.isDirect()) {
			onHeapMemoryUsed += 8 * this.buffer.capacity();
		}

		return onHeapMemoryUsed;
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epochId, final IChunkLong versions, final int chunkStart, final int chunkEnd,
			final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		// {@link null} value excluded
		if (value == null) {
			return;
		}

		final boolean val = ((Boolean) value).booleanValue();

		int row = 0;

		// When inRange rejects the value, no stored bit can match, so the whole scan is skipped.
		if (!inRange(val)) {
			return;
		}

		// A row passes the version test if its version is non-negative or lower than ~epochId; for
		// epochId 5, ~5 is -6, so version -7 passes but -6 and -5 do not.
		final long negatedEpochId = ~epochId;

		int size = 0;
		// A limit of 0 means unbounded: every matching row is set.
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				if ((version >= 0L) || (negatedEpochId > version)) {
					// localRow turns the logical row into the physical bit index through the row
					// mapping.
					final int index = localRow(row, rowMapping);

					if (equals(index, val)) {
						// Result bits are absolute row numbers, offset by the chunk's start.
						rows.set(chunkStart + row);
					}
				}
			}
		} else {
			// Counting starts from the bitmap's current cardinality, so the limit bounds the total
			// including rows set earlier; with 8 already set and limit 10, at most 2 more are
			// added. The limit is checked after a match is set, so at least one match is added
			// when one is found.
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				if ((version >= 0L) || (negatedEpochId > version)) {
					final int index = localRow(row, rowMapping);

					if (equals(index, val)) {
						rows.set(chunkStart + row);

						size++;
						if (size >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final int chunkStart, final int chunkEnd, final IRowMapping rowMapping,
			final int limit, final IBitmap rows) {
		// {@link null} value excluded
		if (value == null) {
			return;
		}

		final boolean val = ((Boolean) value).booleanValue();

		int row = 0;

		if (!inRange(val)) {
			return;
		}

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final int index = localRow(row, rowMapping);

				if (equals(index, val)) {
					rows.set(chunkStart + row);
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final int index = localRow(row, rowMapping);

				if (equals(index, val)) {
					rows.set(chunkStart + row);

					size++;
					if (size >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator it, final int chunkStart, final IRowMapping rowMapping,
			final int limit, final IBitmap rows) {
		// {@link null} value excluded
		if (value == null) {
			return;
		}

		final boolean val = ((Boolean) value).booleanValue();

		if (!inRange(val)) {
			return;
		}

		// The physical size is the exclusive upper bound on a local row that the iterator may
		// still feed to this chunk.
		final int chunkSize = getPhysicalSize(rowMapping);

		if (limit == 0) {
			int rowToEvaluate;
			// peek comes before next so the first id beyond this chunk stays in the iterator for
			// the next chunk; with chunkStart 1000 and physical size 256, id 1255 is local row 255
			// and is tested, while 1256 stops the loop unconsumed.
			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				// Here the iterator id is already absolute and is set in the result as it is.
				final int row = it.next();

				if (equals(index, val)) {
					rows.set(row);
				}
			}
		} else {
			int size = rows.cardinality();
			int rowToEvaluate;

			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				if (equals(index, val)) {
					rows.set(row);

					size++;
					if (size >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> valueSet, final long epochId, final IChunkLong versions, final int chunkStart, final int chunkEnd,
			final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		// Nulls and values rejected by inRange are dropped, so a set such as {null} leaves nothing
		// to match and returns early.
		final HashSet<Boolean> set = new HashSet<>(valueSet.size());
		for (final Object o : valueSet) {
			if (o != null) {
				final boolean val = ((Boolean) o).booleanValue();
				if (inRange(val)) {
					set.add(val);
				}
			}
		}

		if (set.isEmpty()) {
			return;
		}

		int row = 0;

		final long negatedEpochId = ~epochId;

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				if ((version >= 0L) || (negatedEpochId > version)) {
					final int index = localRow(row, rowMapping);
					// read boxes the bit so it can be looked up in the Boolean set.
					if (set.contains(read(index))) {
						rows.set(chunkStart + row);
					}
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				if ((version >= 0L) || (negatedEpochId > version)) {
					final int index = localRow(row, rowMapping);
					if (set.contains(read(index))) {
						rows.set(chunkStart + row);

						size++;
						if (size >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> valueSet, final int chunkStart, final int chunkEnd, final IRowMapping rowMapping,
			final int limit, final IBitmap rows) {
		final HashSet<Boolean> set = new HashSet<>(valueSet.size());
		for (final Object o : valueSet) {
			if (o != null) {
				final boolean val = ((Boolean) o).booleanValue();
				if (inRange(val)) {
					set.add(val);
				}
			}
		}

		if (set.isEmpty()) {
			return;
		}

		int row = 0;

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final int index = localRow(row, rowMapping);
				if (set.contains(read(index))) {
					rows.set(chunkStart + row);
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final int index = localRow(row, rowMapping);
				if (set.contains(read(index))) {
					rows.set(chunkStart + row);

					size++;
					if (size >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> valueSet, final IIntIterator it, final int chunkStart, final IRowMapping rowMapping,
			final int limit, final IBitmap rows) {
		final HashSet<Boolean> set = new HashSet<>(valueSet.size());
		for (final Object o : valueSet) {
			if (o != null) {
				final boolean val = ((Boolean) o).booleanValue();
				if (inRange(val)) {
					set.add(val);
				}
			}
		}

		if (set.isEmpty()) {
			return;
		}

		final int chunkSize = getPhysicalSize(rowMapping);

		if (limit == 0) {
			int rowToEvaluate;
			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				if (set.contains(read(index))) {
					rows.set(row);
				}
			}
		} else {
			int size = rows.cardinality();
			int rowToEvaluate;

			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				if (set.contains(read(index))) {
					rows.set(row);

					size++;
					if (size >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong versions, final int chunkStart, final int chunkEnd,
			final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		// {@link null} value excluded
		if (value == null) {
			return;
		}

		final boolean val = ((Boolean) value).booleanValue();

		if (!inRange(val)) {
			return;
		}

		int row = 0;

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				// This transactional variant keeps only rows with a non-negative version, with no
				// epoch comparison.
				if (version >= 0L) {
					final int index = localRow(row, rowMapping);

					if (equals(index, val)) {
						rows.set(chunkStart + row);
					}
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				if (version >= 0L) {
					final int index = localRow(row, rowMapping);

					if (equals(index, val)) {
						rows.set(chunkStart + row);

						size++;
						if (size >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong versions, final IBitmap deletions,
			final int chunkStart, final int chunkEnd, final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		// {@link null} value excluded
		if (value == null) {
			return;
		}

		final boolean val = ((Boolean) value).booleanValue();

		if (!inRange(val)) {
			return;
		}

		int row = 0;

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final int fullRow = chunkStart + row;
				final long version = versions.readLong(row);
				// The deletions bitmap is indexed by absolute row, so fullRow is computed before
				// the version read and reused for the result.
				if ((version >= 0L) && !deletions.get(fullRow)) {
					final int index = localRow(row, rowMapping);

					if (equals(index, val)) {
						rows.set(fullRow);
					}
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final int fullRow = chunkStart + row;
				final long version = versions.readLong(row);
				if ((version >= 0L) && !deletions.get(fullRow)) {
					final int index = localRow(row, rowMapping);

					if (equals(index, val)) {
						rows.set(fullRow);

						size++;
						if (size >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator it, final IBitmap deletions,
			final int chunkStart, final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		// {@link null} value excluded
		if (value == null) {
			return;
		}

		final boolean val = ((Boolean) value).booleanValue();

		if (!inRange(val)) {
			return;
		}

		final int chunkSize = getPhysicalSize(rowMapping);

		if (limit == 0) {
			int rowToEvaluate;
			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				// The deletion check uses the absolute iterator id, while the value check uses the
				// mapped local index.
				if (!deletions.get(row) && equals(index, val)) {
					rows.set(row);
				}
			}
		} else {
			int size = rows.cardinality();
			int rowToEvaluate;

			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				if (!deletions.get(row) && equals(index, val)) {
					rows.set(row);

					size++;
					if (size >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> valueSet, final IChunkLong versions, final int chunkStart, final int chunkEnd,
			final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		final HashSet<Boolean> set = new HashSet<>(valueSet.size());
		for (final Object o : valueSet) {
			if (o != null) {
				final boolean val = ((Boolean) o).booleanValue();
				if (inRange(val)) {
					set.add(val);
				}
			}
		}

		if (set.isEmpty()) {
			return;
		}

		int row = 0;

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				// As in the single-value transactional scan, only non-negative versions are
				// considered before the set lookup.
				if (version >= 0L) {
					final int index = localRow(row, rowMapping);

					if (set.contains(read(index))) {
						rows.set(chunkStart + row);
					}
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final long version = versions.readLong(row);
				if (version >= 0L) {
					final int index = localRow(row, rowMapping);

					if (set.contains(read(index))) {
						rows.set(chunkStart + row);

						size++;
						if (size >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> valueSet, final IChunkLong versions, final IBitmap deletions,
			final int chunkStart, final int chunkEnd, final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		final HashSet<Boolean> set = new HashSet<>(valueSet.size());
		for (final Object o : valueSet) {
			if (o != null) {
				final boolean val = ((Boolean) o).booleanValue();
				if (inRange(val)) {
					set.add(val);
				}
			}
		}

		if (set.isEmpty()) {
			return;
		}

		int row = 0;

		int size = 0;
		if (limit == 0) {
			for (row = 0; row < chunkEnd; row++) {
				final int fullRow = chunkStart + row;
				final long version = versions.readLong(row);
				if ((version >= 0L) && !deletions.get(fullRow)) {
					final int index = localRow(row, rowMapping);

					if (set.contains(read(index))) {
						rows.set(fullRow);
					}
				}
			}
		} else {
			size = rows.cardinality();
			for (row = 0; row < chunkEnd; row++) {
				final int fullRow = chunkStart + row;
				final long version = versions.readLong(row);
				if ((version >= 0L) && !deletions.get(fullRow)) {
					final int index = localRow(row, rowMapping);

					if (set.contains(read(index))) {
						rows.set(fullRow);

						size++;
						if (size >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> valueSet, final IIntIterator it, final IBitmap deletions,
			final int chunkStart, final IRowMapping rowMapping, final int limit, final IBitmap rows) {
		final HashSet<Boolean> set = new HashSet<>(valueSet.size());
		for (final Object o : valueSet) {
			if (o != null) {
				final boolean val = ((Boolean) o).booleanValue();
				if (inRange(val)) {
					set.add(val);
				}
			}
		}

		if (set.isEmpty()) {
			return;
		}

		final int chunkSize = getPhysicalSize(rowMapping);

		if (limit == 0) {
			int rowToEvaluate;
			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				// Deleted rows are skipped before the value is read, and still count as consumed
				// from the iterator.
				if (!deletions.get(row) && set.contains(read(index))) {
					rows.set(row);
				}
			}
		} else {
			int size = rows.cardinality();
			int rowToEvaluate;

			while (it.hasNext() && ((rowToEvaluate = (it.peek() - chunkStart)) < chunkSize)) {
				final int index = localRow(rowToEvaluate, rowMapping);
				final int row = it.next();

				if (!deletions.get(row) && set.contains(read(index))) {
					rows.set(row);

					size++;
					if (size >= limit) {
						break;
					}
				}
			}
		}
	}

	@Override
	public IChunk<Boolean> compress(
			final IRowMapping rowMapping,
			final int[] arrayMapping,
			final int size,
			final IChunkFactory<Boolean> chunk) {
		// Compression is delegated whole, passing this chunk as the source to read from.
		return ChunkCompressionUtil.compressChunkBoolean(this, rowMapping, arrayMapping, size, chunk);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The field order is part of the serialized form: readExternal reads chunkSize first, then
		// the buffer.
		out.writeInt(this.chunkSize);
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the same order as writeExternal; the buffer is replaced by a fresh one rebuilt
		// from the stream.
		this.chunkSize = in.readInt();
		this.buffer = Buffers.readExternalLong(in);
	}

}
