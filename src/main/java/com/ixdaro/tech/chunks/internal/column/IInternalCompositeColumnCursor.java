package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;

/**
 * {@link ICompositeColumnCursor} that can be moved onto a chunk of a {@link ChunkSet}.
 *
 *
 */
public interface IInternalCompositeColumnCursor extends ICompositeColumnCursor {

	/**
	 * Repositions this cursor onto the given chunk of the chunk set.
	 */
	public void move(ChunkSet chunkSet, int chunkId);

}
