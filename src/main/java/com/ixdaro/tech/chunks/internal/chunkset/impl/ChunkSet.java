package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.ICanCollectVectors;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IHasDeletableRows;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.IChunkSet;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ChunkCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleBoolean;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleDouble;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleFloat;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleInteger;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleLong;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleObject;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.ColumnIntegerRowMapping;
import com.ixdaro.tech.chunks.internal.impl.HashMapRowMapping;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.TombStoneChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkSetStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;

import gnu.trove.list.TIntList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.logging.Logger;

import lombok.Data;
import lombok.Getter;

/**
 * Simple implementation of {@link IChunkSet} composed of several {@link #chunks}.
 * <p>
 * Defines and implements all methods (of the {@link IChunk} interface) operating on the full
 * {@link IChunkSet}. Field specific methods MUST be delegated to appropriate column with
 * {@link #getColumn(int)}
 */
@SuppressWarnings({"PMD.GodClass", "PMD.UseObjectForClearerAPI"})
public class ChunkSet implements IChunkSet, IHasDeletableRows, Externalizable {

	private static final long serialVersionUID = 60100L;

	/**
	 * {@code True} to disable chunk compression, {@code false} otherwise.
	 */
	protected static final boolean DISABLE_COMPRESSION =
			PropertyRegistry.getBoolean(IxdaRoProperty.DISABLE_CHUNKSET_COMPRESSION_PROPERTY, false);
	/**
	 * Logger of the chunks.
	 */
	private static final Logger LOGGER = TechLoggerConstants.CHUNKS_LOGGER;
	/**
	 * Legacy logger.
	 */
	private static final java.util.logging.Logger OLD_LOGGER = Logger.getLogger(ChunkSet.class.getName());
	/**
	 * Unique identifier of the chunk set.
	 */
	protected final long chunkSetId;
	/**
	 * Physical size of the chunk set.
	 */
	protected int physicalChunkSize;
	/**
	 * The chunks contained in the chunk set.
	 */
	protected IChunk<?>[] chunks;
	/**
	 * Dummy object used to lock the chunks.
	 */
	protected final transient Object chunksChange = new Object();
	/**
	 * {@code True} if the compression of the chunk set was attempted. {@code false} otherwise.
	 */
	protected boolean hasAttemptedCompression = false;
	/**
	 * Number of free rows within the chunk set.
	 */
	@Getter
	protected volatile int freeRows;
	/**
	 * Factories of the chunks of each column.
	 */
	protected IChunkFactory<?>[] chunkFactories;

	/**
	 * Default constructor for externalizable.
	 */
	public ChunkSet() {
		this(null);
	}

	/**
	 * Default constructor.
	 *
	 * @param chunks the chunks to store.
	 */
	protected ChunkSet(final IChunk<?>[] chunks) {
		// Every instance, including one about to be filled by readExternal, draws a new id from
		// the allocator.
		this.chunkSetId = Chunks.allocator().createChunkId();
		this.chunks = chunks;
	}

	/**
	 * Constructor used to create a chunk set from scratch.
	 *
	 * @param chunkFactories list of chunk factories to use for the chunk set
	 * @param chunkSize      chunk size to specify for the chunk set.
	 * @param numberColumns  The number of chunks to instantiate.
	 */
	public ChunkSet(IChunkFactory<?>[] chunkFactories, final int chunkSize, final int numberColumns) {
		this(chunkFactories, createChunks(chunkFactories, chunkSize, numberColumns), chunkSize);
	}

	/**
	 * Constructor used to create a chunk set from an already created array.
	 *
	 * @param chunkFactories list of chunk factories to use for the chunk set
	 * @param chunks         chunks to store in the chunk set.
	 * @param chunkSize      chunk size to specify for the chunk set.
	 */
	public ChunkSet(final IChunkFactory<?>[] chunkFactories, final IChunk<?>[] chunks, final int chunkSize) {
		this(chunkFactories, chunks, chunkSize, false, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param chunkFactories           list of chunk factories to use for the chunk set
	 * @param chunks                   chunks to store in the chunk set.
	 * @param chunkSize                chunk size to specify for the chunk set.
	 * @param hasAttemptedCompression  {@code true} if the compression of the chunk set was attempted,
	 *                                 {@code false} otherwise.
	 */
	public ChunkSet(final IChunkFactory<?>[] chunkFactories,
			final IChunk<?>[] chunks,
			final int chunkSize,
			boolean hasAttemptedCompression) {
		this(chunkFactories, chunks, chunkSize, hasAttemptedCompression, 0);
	}

	/**
	 * Constructor to use only internally, with all arguments already initialized.
	 *
	 * @param chunkFactories           list of chunk factories to use for the chunk set
	 * @param chunks                   chunks to store in the chunk set.
	 * @param chunkSize                chunk size to specify for the chunk set.
	 * @param hasAttemptedCompression  {@code true} if the compression of the chunk set was attempted,
	 *                                 {@code false} otherwise.
	 * @param freeRows                 number of free rows in the chunk set
	 */
	protected ChunkSet(
			final IChunkFactory<?>[] chunkFactories,
			final IChunk<?>[] chunks,
			final int chunkSize,
			final boolean hasAttemptedCompression,
			final int freeRows) {
		this(chunks);
		this.chunkFactories = chunkFactories;
		this.physicalChunkSize = chunkSize;
		this.hasAttemptedCompression = hasAttemptedCompression;
		this.freeRows = freeRows;
	}

	/**
	 * Creates an array with {@code numberColumns} chunks created by the given factories and of size
	 * {@code size}.
	 *
	 * @param chunkFactories factories creating the chunks.
	 * @param size           size of the created chunks.
	 * @param numberColumns  number of columns.
	 * @return the newly created array of chunks.
	 */
	@SuppressWarnings({"rawtypes"})
	protected static IChunk<?>[] createChunks(IChunkFactory<?>[] chunkFactories, int size, int numberColumns) {
		final IChunk<?>[] chunks = ArrayUtil.genericArray(IChunk.class, numberColumns);
		for (int i = 0; i < numberColumns; i++) {
			chunks[i] = chunkFactories[i].createChunk(size);
		}
		return chunks;
	}

	@Override
	public long getChunkSetId() {
		return chunkSetId;
	}

	/**
	 * @return the chunks contained in the chunk set.
	 */
	public IChunk<?>[] getChunks() {
		return this.chunks;
	}

	/**
	 * @return {@code true} if the compression of this chunkSet has already been attempted
	 */
	public boolean hasAttemptedCompression() {
		return this.hasAttemptedCompression;
	}

	/**
	 * Returns the next power of two greater or equal to the given value;
	 *
	 * @param value value.
	 * @return the next power of two greater or equal to the given value.
	 */
	public static int nextPowerOfTwo(int value) {
		// The value must be positive; an empty count is rejected when assertions are enabled.
		assert value > 0 : value;
		return 1 << UnsafeUtil.getOrder(value);
	}

	/**
	 * Fills the row mapping and the array mapping with the mapping after the deletion of unreachable
	 * rows: the valid rows are mapped, in order, to consecutive rows starting from 0.
	 *
	 * <p>The {@code arrayMapping} receives, for each mapped row, the pair (originalRow, mappedRow).
	 *
	 * @param rowMapping        The row mapping to fill
	 * @param arrayMapping      The array to fill with the mapping as described before.
	 * @param freeRowPredicate  Predicate to test unreachable rows
	 */
	protected static void mapRows(
			final IRowMapping.IWritableRowMapping rowMapping,
			final int[] arrayMapping,
			final IntPredicate freeRowPredicate) {
		int mappedRow = 0;
		// Iterates over every original row of the mapping. Valid rows keep their relative order
		// and get consecutive new rows: with rows 0 to 4 and rows 0 and 2 free, the mapping is
		// 1→0, 3→1, 4→2 and arrayMapping is [1,0, 3,1, 4,2].
		for (int originalRow = 0; originalRow < rowMapping.size(); originalRow++) {
			if (!freeRowPredicate.test(originalRow)) {
				rowMapping.map(originalRow, mappedRow);
				// arrayMapping must hold two slots per valid row; more valid rows than that
				// overrun it.
				arrayMapping[2 * mappedRow] = originalRow;
				arrayMapping[2 * mappedRow + 1] = mappedRow;
				mappedRow++;
			}
		}
	}

	/**
	 * Checks whether the chunk set is large enough and its ratio of free rows high enough to justify
	 * the compaction.
	 */
	public boolean shouldCollectGarbage() {
		// Cast to double so the ratio is fractional; 300 free rows of 1024 give about 0.29 rather
		// than 0.
		final double unreachableRatio = (double) this.freeRows / this.physicalChunkSize;
		// Both conditions are required: small chunk sets are never compacted, whatever their
		// ratio.
		return this.physicalChunkSize >= Chunks.getMinimalChunkSize()
				&& unreachableRatio >= Chunks.getChunkGarbageCollectionFactor();
	}

	/**
	 * Creates a row mapping from the number of valid rows found within the chunkSet.
	 *
	 * <p>When there are many valid rows then a column mapping is built otherwise a hash map mapping
	 * is built.
	 *
	 * @param numValidRows number of valid row within the chunkSet.
	 * @param chunkSize    size of each chunk.
	 * @return a row mapping from the number of valid rows found within the chunkSet.
	 */
	protected static IRowMapping.IWritableRowMapping createRowMapping(final int numValidRows, final int chunkSize) {
		// Below 512 valid rows a hash map sized to those rows is used; from 512 on, a column
		// indexed by row over the whole chunk size.
		if (numValidRows < 512) {
			return new HashMapRowMapping(numValidRows, chunkSize);
		} else {
			return new ColumnIntegerRowMapping(chunkSize);
		}
	}

	/**
	 * Creates an int array to fill with the whole mapping from the actual row to the new compacted row
	 * and vice-versa.
	 *
	 * <p>Creates an int array of the right size which depends on the number of valid rows found in
	 * this chunkSet.
	 *
	 * @param numValidRows number of valid rows found within the chunk set.
	 * @return an int array to fill with the whole mapping from the actual row to the new row.
	 */
	protected static int[] createArrayMapping(final int numValidRows) {
		// Two ints per valid row: the original row followed by its mapped row.
		return new int[2 * numValidRows];
	}

	/**
	 * Routine to collect unreachable rows and compress a chunkSet.
	 *
	 * <p>When garbage should be collected, the valid rows are mapped into a sparse chunkSet whose size
	 * is the next power of two of the number of valid rows. The difference between this new size and
	 * the number of valid rows is the new number of free rows.
	 *
	 * <p>Otherwise, only the compression of the chunks is attempted.
	 *
	 * @param chunkSize                the size of the {@link IChunk}s forming the input chunkSet.
	 * @param freeRowPredicate         predicate identifying unreachable rows
	 * @return a compressed chunkSet
	 */
	public ChunkSet collectGarbageAndCompress(
			final int chunkSize,
			final IntPredicate freeRowPredicate) {
		if (shouldCollectGarbage()) {
			// When compaction runs, every row of this set must be free or valid as counted by
			// freeRows. If every row is free this count is 0 and nextPowerOfTwo rejects it.
			final int numValidRows = getNumValidRows();
			// For example 1024 rows with 700 free leave 324 valid rows, so the sparse set has 512
			// rows and 188 of them are free.
			final int newSparseChunkSize = nextPowerOfTwo(numValidRows);
			// The mapping is sized from the old chunk size because it is indexed by original rows.
			final IRowMapping.IWritableRowMapping mapping = createRowMapping(numValidRows, chunkSize);
			final int[] arrayMapping = createArrayMapping(numValidRows);
			mapRows(
					mapping,
					arrayMapping,
					freeRowPredicate
			);
			// The rows between the valid count and the power of two are counted as free in the new
			// set.
			final int numberOfFreeRows = newSparseChunkSize - numValidRows;
			return toSparseChunkSet(mapping, arrayMapping, newSparseChunkSize, numberOfFreeRows);
		} else {
			return compressWithoutSparsing(chunkSize, freeRowPredicate);
		}
	}

	/**
	 * Compresses each chunk individually, without sparsing the chunk set.
	 */
	protected ChunkSet compressWithoutSparsing(final int chunkSize, final IntPredicate freeRowPredicate) {
		if (!DISABLE_COMPRESSION && !this.hasAttemptedCompression) {
			// The flag is set before compressing, so any later call on this instance returns it
			// unchanged, even when no chunk ended up being replaced.
			this.hasAttemptedCompression = true;
			final IChunk<?>[] newChunks = ArrayUtil.genericArray(IChunk.class, this.chunks.length);
			boolean hasChanged = false;
			final int numValidRows = getNumValidRows();
			// Rows keep their positions here, so each pair is (row, row); for free rows {1, 3} in
			// a chunk of 5 the array is [0,0, 2,2, 4,4]. Its length assumes the predicate reports
			// exactly freeRows free rows.
			final int[] identityArrayMapping = createArrayMapping(numValidRows);
			int row = 0;
			for (int i = 0; i < chunkSize; i++) {
				if (!freeRowPredicate.test(i)) {
					identityArrayMapping[2 * row] = i;
					identityArrayMapping[2 * row + 1] = i;
					row++;
				}
			}
			// Holds only if freeRowPredicate and the freeRows counter agree; otherwise the array
			// above is overrun or left partly zero.
			assert row == numValidRows;
			for (int column = 0; column < newChunks.length; column++) {
				IChunkFactory defaultChunkCreator = this.chunkFactories[column];
				newChunks[column] = this.chunks[column]
						.compress(IdentityRowMapping.INSTANCE, identityArrayMapping, this.physicalChunkSize, defaultChunkCreator);
				// Compression returns the same instance when it leaves a chunk unchanged; one
				// differing column is enough to build a new chunk set.
				hasChanged |= newChunks[column] != this.chunks[column];
			}
			// The new chunk set keeps this set's size and free row count; only the chunks differ.
			return hasChanged
					? replaceChunks(newChunks)
					: this;
		}
		return this;
	}

	/**
	 * Creates a chunk set from a list of {@link IChunk}s.
	 *
	 * @param chunks chunks forming the chunk set
	 * @return the complete chunkSet
	 */
	protected ChunkSet replaceChunks(final IChunk<?>[] chunks) {
		return new ChunkSet(this.chunkFactories, chunks, this.physicalChunkSize, true, this.freeRows);
	}

	/**
	 * Destroys the chunk at index {@code chunkIndex} and replaces it with a
	 * {@link TombStoneChunk}.
	 *
	 * @param chunkIndex index of the chunk to destroy
	 */
	protected void destroyChunk(final int chunkIndex) {
		// Serializes chunk replacement so two callers cannot both see a live chunk at this index
		// and both retire it.
		synchronized (this.chunksChange) {
			// A slot already holding the tombstone is left alone, so destroying the same index
			// twice does nothing more.
			if (TombStoneChunk.OBJECT_INSTANCE != this.chunks[chunkIndex]) {
				final Runnable replacer = safeReplaceChunk(chunkIndex, TombStoneChunk.OBJECT_INSTANCE);
				this.chunks[chunkIndex] = TombStoneChunk.OBJECT_INSTANCE;
				ActiveCollector.INSTANCE.register(replacer);
			}
		}
	}

	/**
	 * Collects the vectors of variable size objects present in the off heap file.
	 *
	 * @param chunkSize                the size of the current chunkset
	 * @param freeRowPredicate         predicate identifying unreachable rows
	 * @param offHeapVectorFields   fields with vectors allocated off-heap
	 */
	protected void collectVectors(
			final int chunkSize,
			final IntPredicate freeRowPredicate,
			final TIntList offHeapVectorFields) {
		final IChunk<?>[] currentChunks = getChunks();
		// Each listed field index must hold a chunk that can collect vectors; the cast fails
		// otherwise. Returning true keeps the iteration going over all fields.
		offHeapVectorFields.forEach(fieldIndex -> {
			@SuppressWarnings("unchecked") final ICanCollectVectors<?> vectorChunk = (ICanCollectVectors<?>) currentChunks[fieldIndex];
			vectorChunk.collectVectors(freeRowPredicate, null, chunkSize);
			return true;
		});
	}

	/*
	 * IChunkSet specific methods
	 */

	@Override
	public IChunk<?> getColumn(int columnIndex) {
		return this.chunks[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return this.chunks.length;
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	/*
	 * Find methods.
	 * Forward calls to specific chunks.
	 */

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
		this.chunks[fieldIndex].findRowsEqualTo(value, epoch, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsEqualTo(final int fieldIndex, final Object value, final int offset, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsEqualTo(final int fieldIndex, final Object value, final IIntIterator filter, final int offset, final int limit, final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, filter, offset, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInSet(values, epoch, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInSet(final int fieldIndex, final Set<Object> values, final int offset, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInSet(final int fieldIndex, final Set<Object> values, final IIntIterator filter, final int offset, final int limit, final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, filter, offset, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, offset, chunkLimit, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, deletions, offset, chunkLimit, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, filter, deletions, offset, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, version, offset, chunkLimit, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, version, deletions, offset, chunkLimit, null, limit, result);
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
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, filter, deletions, offset, null, limit, result);
	}

	/**
	 * Destroys all the {@link IChunk}s of a {@link IChunkSet}.
	 *
	 * @param cs chunkSet to destroy.
	 * @return the runnable that will destroy all of them.
	 */
	static Runnable destroyer(final ChunkSet cs) {
		// The array is read once here; the returned runnable destroys the chunks present at this
		// moment.
		final IChunk<?>[] chunks = cs.chunks;
		final int chunkCount = chunks.length;
		final Runnable[] toDestroy = new Runnable[cs.chunks.length];
		for (int c = 0; c < chunkCount; c++) {
			toDestroy[c] = cs.safeDestroyChunk(c);
		}
		// The per-chunk runnables are merged into one, so nothing is destroyed until the caller
		// runs it.
		return ActiveCollector.merge(toDestroy);
	}

	/**
	 * Reads the dictionary-encoded values of a list of fields.
	 *
	 * @param row             row to read.
	 * @param selectedFields  fields to read.
	 * @return the array of the read values. The length of the array will be of the same size as the
	 *         given selectedFields. The {@code n}-th integer in the returned array will be the read
	 *         value of the {@code selectedFields[n]}-th column.
	 */
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		final int[] result = new int[selectedFields.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = readInt(row, selectedFields[i]);
		}
		return result;
	}

	/*
	 * Cursor.
	 */

	public ITableCursor createCursor() {
		return new ChunkSetCursor(this.chunks, IdentityRowMapping.INSTANCE);
	}

	public void transfer(
			final int[] fromColumns,
			final IWritableTable destination,
			final int[] toColumns,
			final int[] rowsMapping,
			final int numRows) {
		// Source and destination columns are paired by position, so both arrays must have the same
		// length.
		assert fromColumns.length == toColumns.length;
		final IChunk<?>[] currentChunks = this.chunks;

		// Above 16 rows into another chunk set, columns are transferred chunk to chunk through a
		// binding; smaller batches, or other table kinds, go through the row-by-row path of each
		// chunk.
		if (numRows > 16 && destination instanceof IChunkSet) {
			final IChunkSet dest = (IChunkSet) destination;
			final int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; c++) {
				final IChunk<?> fromChunk = currentChunks[fromColumns[c]];
				final IChunk<?> toChunk = dest.getColumn(toColumns[c]);
				Chunks.bind(fromChunk, toChunk).transfer(rowsMapping, numRows);
			}
		} else {
			final int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; c++) {
				currentChunks[fromColumns[c]].transfer(destination, toColumns[c], rowsMapping, numRows);
			}
		}
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return this.chunks[column].isNull(row);
	}

	/*
	 * Chunk operations.
	 * They are directly deferred to the appropriate chunk.
	 */

	@Override
	public Object read(final int row, final int column) {
		return this.chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.chunks[column].readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.chunks[column].readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.chunks[column].readFloat(row);
	}

	@Override
	public void write(final int row, final int column, final Object value) {
		this.chunks[column].write(row, value);
	}

	@Override
	public void writeBoolean(final int row, final int column, final boolean value) {
		this.chunks[column].writeBoolean(row, value);
	}

	@Override
	public void writeInt(final int row, final int column, final int value) {
		this.chunks[column].writeInt(row, value);
	}

	@Override
	public void writeLong(final int row, final int column, final long value) {
		this.chunks[column].writeLong(row, value);
	}

	@Override
	public void writeDouble(final int row, final int column, final double value) {
		this.chunks[column].writeDouble(row, value);
	}

	@Override
	public void writeFloat(final int row, final int column, final float value) {
		this.chunks[column].writeFloat(row, value);
	}

	/**
	 * Creates a chunk suited for the type and the allocation settings specified in parameter, storing
	 * dictionarized values as integers when compression is not allowed.
	 *
	 * @param type               type of the chunk.
	 * @param chunkSize          size of the chunk.
	 * @param allocationSettings settings to apply to the chunk.
	 * @param isTransient        {@code True} if the chunk should be stored only in memory, {@code
	 *                           false} otherwise.
	 * @param allowCompression   {@code true} if the chunk may be compressed.
	 * @return the created chunk, allocated by the allocator matching {@code isTransient}
	 */
	@SuppressWarnings({"PMD.SwitchStmtsShouldHaveDefault", "PMD.PreserveStackTrace"})
	public static IChunk<?> createChunk(
			final int type,
			final int chunkSize,
			final IAllocationSettings allocationSettings,
			final boolean isTransient,
			final boolean allowCompression) {
		final IChunkAllocator allocator = Chunks.allocator(isTransient);
		// Dictionarized values without compression are stored as plain ints, which is what
		// readDictionarizedFields reads back.
		if (Types.isDictionarized(type) && !allowCompression) {
			return allocator.allocateChunkInteger(chunkSize, false);
		} else {
			return allocator.allocateChunk(type, chunkSize, allocationSettings);
		}
	}

	/**
	 * Creates a chunk with a single value.
	 *
	 * @param type VectorType of the cell
	 * @param chunkSize Size of the {@link IChunk}
	 * @param value value of the cell
	 * @return A {@link IChunk} containing only value.
	 */
	public static IChunkSingleValue<?> createSingleValueChunk(final int type, final int chunkSize, final Object value) {
		final IChunkSingleValue singleValueChunk;
		// Physical type codes: 0 boolean, 48 int, 64 long, 80 float, 96 double
		switch (Types.getPhysicalType(type)) {
			case 0:
				// The value is cast to the wrapper of the physical type; a value of another class
				// throws ClassCastException here.
				singleValueChunk = new ChunkSingleBoolean(chunkSize, (Boolean) value);
				break;
			case 96:
				singleValueChunk = new ChunkSingleDouble(chunkSize, (Double) value);
				break;
			case 80:
				singleValueChunk = new ChunkSingleFloat(chunkSize, (Float) value);
				break;
			case 48:
				singleValueChunk = new ChunkSingleInteger(chunkSize, (Integer) value);
				break;
			case 64:
				singleValueChunk = new ChunkSingleLong(chunkSize, (Long) value);
				break;
			default:
				// Any other physical type keeps the value as an object, without a cast.
				singleValueChunk = new ChunkSingleObject<>(chunkSize, value);
				break;
		}
		return singleValueChunk;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		final IChunk<?>[] currentChunks = this.chunks;
		final int numChunks = currentChunks.length;
		// The field order here must match readExternal: free rows, chunk size, chunk count, then
		// each chunk.
		out.writeInt(this.freeRows);
		out.writeInt(this.physicalChunkSize);
		out.writeInt(numChunks);
		for (final IChunk<?> chunk : currentChunks) {
			out.writeObject(chunk);
		}
	}

	/**
	 * Serialize the selected chunks.
	 *
	 * @param out                   the object output to serialize chunks into.
	 * @param selectedChunksIndexes the selected chunks' indexes
	 * @throws IOException in case of problem while serializing a chunk.
	 */
	public void writeExternal(final ObjectOutput out, final int[] selectedChunksIndexes) throws IOException {
		final IChunk<?>[] currentChunks = this.chunks;
		out.writeInt(this.freeRows);
		out.writeInt(this.physicalChunkSize);
		final int numSelectedChunks = selectedChunksIndexes.length;
		// The count written is the number of selected chunks, so the stream reads back exactly
		// like a full chunk set holding only those columns.
		out.writeInt(numSelectedChunks);
		for (final int selectedChunksIndex : selectedChunksIndexes) {
			out.writeObject(currentChunks[selectedChunksIndex]);
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal wrote. The chunk set id is not in the stream; a
		// deserialized set gets a fresh one from the no-argument constructor.
		this.freeRows = in.readInt();
		this.physicalChunkSize = in.readInt();
		final int numChunks = in.readInt();
		this.chunks = new IChunk[numChunks];
		// read chunk one by one
		for (int c = 0; c < numChunks; c++) {
			IChunk<?> chunk = (IChunk<?>) in.readObject();
			this.chunks[c] = chunk;
		}
	}

	/**
	 * Converts this non-sparse chunkSet into a sparse one.
	 * <p>
	 * Each {@link IChunk} of this {@link ChunkSet} is compressed (or only sparsed when compression is
	 * disabled) following the given mapping, with the new chunk size.
	 * <p>
	 * The returned {@link ChunkSet} can have less effective row than this {@link ChunkSet}. It reduces
	 * the rows usable by this {@link ChunkSet} following the given mapping.
	 *
	 * <pre>
	 * Example: rowMapping {
	 *         originalRow&rarr;sparseRow
	 * 		1 &rarr; 0
	 * 		5 &rarr; 1
	 * 		6 &rarr; 2
	 * }
	 * </pre>
	 *
	 * @param mapping          mapping of the rows for the sparse chunkSet.
	 * @param arrayMapping  the mapping of the rows as an array of pairs (original row, mapped row).
	 * @param newChunkSize     new chunkSize capacity of the chunkset.
	 * @param numFreeRows      new free row number.
	 * @return the sparse chunkSet.
	 */
	public SparseChunkSet toSparseChunkSet(
			@SuppressWarnings("ParameterNameDiffersFromOverriddenParameter") final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final int numFreeRows) {
		final int numFields = this.chunks.length;
		IChunk<?>[] sparseChunks = new IChunk<?>[numFields];
		for (int field = 0; field < numFields; field++) {
			@SuppressWarnings("rawtypes") IChunkFactory defaultChunkCreator = this.chunkFactories[field];
			// With compression disabled the chunks are only remapped to the new size; otherwise
			// they may also change representation.
			if (DISABLE_COMPRESSION) {
				sparseChunks[field] = this.chunks[field].sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
			} else {
				sparseChunks[field] = this.chunks[field].compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
			}
		}

		// The sparse set keeps the mapping so that original rows can still be resolved into the
		// compacted chunks.
		return new SparseChunkSet(this.chunkFactories, sparseChunks, newChunkSize, true, numFreeRows, mapping);
	}

	/**
	 * @return false
	 */
	public boolean isSparseChunkSet() {
		return false;
	}

	@Override
	public void freeRow(final int row) {
		freeRow(this.chunks, row);
	}

	/**
	 * Free a row from a given set of chunks.
	 *
	 * @param chunks the chunks to free a row from
	 * @param row the row to free
	 */
	protected void freeRow(final IChunk<?>[] chunks, final int row) {
		for (int i = 0; i < chunks.length; i++) {
			chunks[i].freeRow(row);
		}
		// Counted once per row across all columns. Freeing the same row twice counts it twice,
		// which throws off the valid row count used by compaction.
		this.freeRows++;
	}

	protected int getNumValidRows() {
		// Assumes every free row was counted exactly once by freeRow.
		return this.physicalChunkSize - this.freeRows;
	}

	/**
	 * @return the size of the chunks supporting this chunk set.
	 */
	public int getPhysicalChunkSize() {
		return this.physicalChunkSize;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		ChunkSetStatistic.Builder builder = new ChunkSetStatistic.Builder();
		for (int index = 0; index < this.chunks.length; index++) {
			IChunk<?> chunk = this.chunks[index];
			AMemoryStatistic chunkStatistic = chunk.getMemoryStatistic(blockIdsCollector);
			chunkStatistic.getAttributes().put("indexWithinParent", new IntegerStatisticAttribute(index));
			builder.withChild(chunkStatistic.setName("chunkOfChunkSet"));
		}
		return builder
				.withName("ChunkSet")
				.withAttribute("chunkSetId", getChunkSetId())
				.withAttribute("length", getPhysicalChunkSize())
				.withAttribute("freedRows", getFreeRows())
				.withAttribute("class", getClass().getName())
				.withCreatorClasses(getClass())
				.build();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method override is intended for debugging purposes.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [physicalChunkSize=" + this.physicalChunkSize + ", chunks=" + Arrays.toString(this.chunks) + ", freeRows=" + this.freeRows + ", isSparseChunkSet()=" + isSparseChunkSet() + "]";
	}

	/**
	 * @return the list of types of the chunks contained in this instance;
	 */
	public String getChunkTypes() {
		final StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i = 0; i < this.chunks.length; i++) {
			if (i != 0) {
				b.append(", ");
			}
			b.append(this.chunks[i].getChunkType());
		}
		b.append(']');
		return b.toString();
	}

	/**
	 * Spawns this complete chunk set after a change of the shape of the table, meaning added, removed
	 * columns, and transformed columns. The kept IChunks of this chunkset are shared with the new
	 * ChunkSet.
	 *
	 * @param factories                      new chunks creator function.
	 * @param removedColumnsIndexes          indexes of removed columns.
	 * @param newColumnsParameters           parameters of the new columns.
	 * @param transformedColumnsParameters   parameters of the transformed columns.
	 * @param aliveRows                      rows that are readable in this table.
	 * @return the transformed chunk set.
	 */
	public ChunkSet spawnNewCompleteChunkSet(
			final IChunkFactory<?>[] factories,
			final List<Integer> removedColumnsIndexes,
			final List<NewColumnParameters> newColumnsParameters,
			final List<TransformedColumnParameters> transformedColumnsParameters,
			final int[] aliveRows) {
		// Spawn added chunks.
		IChunk<?>[] addedChunks = createAddedChunksForCompleteChunkSet(factories, newColumnsParameters);
		// Spawn new chunkSet.
		return spawnNewChunkSet(factories, addedChunks, removedColumnsIndexes, transformedColumnsParameters, aliveRows);
	}

	/**
	 * Spawns this chunk set after a change of the shape of the table, meaning added, removed columns, and transformed columns.
	 *
	 * @param factories                      new chunks creator function.
	 * @param removedColumnsIndexes          indexes of removed columns.
	 * @param newColumnsParameters           parameters of the new columns.
	 * @param transformedColumnsParameters   details about columns that have undergone a change of type, including what type of change happened.
	 * @param aliveRows                      rows that are readable in this table, also rows we want to be readable in the new table.
	 * @return the transformed chunk set.
	 */
	public ChunkSet spawnNewIncompleteChunkSet(
			final IChunkFactory<?>[] factories,
			final List<Integer> removedColumnsIndexes,
			final List<NewColumnParameters> newColumnsParameters,
			final List<TransformedColumnParameters> transformedColumnsParameters,
			final int[] aliveRows) {
		// Subclasses are assumed always complete, so only the base class may take this path.
		assert this.getClass() == ChunkSet.class
				: "Only ChunkSet are not completely written, but this is " + this.getClass();
		// Spawn added chunks.
		IChunk<?>[] addedChunks = createAddedChunksForIncompleteChunkSet(factories, newColumnsParameters, aliveRows);
		// Spawn new chunkSet.
		return spawnNewChunkSet(factories, addedChunks, removedColumnsIndexes, transformedColumnsParameters, aliveRows);
	}

	/**
	 * Class to hold parameters of a new column.
	 */
	@Data
	public static class NewColumnParameters {

		/**
		 * Type of the new column.
		 */
		private final int type;

		/**
		 * Initialization value of the column.
		 */
		private final Object value;

		/**
		 * If true, the column is spawned from its factory.
		 * If false, it will hold the given value for each row.
		 */
		private final boolean isInitialized;
	}

	/**
	 * Class to hold parameters of a transformed column.
	 */
	@Data
	public static class TransformedColumnParameters {
		/**
		 * Index of the column we'll be transforming, before transformation takes place.
		 */
		private final int previousFormatIndex;

		/**
		 * Index of the column containing the transformed values.
		 */
		private final int newFormatIndex;

		/**
		 * This is a cell function taking the original value as input, and setting the transformed
		 * values in the target column.
		 */
		private final ICellFunction chunkTransformation;
	}

	/**
	 * Spawns added chunk when transforming a complete chunkSet.
	 *
	 * @param factories               the chunk factories, the last ones being those of the new columns.
	 * @param newColumnsParameters    the list of the parameters of the new columns (in the order of creation).
	 * @return the created chunks.
	 */
	private IChunk<?>[] createAddedChunksForCompleteChunkSet(
			final IChunkFactory<?>[] factories,
			final List<NewColumnParameters> newColumnsParameters) {
		final int numAddedChunks = newColumnsParameters.size();
		// The added columns' factories are taken from the tail of the array, so new columns must
		// come last and in the same order as their parameters.
		final IChunkFactory<?>[] addedChunkFactories = retrieveAddedChunkFactories(factories, numAddedChunks);

		final IChunk<?>[] addedChunks = (IChunk<?>[]) ArrayUtil.genericArray(IChunk.class, numAddedChunks);
		for (int i = 0; i < numAddedChunks; i++) {
			NewColumnParameters params = newColumnsParameters.get(i);
			// Initialized columns get a factory-made chunk; the others get a chunk holding one
			// value for every row, which suits a set whose rows are all written.
			if (params.isInitialized) {
				addedChunks[i] = spawnChunkFromFactory(addedChunkFactories[i]);
			} else {
				addedChunks[i] = createSingleValueChunk(params.type, this.physicalChunkSize, params.value);
			}
		}
		return addedChunks;
	}

	/**
	 * Spawns added chunk when transforming an incomplete chunkSet.
	 * An incomplete chunk set hasn't been entirely written yet, so the value of a non initialized
	 * new column is only written in the alive rows.
	 *
	 * @param factories               the chunk factories, the last ones being those of the new columns.
	 * @param newColumnsParameters    the list of the parameters of the new columns (in the order of creation).
	 * @param aliveRows               the rows in which the values are written.
	 * @return the created chunks.
	 */
	private IChunk<?>[] createAddedChunksForIncompleteChunkSet(
			final IChunkFactory<?>[] factories,
			final List<NewColumnParameters> newColumnsParameters,
			final int[] aliveRows) {
		final int numAddedChunks = newColumnsParameters.size();
		final IChunkFactory<?>[] addedChunkFactories = retrieveAddedChunkFactories(factories, numAddedChunks);

		// Unlike the complete case, real chunks are allocated, because rows written later must be
		// able to hold their own values.
		final IChunk<?>[] addedChunks = createChunks(addedChunkFactories, this.physicalChunkSize, numAddedChunks);
		for (int i = 0; i < numAddedChunks; i++) {
			NewColumnParameters params = newColumnsParameters.get(i);
			if (!params.isInitialized) {
				IChunk<?> chunk = addedChunks[i];
				Object value = params.value;
				// Only alive rows receive the initial value; rows not yet written keep the chunk's
				// default.
				for (int aliveRow : aliveRows) {
					chunk.write(aliveRow, value);
				}
			}
		}
		return addedChunks;
	}

	/**
	 * Spawns a chunk from a given factory.
	 */
	protected IChunk<?> spawnChunkFromFactory(final IChunkFactory<?> factory) {
		return factory.createChunk(this.physicalChunkSize);
	}

	/**
	 * Retrieves chunk factories of the new columns.
	 */
	private IChunkFactory<?>[] retrieveAddedChunkFactories(final IChunkFactory<?>[] factories, int addedColumnsCount) {
		// With 6 factories and 2 added columns this returns the factories at indexes 4 and 5.
		return Arrays.copyOfRange(factories, factories.length - addedColumnsCount, factories.length);
	}

	/**
	 * Spawns new chunkSet.
	 *
	 * @param factories                      the chunk factories of the new chunkSet.
	 * @param addedChunks                    the chunks just created.
	 * @param removedColumnsIndexes          the indexes of the columns that will not appear in the new chunkSet.
	 * @param transformedColumnsParameters   parameters of the transformed columns.
	 * @param aliveRows                      rows to transform.
	 * @return the newly created chunkSet.
	 */
	private ChunkSet spawnNewChunkSet(
			final IChunkFactory<?>[] factories,
			final IChunk<?>[] addedChunks,
			final List<Integer> removedColumnsIndexes,
			final List<TransformedColumnParameters> transformedColumnsParameters,
			final int[] aliveRows) {
		// Slots follow the new factories: kept columns first, in their original order, then added
		// columns at the end. Transformed columns then overwrite their slot.
		final IChunk<?>[] newChunkArray = new IChunk<?>[factories.length];

		// Destroy removed columns.
		releaseRemovedChunks(removedColumnsIndexes);

		// Insert added chunks in finished chunk set.
		copyAddedChunksToTargetArray(addedChunks, newChunkArray);

		// Add kept columns to finished chunk set
		copyKeptChunksToTargetArray(removedColumnsIndexes, newChunkArray);

		// Transform columns.
		applyChunkTransformations(factories, transformedColumnsParameters, aliveRows, newChunkArray);
		//Then spawn the final chunkset
		ChunkSet chunkSet = doSpawnChunkSet(factories, newChunkArray);

		// Making sure class didn't change. i.e. This method is not overriden in a subclass without also
		// overriding doSpawnChunkSet().
		assert this.getClass() == chunkSet.getClass() : this.getClass();
		return chunkSet;
	}

	/**
	 * Transforms columns using their cell functions.
	 *
	 * @param factories                      the chunk factories of the new chunkSet.
	 * @param transformedColumnsParameters   parameters of the transformed columns.
	 * @param aliveRows                      only these rows are transformed into the new chunk.
	 * @param newChunkArray                  the target array in which the transformed columns will be inserted.
	 */
	private void applyChunkTransformations(
			final IChunkFactory<?>[] factories,
			final List<TransformedColumnParameters> transformedColumnsParameters,
			final int[] aliveRows,
			final IChunk<?>[] newChunkArray) {
		transformedColumnsParameters.forEach(params -> {
			int newColumnIndex = params.newFormatIndex;
			final IChunkFactory<?> factory = factories[newColumnIndex];
			final IChunk<?> newChunk = spawnChunkFromFactory(factory);
			// The previous values are read from the new slot, so newFormatIndex must point at the
			// kept copy of the column being transformed.
			final IChunk<?> previousChunk = newChunkArray[newColumnIndex];

			final IArrayCursor previousCell = previousChunk.createArrayCursor();
			final ChunkCursor newCell = new ChunkCursor(newChunk);
			final ICellFunction chunkTransformation = params.chunkTransformation;
			// Only alive rows are transformed; other rows of the new chunk keep whatever the
			// factory put there.
			for (int rowIndex: aliveRows) {
				previousCell.moveToPosition(rowIndex);
				newCell.moveToPosition(rowIndex);
				chunkTransformation.transform(previousCell, newCell);
			}
			// The old chunk is retired through previousFormatIndex, an index into this set's
			// array, while the new chunk goes into the new array.
			destroyChunk(params.previousFormatIndex);
			newChunkArray[newColumnIndex] = newChunk;
		});
		// Freshly spawned transformed chunks are never compressed, yet the new set inherits the
		// flag that stops a later compression attempt.
		if (!transformedColumnsParameters.isEmpty() && this.hasAttemptedCompression) {
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Transformed chunks have not been compressed.");
		}
	}

	/**
	 * Copy created chunks into the new array.
	 *
	 * @param addedChunks      the spawned new chunks.
	 * @param targetChunkArray the new array in which spawned new chunks must be transfered.
	 */
	private static void copyAddedChunksToTargetArray(IChunk<?>[] addedChunks, IChunk<?>[] targetChunkArray) {
		// Transfer added chunks at the end of the finished chunk set.
		System.arraycopy(addedChunks, 0, targetChunkArray, targetChunkArray.length - addedChunks.length, addedChunks.length);
	}

	/**
	 * Insert kept columns to finished chunk set.
	 * Copies each slice of chunks between two removed indexes, shifted left by the number of removed
	 * chunks before it.
	 */
	private void copyKeptChunksToTargetArray(List<Integer> removedColumnsIndexes, IChunk<?>[] targetChunkArray) {
		int targetArrayCurrentIndex = 0;
		for (int i = 0; i <= removedColumnsIndexes.size(); i++) {
			// Past the last removed index the chunk count acts as a sentinel, so the final loop
			// pass copies the slice after the last removed column. Removed indexes must be sorted
			// ascending and distinct for the offsets to stay valid.
			int removedColumnIndex = i == removedColumnsIndexes.size()
					? chunks.length
					: removedColumnsIndexes.get(i);
			// The source index is shifted by i, the number of removed columns already skipped.
			// With 5 chunks and removed [1, 3]: pass 0 copies chunk 0 to slot 0, pass 1 copies
			// chunk 2 to slot 1, pass 2 copies chunk 4 to slot 2.
			System.arraycopy(
					this.chunks,
					targetArrayCurrentIndex + i,
					targetChunkArray,
					targetArrayCurrentIndex,
					removedColumnIndex - i - targetArrayCurrentIndex);
			// The next free target slot is the removed index minus the columns removed so far.
			targetArrayCurrentIndex = removedColumnIndex - i;
		}
	}

	/**
	 * Destroy the no more needed chunks.
	 *
	 * @param removedColumnsIndexes the columns that must be destroyed.
	 */
	private void releaseRemovedChunks(final List<Integer> removedColumnsIndexes) {
		removedColumnsIndexes.forEach(this::destroyChunk);
	}

	/**
	 * Spawns a new {@link ChunkSet}.
	 * This is called to instantiate the result of a transformation.
	 *
	 * @param chunkFactories the factories to use for created chunks.
	 * @param chunks         the chunks to store in this chunkSet
	 * @return the created chunkSet
	 */
	protected ChunkSet doSpawnChunkSet(final IChunkFactory<?>[] chunkFactories, final IChunk<?>[] chunks) {
		// The free row count and compression flag carry over, since the row layout is unchanged by
		// a column change.
		return new ChunkSet(chunkFactories, chunks, this.physicalChunkSize, this.hasAttemptedCompression, this.freeRows);
	}

	/**
	 * Asks to destroy a chunk from the chunks array at {@code chunkIndex}.
	 *
	 * @param chunkIndex index of the chunk to destroy.
	 * @return the runnable returned by the destruction of the chunk.
	 */
	protected Runnable safeDestroyChunk(int chunkIndex) {
		return this.chunks[chunkIndex].destroy();
	}

	/**
	 * Asks to replace a chunk from the chunks array at {@code chunkIndex} by a new chunk.
	 *
	 * @param chunkIndex index of the chunk to replace.
	 * @param newChunk   new chunk.
	 * @return the runnable returned by the replacement of the chunk.
	 */
	protected Runnable safeReplaceChunk(int chunkIndex, IChunk<?> newChunk) {
		return this.chunks[chunkIndex].replaceBy(newChunk);
	}
}
