package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

/**
 * Chunk whose rows may hold null, with the null flags stored apart from the values.
 */
public interface IChunkNullable<K> extends IChunk<K>, IArrayNullable {

	/**
	 * Creates a {@link IChunk} from this {@link IChunkNullable} filtering only the rows which are not null.
	 * 
	 * @param filteredTransactionMapping
	 *            The mapping of the transaction rows (transactionRow -> physicalRow).
	 * @param physicalRowsMapping
	 *            The mapping of the rows (oldRow -> newRow).
	 * @param newSize
	 *            The maximum number of rows for the new chunk.
	 * @param factory
	 *            The factory to use to create the new chunk.
	 * @return The {@link IChunk} without NULL values.
	 */
	public IChunk<K> compressAsNotNullable(final IRowMapping filteredTransactionMapping, final int[] physicalRowsMapping,
			final int newSize, final IChunkFactory<K> factory);

	/**
	 * Destroys the chunk storing the null flags and frees the associated resources.
	 * 
	 * @return The runnable to call to free the resources or <code>null</code> if it was already destroyed.
	 */
	public Runnable destroyNullFlags();
}
