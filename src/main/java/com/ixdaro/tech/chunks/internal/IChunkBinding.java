package com.ixdaro.tech.chunks.internal;

/**
 * A chunk binding defines binary operations between two chunks.
 */
public interface IChunkBinding {

	/**
	 * Copy operation between a source chunk and a destination chunk.
	 *
	 * @param sourceRow Source row.
	 * @param destinationRow Destination row.
	 * @param rows Number of rows to copy.
	 */
	void copy(final int sourceRow, final int destinationRow, final int rows);

	/**
	 * Transfer operation that moves rows from the source chunk to the destination chunk. Can assume the rows are contiguous.
	 *
	 * @param mapping Transfer map of (fromRow, toRow).
	 * @param rows Number of rows to transfer.
	 */
	void transferContiguously(final int[] mapping, final int rows);

	/**
	 * Transfer operation that moves rows from the source chunk to the destination chunk.
	 *
	 * @param mapping Transfer map of (fromRow, toRow).
	 * @param rows Number of rows to transfer.
	 */
	void transfer(final int[] mapping, final int rows);

}
