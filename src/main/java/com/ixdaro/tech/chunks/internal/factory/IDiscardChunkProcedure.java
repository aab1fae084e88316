package com.ixdaro.tech.chunks.internal.factory;

/**
 *
 * Procedure that provides a marker to detect whenever a chunk with a given size is discarded
 *
 */
public interface IDiscardChunkProcedure {

	/**
	 * Called before effectively discarding the memory of a chunk
	 *
	 * @param chunkSize size of the chunk to discard
	 * @return create the runnable to call when the chunk is discarded
	 */
	Runnable onChunkDiscarded(int chunkSize);

}
