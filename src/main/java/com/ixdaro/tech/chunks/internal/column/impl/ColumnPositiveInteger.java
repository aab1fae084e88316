/*
 * Column of integer values whose chunks are allocated as positive-integer chunks; any such chunk
 * can later be swapped in place for the internal chunk it wraps.
 */
package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.column.IColumnInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * Chunked column of positive integer values.
 */
public class ColumnPositiveInteger extends AChunkedColumn<Integer,IChunkInteger> implements IColumnInteger {

	/**
	 * Typed as the positive-integer array but returned as a generic integer chunk array; being
	 * empty, nothing is ever stored into it.
	 */
	protected static final IChunkPositiveInteger[] EMPTY_CHUNKS = new IChunkPositiveInteger[0];

	/** Serialization constructor. */
	public ColumnPositiveInteger() {
		// nothing to do here
	}

	public ColumnPositiveInteger(int chunkSize, boolean isTransient) {
		super(chunkSize, isTransient);
	}

	@Override
	protected IChunkInteger allocateChunk() {
		return Chunks.allocator(this.isTransient).allocateChunkPositiveInteger(getChunkSize(), 0);
	}

	@Override
	protected IChunkInteger[] createChunkArray(int numChunks) {
		return new IChunkInteger[numChunks];
	}

	@Override
	protected IChunkInteger[] getEmptyChunkArray() {
		return EMPTY_CHUNKS;
	}


	public void markReadOnly(int chunkId) {
		// The cast requires the slot to still hold a positive-integer chunk; afterwards the slot
		// holds the unwrapped chunk.
		this.chunks[chunkId] = ((IChunkPositiveInteger) this.chunks[chunkId]).getInternalChunk();
	}
}
