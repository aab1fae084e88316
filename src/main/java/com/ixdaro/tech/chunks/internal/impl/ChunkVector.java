package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.vectors.IVectorChunk;

/**
 * A chunk of vectors, as allocated by {@link AChunkAllocator#allocateChunkVector}.
 *
 * <p>A vector written in the chunk is copied by the vector allocator of the chunk, so the chunk owns
 * its vectors, in the memory of its allocator, whatever the vector given.
 */
public class ChunkVector extends ChunkObject<IVector> implements IVectorChunk {

	private static final long serialVersionUID = 60100L;

	/** The allocator of the vectors of this chunk. */
	protected final transient IVectorAllocator vectorAllocator;

	/**
	 * @param chunkSize the capacity of the chunk
	 * @param vectorAllocator the allocator of the vectors of the chunk
	 */
	public ChunkVector(final int chunkSize, final IVectorAllocator vectorAllocator) {
		super(chunkSize);
		this.vectorAllocator = vectorAllocator;
	}

	@Override
	public void write(final int position, final Object value) {
		// A value that is not an IVector throws ClassCastException. Any other value takes the
		// copying path of writeVector.
		writeVector(position, (IVector) value);
	}

	@Override
	public void writeVector(final int position, final IVector vector) {
		// Null is stored as it is. Any other vector is first copied by the allocator of this
		// chunk.
		super.write(position, vector == null ? null : this.vectorAllocator.copy(vector));
	}

	@Override
	public boolean isTransient() {
		return false;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		// The settings come from the vector allocator, not from the chunk itself.
		return this.vectorAllocator.getAllocationSettings();
	}

}
