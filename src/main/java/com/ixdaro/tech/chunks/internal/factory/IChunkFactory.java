package com.ixdaro.tech.chunks.internal.factory;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;

/**
 * Responsible to create {@link IChunk} laying on a {@link IChunkAllocator}.
 * Implementations of this interface return chunks that are ready to use.
 */
public interface IChunkFactory<T> extends IChunkCreator<T> {
	/** @return the chunkAllocator used to allocate chunks. */
	IChunkAllocator getChunkAllocator();

	/** @return the allocationSettings. */
	IAllocationSettings getAllocationSettings();
	
	/**
	 * Whether the factory was built for transient chunks rather than off-heap ones.
	 */
	boolean isTransient();

	/**
	 * Creates a {@link IChunk} according to the specified parameters.
	 *
	 * @param size the number of items inside the generated {@link IChunk}
	 *
	 * @return the created chunk
	 */
	default IChunk<T> createChunk(final int size) {
		// Uses the factory's own allocator and settings, so callers only choose the size.
		return createChunk(this.getChunkAllocator(), this.getAllocationSettings(), size);
	}
}
