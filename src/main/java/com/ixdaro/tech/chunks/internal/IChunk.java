package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.cursor.impl.ChunkCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.frequent.IFrequentValueChunk;
import com.ixdaro.tech.chunks.internal.frequent.impl.FrequentObjectChunk;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Set;

/**
 * Chunks are partial column sets of data.
 *
 * @param <K> Type of elements in the Chunk.
 */
public interface IChunk<K> extends IWritableArray, IInternalMemoryMonitored {

	/**
	 * Constant chunk size value indicating that no size is fixed/enforced.
	 */
	int NO_SIZE_LIMIT = 0;

	/**
	 * @return the unique ID of this chunk.
	 */
	long getChunkId();

	/**
	 * @return The maximum number of elements the chunk can store.
	 */
	int capacity();

	/**
	 * @return the type of chunk for binding.
	 */
	int getBindingType();

	/**
	 * @param row Row id.
	 * @return the element at the row of the chunk.
	 */
	K read(int row);

	/**
	 * Copies the value of the cell at the row of the chunk into a {@link ICellWriter}.
	 *
	 * @param row       Row id.
	 * @param writeCell Cell writer to copy result into.
	 */
	void copyInto(int row, ICellWriter writeCell);

	/**
	 * Writes the value of a cell into a specific chunk position.
	 *
	 * @param row  Row to copy value to.
	 * @param cell Cell with a value to insert.
	 */
	void writeFromCell(int row, IReadableCell cell);

	/**
	 * @param destinationTable  Transfer destination.
	 * @param columnOffset      Column to transfer into.
	 * @param transferMap       Map of (fromRow, toRow).
	 * @param transferMapLength Number of (fromRow, toRow) pairs to transfer.
	 */
	void transfer(IWritableTable destinationTable, int columnOffset, int[] transferMap, int transferMapLength);

	/**
	 * Clears the content of the chunk.
	 */
	void reset();

	/**
	 * @return a cleaner that will destroy the chunk and free all occupied resources.
	 */
	Runnable destroy();

	/**
	 * @return {@code true} is the chunk is a primitive, {@code false} otherwise.
	 */
	boolean isPrimitive();

	/**
	 * @return {@code true} if this {@link IChunk} is a dead chunk which only contains {@code null} values and
	 * therefore is reduced to a {@code null} facade, {@code false} otherwise.
	 */
	boolean isDead();

	/**
	 * Finds rows equal to a specific value, bypassing concurrent transaction information for improved performance.
	 *
	 * @param value         Target value search.
	 * @param epoch         Current epoch of lookup transaction.
	 * @param versioning    Container of chunk version data.
	 * @param rowStart      First row to include.
	 * @param rowUpperLimit Row upper bound (exclusive).
	 * @param mapping       Chunk internal and physical row mapping.
	 * @param limit         Limit of the rows to consider.
	 * @param result        The bitmap of matching rows.
	 * @throws RuntimeException if the value is not of the correct type.
	 */
	void findRowsEqualTo(
			Object value,
			long epoch,
			IChunkLong versioning,
			int rowStart,
			int rowUpperLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows equal to a specific value.
	 *
	 * @param value   Target value search.
	 * @param rowUpperLimit Row upper bound (exclusive).
	 * @param mapping Chunk internal and physical row mapping.
	 * @param limit         Limit of the rows to consider.
	 * @param result  The set of matching rows.
	 * @param rowStart      First row to include.
	 * @throws RuntimeException if the value is not of the correct type.
	 */
	void findRowsEqualTo(
			Object value,
			int rowStart,
			int rowUpperLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows equal to a specific value.
	 *
	 * @param value               Target value search.
	 * @param filter              Iterator over the rows to consider.
	 * @param offset              Offset to apply to the rows.
	 * @param result              The set of matching rows.
	 * @param mapping             Chunk internal and physical row mapping.
	 * @param limit               Limit of the rows to consider.
	 * @throws RuntimeException if the value is not of the correct type.
	 */
	void findRowsEqualTo(
			Object value,
			IIntIterator filter,
			int offset,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows with value in a set bypassing concurrent transaction information for improved performance.
	 *
	 * @param values        Target set of values to match.
	 * @param rowStart      First row to include.
	 * @param rowUpperLimit Row upper bound (exclusive).
	 * @param mapping       Chunk internal and physical row mapping.
	 * @param limit         Limit of the rows to consider.
	 * @param result        The set of matching rows.
	 * @param epoch         Current epoch of lookup transaction.
	 * @param versioning    Container of chunk version data.
	 */
	void findRowsInSet(
			Set<Object> values,
			long epoch,
			IChunkLong versioning,
			int rowStart,
			int rowUpperLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows with value in a set.
	 *
	 * @param values      Target set of values to match.
	 * @param rowUpperLimit Row upper bound (exclusive).
	 * @param mapping     Chunk internal and physical row mapping.
	 * @param limit       Limit of the rows to consider.
	 * @param rowStart    First row to include.
	 * @param result  The set of matching rows.
	 */
	void findRowsInSet(
			Set<Object> values,
			int rowStart,
			int rowUpperLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows with value in a set.
	 *
	 * @param values              Target set of values to match.
	 * @param filter              Iterator over the rows to consider.
	 * @param offset              Offset to apply to the rows.
	 * @param result              The set of matching rows.
	 * @param mapping             Chunk internal and physical row mapping.
	 * @param limit               Limit of the rows to consider.
	 */
	void findRowsInSet(
			Set<Object> values,
			IIntIterator filter,
			int offset,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows equal to a specific value with respect to transaction data.
	 *
	 * @param value         Target value for rows to match.
	 * @param versioning    Container of chunk version data.
	 * @param rowStart      First row to include.
	 * @param rowUpperLimit Row upper bound (exclusive).
	 * @param mapping       Chunk internal and physical row mapping.
	 * @param limit         Limit of the rows to consider.
	 * @param result        The set of matching rows.
	 */
	void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong versioning,
			int rowStart,
			int rowUpperLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows equal to a specific value with respect to transaction data.
	 *
	 * @param value               Target value for rows to match.
	 * @param versioning          Container of chunk version data.
	 * @param deletions           Bitmap of deletions.
	 * @param rowStart            First row to include.
	 * @param rowUpperLimit       Row upper bound (exclusive).
	 * @param mapping             Chunk internal and physical row mapping.
	 * @param limit               Limit of the rows to consider.
	 * @param result              The set of matching rows.
	 */
	void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong versioning,
			IBitmap deletions,
			int rowStart,
			int rowUpperLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Finds rows equal to a specific value with respect to transaction data.
	 *
	 * @param value               Target value for rows to match.
	 * @param filter              Iterator over the rows to consider.
	 * @param deletions           Bitmap of deletions.
	 * @param offset              Offset to apply to the rows.
	 * @param mapping             Chunk internal and physical row mapping.
	 * @param limit               Limit of the rows to consider.
	 * @param result              The set of matching rows.
	 */
	void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result);

	/**
	 * Finds rows with value in a set with respect to transaction data.
	 *
	 * @param values        Target set of values to match.
	 * @param versioning    Container of chunk version data.
	 * @param rowStart      First row to include.
	 * @param rowUpperLimit Row upper bound (exclusive).
	 * @param mapping       Chunk internal and physical row mapping.
	 * @param limit         Limit of the rows to consider.
	 * @param result        The set of matching rows.
	 */
	void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong versioning,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result);

	/**
	 * Finds rows with value in a set with respect to transaction data.
	 *
	 * @param values              Target set of values to match.
	 * @param versioning          Container of chunk version data.
	 * @param deletions           Bitmap of deletions.
	 * @param rowStart            First row to include.
	 * @param rowUpperLimit       Row upper bound (exclusive).
	 * @param mapping             Chunk internal and physical row mapping.
	 * @param limit               Limit of the rows to consider.
	 * @param result              The set of matching rows.
	 */
	void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong versioning,
			final IBitmap deletions,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result);

	/**
	 * Finds rows with value in a set with respect to transaction data.
	 *
	 * @param values              Target set of values to match.
	 * @param filter              Iterator over the rows to consider.
	 * @param deletions           Bitmap of deletions.
	 * @param offset              Offset to apply to the rows.
	 * @param mapping             Chunk internal and physical row mapping.
	 * @param limit               Limit of the rows to consider.
	 * @param result              The set of matching rows.
	 */
	void findRowsInTransactionInSet(
			Set<Object> values,
			IIntIterator filter,
			IBitmap deletions,
			int offset,
			IRowMapping mapping,
			int limit,
			IBitmap result);

	/**
	 * Replaces this chunk with another one. This could be implemented as a swap operation between the two chunks (therefore
	 * making this chunk contain the replacement chunk data after the call) or just destroy this chunk.
	 * From a rule of thumb, this chunk generally represents a smaller chunk than the other one, and the user of this method should
	 * modify its reference to the other chunk instead of using the current chunk.
	 *
	 * The default behaviour destroys this chunk and returns its cleaner.
	 *
	 * @param other the replacement chunk
	 * @return a cleaner which can be run after the replacement of this chunk.
	 */
	default Runnable replaceBy(final IChunk<?> other) {
		// Replacing a chunk by itself must not destroy it, because the caller keeps using the same
		// instance; an empty cleaner is returned instead.
		if (other == this) {
			return ActiveCollector.EMPTY_CLEANER;
		} else {
			// Default replacement destroys this chunk; the caller must switch its reference to
			// other and run the returned cleaner once nothing reads this chunk any more.
			return destroy();
		}
	}

	/**
	 * Computes the localRow of a chunkRow.
	 *
	 * @param row row to translate
	 * @return the local row of a chunk row.
	 */
	default int localRow(final int row, final IRowMapping mapping) {
		// Without a mapping the chunk is dense and row numbers are used unchanged.
		return mapping != null ? mapping.get(row) : row;
	}

	/**
	 * @return the physical size to which this chunk writes its contents.
	 */
	default int getPhysicalSize(final IRowMapping mapping) {
		// A mapped chunk only stores as many physical rows as the mapping holds, which can be
		// fewer than its logical capacity.
		return mapping != null ? mapping.size() : capacity();
	}

	/**
	 * Frees the value at a row position.
	 * Non-primitive chunks write {@code null} at the row; primitive chunks do nothing.
	 *
	 * @param row the row to be freed
	 */
	default void freeRow(final int row) {
		// Only object chunks release the value by writing null; a primitive cell has no reference
		// to drop and keeps its stale value.
		if (!isPrimitive()) {
			write(row, null);
		}
	}

	/**
	 * Compresses the returned {@link IChunk} using a {@link SparseChunk} based on the moved rows.
	 *
	 * @param mapping                        {@link IRowMapping} used to compress the underlying chunk data.
	 * @param transfertMapping               The data appended to the arrays.
	 * @param chunkSize                      The current chunk size.
	 * @param defaultUnderlyingChunkCreator  The default chunk creator.
	 * @return Transferred content.
	 */
	IChunk<K> compress(IRowMapping mapping, int[] transfertMapping, int chunkSize, IChunkFactory<K> defaultUnderlyingChunkCreator);

	/**
	 * Creates a dedicated cursor over the array.
	 *
	 * @return The cursor.
	 */
	@Override
	default IArrayCursor createArrayCursor() {
		return new ChunkCursor(this);
	}

	/**
	 * Compresses a chunk using a {@link SparseChunk} based on the row mapping.
	 *
	 * @param mapping                          {@link IRowMapping} used to compress the underlying chunk data.
	 * @param transfertMapping                 The array mapping.
	 * @param chunkSize                        The current chunk size.
	 * @param defaultLogicalChunkCreatorBuilder The default chunk creator.
	 * @return The sparse chunk.
	 */
	default IChunk<K> sparseChunkCompression(
			final IRowMapping mapping,
			final int[] transfertMapping,
			final int chunkSize,
			final IChunkFactory<K> defaultLogicalChunkCreatorBuilder) {
		// The identity mapping keeps every row in place, so no compression is done and this same
		// chunk is returned, not a copy.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}

		// The dense target chunk is sized with chunkSize, so every destination row in
		// transfertMapping must be below chunkSize.
		final IChunk<K> underlyingChunk = getChunkCreatorForSparse(defaultLogicalChunkCreatorBuilder).createChunk(chunkSize);
		// transfertMapping holds flat (fromRow, toRow) pairs, so the pair count is half its
		// length; for example [3,0,7,1] moves 2 rows.
		Chunks.bind(this, underlyingChunk).transfer(transfertMapping, transfertMapping.length / 2);
		// The sparse wrapper reads through the mapping into the freshly filled chunk; this chunk
		// is left untouched and still belongs to the caller.
		return new SparseChunk<>(underlyingChunk, mapping);
	}

	/**
	 * @param defaultLogicalChunkCreatorBuilder The default logical chunk builder
	 * @return the chunk creator to use to transform itself in a sparse chunk.
	 */
	default IChunkFactory<K> getChunkCreatorForSparse(final IChunkFactory<K> defaultLogicalChunkCreatorBuilder) {
		// By default the caller's factory is used unchanged; implementations may override this to
		// supply their own.
		return defaultLogicalChunkCreatorBuilder;
	}

	/**
	 * Creates a {@link IFrequentValueChunk} using this object as the underlying chunk.
	 *
	 * @param chunkSize          The size of the chunk.
	 * @param frequentValue      The frequent value.
	 * @param underlyingChunk    The underlying chunk.
	 * @param mapping            The row mapping.
	 * @param shouldBeNullable   Whether the resulting chunk should be nullable.
	 * @return the conversion result
	 */
	default IFrequentValueChunk<K> createFrequentValueChunk(
			final int chunkSize,
			final K frequentValue,
			final IChunk<K> underlyingChunk,
			final IRowMapping mapping,
			final boolean shouldBeNullable) {
		// The generic version ignores shouldBeNullable and always builds an object chunk;
		// primitive chunk types override this to choose a nullable or null-frequent variant.
		return new FrequentObjectChunk<>(chunkSize, underlyingChunk, frequentValue, mapping);
	}

	/**
	 * @return The simple name of this chunk type.
	 */
	default String getChunkType() {
		// Uses the runtime class, so subclasses and decorators each report their own name.
		return this.getClass().getSimpleName();
	}

}
