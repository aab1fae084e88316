package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.impl.TombStoneChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * A {@link ChunkSet} associated with an {@link IRowMapping}. The mapping maps the "top rows" (ie
 * the rows which are reported to the user and used by the higher level components) to the
 * corresponding "bottom rows" (ie the position where the values to the top row are stored
 * physically in the chunks in memory).
 */
public class SparseChunkSet extends ChunkSet {
	/** The hash map threshold. */
	public static final int HASHMAP_THRESHOLD = 512;

	/** The row mapping for the chunks in this object. */
	protected IRowMapping mapping;

	/**
	 * The underlying {@link IChunk chunks} holding the actual values.
	 */
	protected IChunk<?>[] underlyings;

	/** Empty constructor for externalizable. */
	public SparseChunkSet() {
		// nothing to do
	}

	@Override
	public Runnable destroy() {
		// The mapping is destroyed together with the chunks, so it must not be shared with a chunk
		// set that stays alive.
		final Runnable parentDestroyer = destroyer(this);
		final Runnable mappingDestroyer = mapping.destroy();
		return ActiveCollector.merge(parentDestroyer, mappingDestroyer);
	}

	@Override
	protected Runnable safeDestroyChunk(int c) {
		final IChunk<?> oldChunk = this.chunks[c];
		final Runnable parentDestroyer;
		if (oldChunk instanceof SparseChunk) {
			// The false flag is passed to SparseChunk; the underlying chunk is handled separately
			// just below.
			parentDestroyer = SparseChunk.destroyer((SparseChunk) oldChunk, false);
		} else {
			parentDestroyer = oldChunk.destroy();
		}
		final IChunk<?> oldUnderlying = this.underlyings[c];
		// If the underlying is the same as the older chunk, do not destroy twice the value.
		if (oldUnderlying == oldChunk) {
			return parentDestroyer;
		} else {
			final Runnable underlyingDestroyer = oldUnderlying.destroy();
			return ActiveCollector.merge(parentDestroyer, underlyingDestroyer);
		}
	}

	@Override
	protected Runnable safeReplaceChunk(final int c, final IChunk<?> newChunk) {
		final IChunk<?> oldChunk = this.chunks[c];
		final Runnable parentReplacer;
		if (oldChunk instanceof SparseChunk) {
			// This mirrors safeDestroyChunk: the sparse wrapper and the distinct underlying chunk
			// are each replaced once.
			parentReplacer = SparseChunk.replacer((SparseChunk) oldChunk, newChunk, false);
		} else {
			parentReplacer = oldChunk.replaceBy(newChunk);
		}
		final IChunk<?> oldUnderlying = this.underlyings[c];
		// If the underlying is the same as the older chunk, do not replace it twice.
		if (oldUnderlying == oldChunk) {
			return parentReplacer;
		} else {
			final Runnable underlyingReplacer = oldUnderlying.replaceBy(newChunk);
			return ActiveCollector.merge(parentReplacer, underlyingReplacer);
		}
	}

	@Override
	protected void destroyChunk(int c) {
		synchronized (this.chunksChange) {
			// The check makes destroying a column that is already a tombstone do nothing, so the
			// destroyer is registered at most once.
			if (TombStoneChunk.OBJECT_INSTANCE != this.chunks[c]) {
				final Runnable replacer = safeReplaceChunk(c, TombStoneChunk.OBJECT_INSTANCE);
				this.chunks[c] = TombStoneChunk.OBJECT_INSTANCE;
				// Both arrays point to the tombstone before the old chunks are handed to the
				// collector, so readers never reach a chunk that is about to be released.
				this.underlyings[c] = TombStoneChunk.OBJECT_INSTANCE;
				ActiveCollector.INSTANCE.register(replacer);
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param chunkFactories
	 *            Chunk factories used to create new chunks when necessary
	 * @param chunks
	 *            The chunks, possibly {@link SparseChunk mapped chunks}
	 * @param physicalChunkSize
	 *            Size of the physical chunks
	 * @param hasAttemptedCompression
	 *            Flag designating if compression has been attempted
	 * @param numFreedRows
	 *            Number of freed rows in the set
	 * @param mapping
	 *            Row mapping for this chunk set.
	 */
	public SparseChunkSet(
			final IChunkFactory<?>[] chunkFactories,
			final IChunk<?>[] chunks,
			final int physicalChunkSize,
			final boolean hasAttemptedCompression,
			final int numFreedRows,
			final IRowMapping mapping) {
		super(
				chunkFactories,
				chunks,
				physicalChunkSize,
				hasAttemptedCompression,
				numFreedRows);
		this.mapping = mapping;
		// Each underlying chunk is the chunk behind a sparse wrapper, or the chunk itself when it
		// is not wrapped, which is why the two may be identical.
		final int numChunk = this.chunks.length;
		this.underlyings = new IChunk[numChunk];
		for (int i = 0; i < numChunk; i++) {
			if (this.chunks[i] instanceof SparseChunk) {
				this.underlyings[i] = ((SparseChunk<?, ?>) this.chunks[i]).getUnderlying();
			} else {
				this.underlyings[i] = this.chunks[i];
			}
		}
	}

	@Override
	protected ChunkSet replaceChunks(final IChunk<?>[] chunks) {
		// The compression flag is forced to true because a replacement is the result of a
		// compression attempt; the mapping is shared with the new set.
		return new SparseChunkSet(
				this.chunkFactories,
				chunks,
				this.physicalChunkSize,
				true,
				getFreeRows(),
				this.mapping);
	}

	/**
	 * Mark a row as free so that it can be reused later.
	 *
	 * @param row
	 *            Row to free.
	 */
	@Override
	public void freeRow(final int row) {
		// Freeing works on physical rows, so the top row is first translated through the mapping.
		final int directRow = this.mapping.get(row);
		freeRow(this.underlyings, directRow);
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		final int[] result = new int[selectedFields.length];
		final int physicalRow = this.mapping.get(row);
		for (int i = 0; i < result.length; i++) {
			// Reading the underlying chunks at the physical row skips the sparse wrapper for each
			// field.
			result[i] = this.underlyings[selectedFields[i]].readInt(physicalRow);
		}
		return result;
	}

	@Override
	public ITableCursor createCursor() {
		final IChunk<?>[] underlyings = getUnderlyingChunks();
		return new ChunkSetCursor(underlyings, this.mapping);
	}

	@Override
	public void transfer(
			final int[] fromColumns,
			final IWritableTable destination,
			final int[] toColumns,
			final int[] rowsMapping,
			final int numRows) {
		assert fromColumns.length == toColumns.length;
		final int[] directRowsMapping = directRowsMapping(rowsMapping, numRows);
		// Transfer directly from a ChunkSet over the underlying chunks, using the direct rows.
		final ChunkSet chunks = new ChunkSet(getUnderlyingChunks());
		chunks.transfer(fromColumns, destination, toColumns, directRowsMapping, numRows);
	}

	/**
	 * Transform a row mapping from row top to row bottom to one from row direct to row bottom.
	 *
	 * @param rowsMapping
	 *            row mapping from row top to row bottom
	 * @param numRows
	 *            number of rows in the rows mapping
	 * @return a new row mapping from row direct to row bottom
	 */
	protected int[] directRowsMapping(final int[] rowsMapping, final int numRows) {
		// Rows are stored in pairs [source, destination], and only the source is mapped; for
		// example, [5, 0, 9, 1] becomes [map(5), 0, map(9), 1].
		int[] directRowsMapping = new int[2 * numRows];
		for (int i = 0; i < 2 * numRows; i += 2) {
			directRowsMapping[i] = this.mapping.get(rowsMapping[i]);
			directRowsMapping[i + 1] = rowsMapping[i + 1];
		}
		return directRowsMapping;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The mapping is written first, followed by the ChunkSet form of the underlying chunks;
		// readExternal relies on this order and on how ChunkSet writes its free rows and chunk
		// count.
		out.writeObject(this.mapping);
		final ChunkSet chunks = new ChunkSet(getUnderlyingChunks());
		chunks.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.mapping = (IRowMapping) in.readObject();
		this.freeRows = in.readInt();
		final int numChunks = in.readInt();
		this.chunks = new IChunk[numChunks];
		this.underlyings = new IChunk[numChunks];
		for (int c = 0; c < numChunks; c++) {
			final IChunk<?> chunk = (IChunk<?>) in.readObject();
			// The underlying chunks are read back and then rewrapped, so after deserialization
			// every column goes through a SparseChunk.
			this.chunks[c] = new SparseChunk<>(chunk, this.mapping);
			this.underlyings[c] = chunk;
		}
	}

	/**
	 * Returns the mapping to use to pass from row top to row compressed.
	 *
	 * @return the mapping to use to pass from row top to row compressed.
	 */
	public IRowMapping getMapping() {
		return this.mapping;
	}

	@Override
	public boolean isSparseChunkSet() {
		return true;
	}

	/**
	 * Returns the underlying chunks.
	 *
	 * <p>
	 * <b>To be used with caution as it breaks the usual encapsulation mechanism of using row top in
	 * the user interface. Usage has to be done when you are sure to be in the consistent
	 * compressed/uncompressed space.</b>
	 * </p>
	 *
	 * @return the underlying chunks (the containers where the values for a given row are stored
	 *         physically)
	 */
	public IChunk<?>[] getUnderlyingChunks() {
		return this.underlyings;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final AMemoryStatistic memStats = super.getMemoryStatistic(blockIdsCollector);
		// The mapping's memory is reported as a child named RowMapping.
		return memStats.append(this.mapping.getMemoryStatistic(blockIdsCollector).setName("RowMapping"));
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final long epoch,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		// The search runs on the sparse chunk, with the mapping passed along, so the offsets and
		// the results use top rows.
		this.chunks[fieldIndex].findRowsEqualTo(
				value,
				epoch,
				version,
				offset,
				chunkLimit,
				this.mapping,
				limit,
				result);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final IIntIterator filter,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, filter, offset, this.mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, epoch, version, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IIntIterator filter,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, filter, offset, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(
				value,
				version,
				deletions,
				offset,
				chunkLimit,
				this.mapping,
				limit,
				result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(
				value,
				filter,
				deletions,
				offset,
				this.mapping,
				limit,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(
				values,
				version,
				offset,
				chunkLimit,
				this.mapping,
				limit,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IChunkLong version,
			final IBitmap deletions,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(
				values,
				version,
				deletions,
				offset,
				chunkLimit,
				this.mapping,
				limit,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(
				values,
				filter,
				deletions,
				offset,
				this.mapping,
				limit,
				result);
	}

	@Override
	protected IChunk<?> spawnChunkFromFactory(IChunkFactory<?> factory) {
		final IChunk<?> underlying = super.spawnChunkFromFactory(factory);
		// New chunks are wrapped in the shared mapping so that writes use top rows like the
		// existing columns.
		return new SparseChunk<>(underlying, this.mapping);
	}

	@Override
	protected SparseChunkSet doSpawnChunkSet(
			final IChunkFactory<?>[] chunkFactories,
			final IChunk<?>[] chunks) {
		return new SparseChunkSet(
				chunkFactories,
				chunks,
				this.physicalChunkSize,
				this.hasAttemptedCompression,
				getFreeRows(),
				this.mapping);
	}

}
