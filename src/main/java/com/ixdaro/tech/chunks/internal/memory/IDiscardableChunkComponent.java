package com.ixdaro.tech.chunks.internal.memory;

import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Interface for data structures (probably {@link IChunk}) composed of various
 * {@link NativeDiscardableLongArray} and {@link NativeDiscardableLongBuffer}.
 *
 */
public interface IDiscardableChunkComponent extends IInternalMemoryMonitored, ICompressible {

	/**
	 * Discards the column.
	 * <p>
	 * The column cannot be used anymore after this
	 *
	 * @param id id of the column
	 * @return a runnable that will do the removal from the list of discardable
	 *         elements
	 */
	Runnable discardChunk(int id);

	/**
	 * Checks whether the columns was discarded.
	 *
	 * @param id id of the column
	 * @return <code>true</code> if it was discarded, <code>false</code> otherwise. If <code>true</code>, it cannot be updated.
	 */
	boolean isChunkDiscarded(int id);
}
