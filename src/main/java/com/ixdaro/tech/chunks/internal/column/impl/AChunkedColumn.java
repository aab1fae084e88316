package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.BooleanStatisticAttribute;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of a {@link IColumn} that stores the data in chunks.
 *
 * @param <K> Column type.
 */
public abstract class AChunkedColumn<K, C extends IChunk<K>> implements IColumn<K>, Externalizable {

	/**
	 * Logarithm in base 2 of the chunk size.
	 */
	protected int chunkOrder;

	/**
	 * Mask giving the position of a row within its chunk, see {@link #chunkOrder}.
	 */
	protected int chunkMask;

	/**
	 * Defines if the column data is assumed to be transient.
	 */
	protected boolean isTransient;

	/**
	 * Initializes a new column.
	 */
	protected AChunkedColumn() {
		super();
	}

	/**
	 * Initializes a new column.
	 *
	 * @param chunkSize   The length of a chunk
	 * @param isTransient True if this column stores transient data
	 */
	protected AChunkedColumn(final int chunkSize, final boolean isTransient) {
		// The chunk size is kept as a power-of-two order so rows split with a shift and a mask.
		this.chunkOrder = UnsafeUtil.getOrder(chunkSize);
		// With an order of 10, a chunk holds 1024 rows and the mask is 1023.
		this.chunkMask = (1 << this.chunkOrder) - 1;
		// Starts from a shared empty array, never null, so the chunk count and capacity start at
		// 0.
		setChunkArray(getEmptyChunkArray());
		this.isTransient = isTransient;
	}

	/**
	 * @return The size of a chunk in the column
	 */
	public int getChunkSize() {
		return 1 << this.chunkOrder;
	}

	/**
	 * Creates a chunk to expand the column.
	 */
	protected abstract C allocateChunk();

	protected void doExpand(final int targetCapacity) {
		// Rounds up to whole chunks: with order 10, a target of 2500 gives chunkId(2499) = 2, so 3
		// chunks. A target of 0 gives -1 + 1 = 0 chunks.
		final int targetChunkCount = 1 + chunkId(targetCapacity - 1);
		final int previousChunkCount = getChunkCount();
		if (previousChunkCount < targetChunkCount) {
			// Existing chunks are kept by reference and only the missing tail is allocated. The
			// new array is published in one assignment, and the column never shrinks here.
			final C[] newChunks = createChunkArray(targetChunkCount);
			for (int c = 0; c < targetChunkCount; c++) {
				if (c < previousChunkCount) {
					newChunks[c] = getRawChunk(c);
				} else {
					newChunks[c] = allocateChunk();
				}
			}
			setChunkArray(newChunks);
		}
	}

	@Override
	public int ensureCapacity(final int targetCapacity) {
		// Expands only to the chunks the target needs, with no extra headroom.
		if (getCapacity() < targetCapacity) {
			doExpand(targetCapacity);
		}
		return getCapacity();
	}

	@Override
	public int growCapacity(final int targetCapacity) {
		final int capacity = getCapacity();
		if (capacity < targetCapacity) {
			// Doubles to amortise growth: with capacity 4096 and target 4100, it expands to 8192.
			// If doubling overflows to a negative value, max falls back to the target.
			doExpand(Math.max(targetCapacity, (capacity << 1)));
		}
		return getCapacity();
	}

	@Override
	public int getCapacity() {
		// Capacity is always a whole number of chunks, so it is a multiple of the chunk size.
		return getChunkCount() << this.chunkOrder;
	}

	/**
	 * @param row The defined row.
	 * @return The associated chunk id of the row.
	 */
	public final int chunkId(final int row) {
		// This is an arithmetic shift, so a negative row gives a negative chunk id.
		return row >> this.chunkOrder;
	}

	/**
	 * @param row The defined row.
	 * @return The associated chunk position of the row.
	 */
	public final int chunkPosition(final int row) {
		// With order 10, row 2500 is in chunk 2 at position 452.
		return row & this.chunkMask;
	}

	/**
	 * @return The number of chunks of this column.
	 */
	public final int getChunkCount() {
		return this.chunks.length;
	}

	/**
	 * Creates an array able to hold the given number of chunks.
	 */
	protected abstract C[] createChunkArray(int numChunks);

	protected abstract C[] getEmptyChunkArray();

	protected final void setChunkArray(C[] chunks) {
		this.chunks = chunks;
	}

	protected final C getRawChunk(final int chunkId) {
		return this.chunks[chunkId];
	}

	/**
	 * Reads a chunk
	 *
	 * @return The chunk
	 */
	protected C getReadableChunk(final int chunkId) {
		// Read and write access go through separate hooks so subclasses can override them; here
		// both return the stored chunk.
		return this.chunks[chunkId];
	}

	protected C getWritableChunk(final int chunkId) {
		return this.chunks[chunkId];
	}

	/**
	 * Destroys the pointed chunk, unless it is already dead.
	 *
	 * @param chunkId The Id of the chunk to destroy
	 * @return The cleaner returned by the chunk, or an empty cleaner if the chunk was already dead
	 */
	public Runnable destroy(final int chunkId) {
		final C chunk = getWritableChunk(chunkId);
		// A chunk that is already dead is not destroyed twice. The returned cleaner is not run
		// here; the caller runs it.
		if (!chunk.isDead()) {
			return chunk.destroy();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	// Read operations

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the nullity.
	 * @return True if the cell on the requested row is null.
	 */
	@Override
	public boolean isNull(final int row) {
		// Fencing is requested only for non-transient data.
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).isNull(chunkPosition(row));
	}

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the read the value.
	 * @return The value on the requested row.
	 */
	@Override
	public K read(final int row) {
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).read(chunkPosition(row));
	}

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the read the value.
	 * @return The value on the requested row as an {@code boolean}.
	 */
	@Override
	public boolean readBoolean(final int row) {
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).readBoolean(chunkPosition(row));
	}

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the read the value.
	 * @return The value on the requested row as an {@code int}.
	 */
	@Override
	public int readInt(final int row) {
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).readInt(chunkPosition(row));
	}

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the read the value.
	 * @return The value on the requested row as a {@code long}.
	 */
	@Override
	public long readLong(final int row) {
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).readLong(chunkPosition(row));
	}

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the read the value.
	 * @return The value on the requested row as a {@code double}.
	 */
	@Override
	public double readDouble(final int row) {
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).readDouble(chunkPosition(row));
	}

	/**
	 * See {@link ActiveCollector} to an understand how do we know whether to fence or not.
	 *
	 * @param row The row number from which we want the read the value.
	 * @return The value on the requested row as a {@code float}.
	 */
	@Override
	public float readFloat(final int row) {
		ActiveCollector.needsFencing(!this.isTransient);
		return getReadableChunk(chunkId(row)).readFloat(chunkPosition(row));
	}

	@Override
	public void write(final int row, final Object value) {
		// Writes do no fencing and no capacity check. The row must be below the capacity, or
		// indexing the chunk array fails.
		getWritableChunk(chunkId(row)).write(chunkPosition(row), value);
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		getWritableChunk(chunkId(row)).writeBoolean(chunkPosition(row), value);
	}

	@Override
	public void writeInt(final int row, final int value) {
		getWritableChunk(chunkId(row)).writeInt(chunkPosition(row), value);
	}

	@Override
	public void writeLong(final int row, final long value) {
		getWritableChunk(chunkId(row)).writeLong(chunkPosition(row), value);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		getWritableChunk(chunkId(row)).writeDouble(chunkPosition(row), value);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		getWritableChunk(chunkId(row)).writeFloat(chunkPosition(row), value);
	}

	@Override
	public void addLong(final int row, final long addedValue) {
		getWritableChunk(chunkId(row)).addLong(chunkPosition(row), addedValue);
	}

	@Override
	public void addInt(final int row, final int addedValue) {
		getWritableChunk(chunkId(row)).addInt(chunkPosition(row), addedValue);
	}

	@Override
	public void addDouble(final int row, final double addedValue) {
		getWritableChunk(chunkId(row)).addDouble(chunkPosition(row), addedValue);
	}

	@Override
	public void addFloat(final int row, final float addedValue) {
		getWritableChunk(chunkId(row)).addFloat(chunkPosition(row), addedValue);
	}

	/**
	 * Chunks.
	 */
	protected transient C[] chunks;

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// This field order must match readExternal exactly.
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		final int numChunks = getChunkCount();
		out.writeInt(numChunks);
		for (int c = 0; c < numChunks; c++) {
			out.writeObject(getRawChunk(c));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkOrder = in.readInt();
		// The mask is derived from the order, not serialized.
		this.chunkMask = (1 << this.chunkOrder) - 1;
		this.isTransient = in.readBoolean();
		final int numChunks = in.readInt();
		final C[] chunkArray = createChunkArray(numChunks);
		for (int c = 0; c < numChunks; c++) {
			// Each chunk is restored as written, including null entries.
			chunkArray[c] = (C) in.readObject();
		}
		setChunkArray(chunkArray);
	}

	public AMemoryStatistic getMemoryStatisticWithLimit(final int startRow,
			final int maxRow,
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final var chunkCount = getChunkCount();
		final var b = new DefaultMemoryStatistic.Builder();
		// Starts at the chunk that contains startRow. chunkBase is that chunk's first row.
		var i = startRow >>> this.chunkOrder;
		var chunkBase = i << this.chunkOrder;
		final var chunkSize = 1 << this.chunkOrder;
		while (i < chunkCount) {
			final IChunk<K> chunk = getRawChunk(i);
			// Null chunk slots are skipped.
			if (null != chunk) {
				final AMemoryStatistic chunkStat = chunk.getMemoryStatistic(blockIdsCollector);
				// A negative maxRow means no limit. Otherwise a chunk counts as used only if it
				// starts before maxRow: with order 10 and maxRow 2048, chunk 2 is not used.
				final boolean isUsedByVersion = (maxRow < 0) || (chunkBase < maxRow);
				// An attribute the chunk already set is kept.
				chunkStat.getAttributes()
						.putIfAbsent("usedByVersion", new BooleanStatisticAttribute(isUsedByVersion));
				b.withChild(chunkStat);
			}
			i++;
			chunkBase += chunkSize;
		}
		return b.withCreatorClasses(getClass()).build();
	}

	/**
	 * @return size in byte
	 */
	protected long getFootprint() {
		int chunkCount = getChunkCount();
		// These fixed sizes assume 16-byte headers and 8-byte references.
		long footprint = 16L; // object header

		footprint += 4L; // chunkMask
		footprint += 4L; // chunkOrder
		footprint += 8L; // isTransient + padding
		{
			// chunks array: header + references
			footprint += 16L + (8L * chunkCount);
		}
		// Deduplicates blocks so memory shared between chunks is counted once.
		final var blockIdsCollector = IInternalMemoryMonitored.IMemoryCollector.deduplicateBlocks();
		for (int c = 0; c < chunkCount; c++) {
			final var chunk = getRawChunk(c);
			if (null != chunk) {
				footprint += chunk.getMemoryStatistic(blockIdsCollector).getRetainedOnHeap();
			}
		}
		return footprint;
	}

	/**
	 * @return the column weight, in MiB
	 */
	public Long getWeight() {
		// Integer division truncates, so a column under 1 MiB weighs 0.
		return getFootprint() / (1024 * 1024);
	}
}
