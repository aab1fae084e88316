package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.IChunkComposite;

/**
 * {@link ICompositeReadableColumn} that allows to write data but cannot grow by itself: the
 * capacity of the column must be set using one of the expansion methods before being able to write
 * in it.
 *
 *
 */
public interface ICompositeColumn extends ICompositeReadableColumn {

	/**
	 * Narrows the returned cursor to the composite column cursor, which is also a writable buffer,
	 * so callers can write through it as well as read.
	 */
	@Override
	ICompositeColumnCursor createCursor();

	/**
	 * Provides the chunk of the corresponding id.
	 *
	 * @param chunkId The defined chunkId.
	 * @return The chunk of the corresponding chunk id.
	 */
	public IChunkComposite getChunk(int chunkId);

	/**
	 * Copies the value of {@link IPositionalReader} to a cell in this column.
	 *
	 * @param row    Row to write
	 * @param source Value to read
	 */
	public void copy(int row, IPositionalReader source);

}
