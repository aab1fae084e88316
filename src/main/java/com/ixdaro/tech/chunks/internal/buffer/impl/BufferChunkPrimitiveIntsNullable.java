package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.index.Bits;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.LongBuffer;

/**
 * A chunk of ints backed by a buffer that also holds null values, as {@link BufferChunkFloatNullable}
 * for floats: a bit per row, in a second buffer, is set when the row is not null.
 */
public class BufferChunkPrimitiveIntsNullable extends BufferChunkPrimitiveInts implements IArrayNullable, IChunkNullable<Integer> {

	private static final long serialVersionUID = 60100L;

	/** One bit per row, set when the row is not null. */
	protected LongBuffer nulls;

	/** Constructor used by the deserialization. */
	public BufferChunkPrimitiveIntsNullable() {
		super();
	}

	/**
	 * @param size the number of rows
	 * @param allocator the allocator of the buffers
	 */
	public BufferChunkPrimitiveIntsNullable(final int size, final IBufferAllocator allocator) {
		super(size, allocator);
		// Sized in longs from the row count, one bit per row.
		this.nulls = allocator.allocateLongBuffer(Bits.longWordCount(size));
	}

	@Override
	public boolean isNull(final int idx) {
		// A cleared bit means null. The int stored for a null row is ignored by read, equals and
		// copyInto.
		return 0 == Buffers.readBit(this.nulls, idx);
	}

	@Override
	public Integer read(final int idx) {
		return isNull(idx) ? null : super.readInt(idx);
	}

	@Override
	public void write(final int idx, final Object value) {
		if (null == value) {
			// Only the flag is cleared. The int in the main buffer keeps its previous value, and
			// read hides it behind isNull.
			Buffers.writeBit(this.nulls, idx, 0);
		} else {
			writeInt(idx, (Integer) value);
		}
	}

	@Override
	public void writeInt(final int idx, final int value) {
		// write with a non-null value delegates here, so this is where plain writes mark a row as
		// non-null.
		Buffers.writeBit(this.nulls, idx, 1);
		super.writeInt(idx, value);
	}

	@Override
	public void addInt(final int idx, final int addedValue) {
		// The row becomes non-null, and the sum starts from whatever int the main buffer already
		// holds for that row.
		Buffers.writeBit(this.nulls, idx, 1);
		super.addInt(idx, addedValue);
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int nbRows) {
		// rowsMapping holds pairs (source row, destination row), so it needs 2 * nbRows entries;
		// for example {3, 0, 5, 1} copies row 3 to row 0 and row 5 to row 1.
		for (int i = 0, j = 0; i < nbRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			// Nulls are carried over as nulls rather than as the int left in the slot.
			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeInt(to, destinationColumn, readInt(from));
			}
		}
	}

	@Override
	public void copyInto(final int idx, final ICellWriter cell) {
		if (isNull(idx)) {
			cell.writeNull();
		} else {
			cell.writeInt(readInt(idx));
		}
	}

	@Override
	public void writeFromCell(final int idx, final IReadableCell cell) {
		if (cell.isNull()) {
			write(idx, null);
		} else {
			writeInt(idx, cell.readInt());
		}
	}

	@Override
	public Runnable destroy() {
		// The main buffer and the flag buffer are released together by one merged callback.
		return ActiveCollector.merge(super.destroy(), destroyNullFlags());
	}

	@Override
	public Runnable destroyNullFlags() {
		return new BufferChunkAllocator.BufferDeallocator(this.nulls);
	}

	@Override
	public void reset() {
		super.reset();
		// Zeroing the flags turns every row into a null after reset.
		Buffers.zeroize(this.nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Adds a fixed overhead for the flag buffer, plus its backing longs at 8 bytes each when
		// that buffer lives on the heap.
		return super.getOnHeapMemoryUsed() + 8L + 16L + (this.nulls.isDirect() ? 0L : 8L * this.nulls.capacity());
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.nulls.isDirect()
				? super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(this.nulls)
				: super.getOffHeapMemoryUsed();
	}

	@Override
	public void fill(final int value) {
		super.fill(value);
		// Every flag is set, so each row reads as the filled value instead of null.
		Buffers.oneize(this.nulls);
	}

	@Override
	public boolean equals(final int position, final int value) {
		// A null row never equals any value, even one matching the int left in its slot.
		return !isNull(position) && super.equals(position, value);
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping sparseMapping, final int[] arrayMapping, final int compressedSize,
			final IChunkFactory<Integer> chunkFactory) {
		return ChunkCompressionUtil.compressChunkInteger(this, sparseMapping, arrayMapping, compressedSize, chunkFactory);
	}

	@Override
	public IChunk<Integer> compressAsNotNullable(final IRowMapping sparseMapping, final int[] arrayMapping,
			final int compressedSize, final IChunkFactory<Integer> chunkFactory) {
		// With the identity mapping the int buffer is handed to a non-nullable chunk and the flags
		// are dropped, so former null rows read their stored int.
		if (sparseMapping == IdentityRowMapping.INSTANCE) {
			return new BufferChunkPrimitiveInts(this.buffer);
		}
		// Keeps the caller's allocator, transience and settings, but always allocates non-nullable
		// int chunks.
		final IChunkFactory<Integer> nonNullableFactory = new ChunkFactory<>(
				chunkFactory.getChunkAllocator(),
				chunkFactory.isTransient(),
				chunkFactory.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkInteger(size, false));
		final IChunk<Integer> compressed = nonNullableFactory.createChunk(compressedSize);
		// arrayMapping holds (source, destination) pairs, hence length / 2 rows.
		Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
		return new SparseChunk<>(compressed, sparseMapping);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The flags follow the parent's data in the stream; readExternal must read them in the
		// same order.
		Buffers.writeExternal(this.nulls, out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The flag buffer is rebuilt after the parent has read its own fields.
		this.nulls = Buffers.readExternalLong(in);
	}

}
