/*
 * Stores long values in fixed-size chunks managed by the chunked column base class, with a
 * per-column default value passed to every chunk it allocates. Bulk reads split each row into a
 * chunk index and a position inside that chunk. A chunk can be discarded on its own: its slot
 * takes a shared tombstone and the old chunk's cleanup task is handed back. Serialization writes
 * the default value before the base state, so reading must consume it in the same order.
 */
package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.cursor.impl.LongArrayCursor;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.TombStoneChunk;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Chunked column of primitive long values.
 */
public class ColumnLong extends AChunkedColumn<Long, IChunkLong> implements IDiscardableChunkComponent {

	/**
	 * Shared zero-length array returned whenever the base needs an empty chunk array, so no new
	 * array is allocated each time.
	 */
	protected static final IChunkLong[] EMPTY_CHUNKS = new IChunkLong[0];

	protected long defaultValue;

	/** Serialization constructor. */
	public ColumnLong() { /* nothing to do here */ }

	public ColumnLong(int chunkSize, boolean isTransient) {
		// Uses 0L as the default value handed to every chunk allocation.
		this(chunkSize, 0L, isTransient);
	}

	public ColumnLong(int chunkSize, long defaultValue, boolean isTransient) {
		super(chunkSize, isTransient);
		this.defaultValue = defaultValue;

	}

	@Override
	protected IChunkLong allocateChunk() {
		return Chunks.allocator(this.isTransient).allocateChunkLong(getChunkSize(), this.defaultValue);
	}

	@Override
	protected IChunkLong[] createChunkArray(int numChunks) {
		return new IChunkLong[numChunks];
	}

	@Override
	protected IChunkLong[] getEmptyChunkArray() {
		return EMPTY_CHUNKS;
	}

	/**
	 * Reads the values of the given rows into the buffer, writing {@code unknownValue} for rows outside
	 * {@code [0, size)}.
	 */
	public void transferValuesInLimits(final int[] rows, final long[] valuesBuffer, final int numKeys, int size, final long unknownValue) {
		// Done before the chunk array is captured; only non-transient columns ask for fencing.
		ActiveCollector.needsFencing(!this.isTransient);
		// Local copy so the whole loop reads from one array, even if the field is reassigned
		// meanwhile.
		final IChunkLong[] chunks = this.chunks;
		for (int i = 0; i < numKeys; i++) {
			int row = rows[i];
			// Example: with size 10, rows -1 and 10 both get unknownValue while row 9 is read from
			// its chunk; size is the caller's bound, not the column's capacity.
			if (row < 0 || row >= size) {
				valuesBuffer[i] = unknownValue;
			} else {
				valuesBuffer[i] = chunks[this.chunkId(row)].readLong(
						this.chunkPosition(row));
			}
		}
	}

	@Override
	public Runnable discardChunk(final int chunkId) {
		final IChunkLong chunk = this.chunks[chunkId];
		if (!chunk.isDead()) {
			// The slot is replaced before the chunk is destroyed; a chunk that is already dead is
			// left as it is, and the empty cleaner is returned instead.
			this.chunks[chunkId] = TombStoneChunk.LONG_INSTANCE;
			return chunk.destroy();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Every call throws, whatever destroyOnly is.
		throw new IxdaRoRuntimeException("We do not compress a " + this.getClass().getSimpleName() + ", because it is not append only");
	}

	@Override
	public boolean isChunkDiscarded(final int chunkId) {
		return this.chunks[chunkId].isDead();
	}

	public boolean isTransient() {
		return this.isTransient;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Must stay first: readExternal reads the default value before handing the stream to the
		// base class.
		out.writeLong(this.defaultValue);
		super.writeExternal(out);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.defaultValue = in.readLong();
		super.readExternal(in);
	}

	@Override
	protected long getFootprint() {
		long in = super.getFootprint();
		in += 8;// account for the default value field
		return in;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new LongArrayCursor(this);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return getMemoryStatisticWithLimit(0, -1, blockIdsCollector);
	}

}
