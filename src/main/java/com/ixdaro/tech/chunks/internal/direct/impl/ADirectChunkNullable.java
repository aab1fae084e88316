package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkNullable;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the direct chunks that also hold null values: the values are in an underlying direct
 * chunk, and a bit per row tells whether the row is null.
 *
 * @param <K> the type of the values of the chunk
 */
public abstract class ADirectChunkNullable<K> extends AChunk<K> implements IArrayNullable {

	private static final long serialVersionUID = 60100L;

	/** The chunk holding the values. */
	protected final IChunk<K> underlying;

	/** One bit per row, set when the row is null. */
	protected final long[] nullable;

	/**
	 * @param underlying the chunk holding the values
	 * @param capacity the number of rows
	 * @param allocator the allocator of native memory of the underlying chunk
	 */
	protected ADirectChunkNullable(
			final IChunk<K> underlying,
			final int capacity,
			final INativeMemoryAllocator allocator) {
		this.underlying = underlying;
		// Flags are sized from the capacity argument, but capacity() reads the underlying chunk.
		// Both must describe the same row count so that every row has a flag.
		this.nullable = ArrayChunkNullable.createNullable(capacity);
	}

	/** @param position the row to make null */
	protected void markNull(final int position) {
		ArrayChunkNullable.setNull(this.nullable, position);
	}

	/** @param position the row to make not null */
	protected void markNotNull(final int position) {
		ArrayChunkNullable.setNotNull(this.nullable, position);
	}

	@Override
	public boolean isNull(final int position) {
		return ArrayChunkNullable.isNull(this.nullable, position);
	}

	@Override
	public int capacity() {
		// Taken from the underlying chunk, not from the capacity given to the constructor.
		return this.underlying.capacity();
	}

	@Override
	public void reset() {
		this.underlying.reset();
		// The values and the null flags are reset together.
		ArrayChunkNullable.clear(this.nullable);
	}

	@Override
	public Runnable destroy() {
		// Frees only the native memory of the underlying chunk. The flags live on the heap and are
		// handled by destroyNullFlags().
		return this.underlying.destroy();
	}

	/** @return the action freeing the null flags, held on the heap */
	public Runnable destroyNullFlags() {
		// The flags are a heap array, so no explicit free is needed.
		return ActiveCollector.EMPTY_CLEANER;
	}

	/**
	 * @param input the input to read the flags from
	 * @throws IOException when the input fails
	 */
	protected void readFlags(final ObjectInput input) throws IOException {
		// No length is read. The stream must hold exactly nullable.length longs, as written by
		// writeFlags for the same capacity.
		for (int i = 0; i < this.nullable.length; i++) {
			this.nullable[i] = input.readLong();
		}
	}

	/**
	 * @param output the output to write the flags to
	 * @throws IOException when the output fails
	 */
	protected void writeFlags(final ObjectOutput output) throws IOException {
		for (int i = 0; i < this.nullable.length; i++) {
			output.writeLong(this.nullable[i]);
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header 16, underlying and nullable references 8 each, array header 16, then 8 per
		// long. For example, 4 longs come to 16 + 8 + 8 + 16 + 32 = 80 bytes.
		return 16L + 8L + 8L + 16L + 8L * this.nullable.length;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// The native memory belongs to the underlying chunk and is reported by its own statistic,
		// added as a child below.
		return 0L;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		// This footprint covers only this object's heap. The underlying chunk adds its own as a
		// child, so nothing is counted twice.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withChild(this.underlying.getMemoryStatistic(collector))
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass(), this.underlying.getClass())
				.build();
	}

}
