package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.factory.IChunkCreator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * Creation of new chunks.
 * 
 * @param <T> Generic placeholder of the chunk.
 */
public class ChunkFactory<T> implements IChunkFactory<T> {

	/** Provides chunk allocator in which this chunk set will operate. */
	protected IChunkAllocator allocator;
	
	/** Defines if this chunk is for transient or for immutable data. */
	protected boolean isTransient;
	
	/** Allocation settings. */
	protected IAllocationSettings allocationSettings;
	
	/** The writer to create chunks. */
	protected IChunkCreator<T> chunkCreator;
	
	public ChunkFactory(final IChunkAllocator allocator, final boolean isTransient, final IAllocationSettings allocationSettings, final IChunkCreator<T> chunkCreator) {
		this.allocator = allocator;
		this.isTransient = isTransient;
		this.allocationSettings = allocationSettings;
		this.chunkCreator = chunkCreator;
	}

	/**
	 * Chooses the default allocator for the transient or immutable mode, so chunks from this
	 * factory match the mode they are flagged with.
	 */
	public ChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, final IChunkCreator<T> chunkCreator) {
		this(Chunks.allocator(isTransient), isTransient, allocationSettings, chunkCreator);
	}
	
	@Override
	public IChunkAllocator getChunkAllocator() {
		return this.allocator;
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}
	
	/**
	 * The allocator and settings come from the arguments, not from the fields of this factory; the
	 * fields are only reported through the getters.
	 */
	@Override
	public IChunk<T> createChunk(final IChunkAllocator allocator, final IAllocationSettings allocationSettings, final int size) {
		return this.chunkCreator.createChunk(allocator, allocationSettings, size);
	}

}
