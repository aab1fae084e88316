package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.column.IInternalCompositeColumnCursor;

import java.util.Set;

/**
 * {@link IChunk} implementation that provides methods for composite column /
 * lookup / join table.
 *
 */
public interface IChunkComposite extends ICanCollectVectors<IArrayReader> {

	/**
	 * Write operations are not supported on composite chunks.
	 */
	@Override
	default void write(final int row, final Object value) {
		// A composite chunk only exposes rows assembled from its underlying chunks, so every write
		// has to go to those chunks.
		throw new IllegalStateException("Write operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	/**
	 * Copies the content of a row, up to the number of cells in the reader, into this chunkSet starting at a row.
	 *
	 * @param row Row to insert into.
	 * @param reader Array reader to use as a source.
	 */
	void copy(int row, IPositionalReader reader);

	/**
	 * Advices the given {@link IInternalCompositeColumnCursor} to point to a {@link IChunkSet} tuple at the given row.
	 *
	 * @param cursor cursor to be advised
	 * @param row row of the tuple
	 */
	void moveCursor(IInternalCompositeColumnCursor cursor, int row);

	/**
	 * @return The number of underlying arrays.
	 */
	int getColumnCount();

	/**
	 * @param row    Row in stored array.
	 * @return all elements in a row of the {@link IChunkSet}.
	 * In the {@link IChunkSet} the elements are supposed to have only one element type: object chunks,
	 * however the column indices reflect global indices in the multi-typed underlying column set.
	 *
	 * @throws ArrayIndexOutOfBoundsException if the row does not exist.
	 */
	Object[] readRow(int row);

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsEqualTo(
		final Object value,
		final long epoch,
		final IChunkLong versioning,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		// Every find variant below throws, so callers must search the underlying chunks instead.
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsEqualTo(
		final Object value,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsEqualTo(
		final Object value,
		final IIntIterator filter,
		final int offset,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInSet(
		final Set<Object> values,
		final IIntIterator filter,
		final int offset,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInSet(
		final Set<Object> values,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInSet(
		final Set<Object> values,
		final long epoch,
		final IChunkLong versioning,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInTransactionEqualTo(
		final Object value,
		final IChunkLong versioning,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInTransactionEqualTo(
		final Object value,
		final IChunkLong versioning,
		final IBitmap deletions,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInTransactionEqualTo(
		final Object value,
		final IIntIterator filter,
		final IBitmap deletions,
		final int offset,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInTransactionInSet(
		final Set<Object> values,
		final IIntIterator filter,
		final IBitmap deletions,
		final int offset,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong versioning,
		final IBitmap deletions,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * Overrides IArray method not supported by {@link IChunkSet} instances.
	 */
	@Override
	default void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong versioning,
		final int rowStart,
		final int rowUpperLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		throw new UnsupportedOperationException("This method is not implemented for the " + getClass().getName());
	}

	/**
	 * @return this method is unsupported by {@link IChunkSet} instances.
	 */
	@Override
	default int readInt(final int row) {
		// Each row of a composite spans several columns, so a single primitive read has no meaning
		// here; readRow returns the whole tuple.
		throw new IllegalStateException(
			"Read operations on a CompositeChunk are not allowed, " +
			"fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	/**
	 * @return this method is unsupported by {@link IChunkSet} instances.
	 */
	@Override
	default double readDouble(final int row) {
		throw new IllegalStateException(
			"Read operations on a CompositeChunk are not allowed, " +
			"fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	/**
	 * @return this method is unsupported by {@link IChunkSet} instances.
	 */
	@Override
	default long readLong(final int row) {
		throw new IllegalStateException(
			"Read operations on a CompositeChunk are not allowed, " +
			"fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	/**
	 * @return this method is unsupported by {@link IChunkSet} instances.
	 */
	@Override
	default boolean readBoolean(final int row) {
		throw new IllegalStateException(
			"Read operations on a CompositeChunk are not allowed, " +
			"fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	default IArrayCursor createArrayCursor() {
		// This overrides the IChunk default, which would wrap the composite in a ChunkCursor that
		// could only fail on reads.
		throw new UnsupportedOperationException(
				"Creating a cursor over a CompositeChunk is not allowed, " +
				"fetch the underlying chunks to do so.");
	}
}
