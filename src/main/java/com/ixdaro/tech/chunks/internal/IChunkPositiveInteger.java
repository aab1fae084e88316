package com.ixdaro.tech.chunks.internal;

/**
 * {@link IChunkInteger} that contains only positive values.
 * 
 *
 */
public interface IChunkPositiveInteger extends IChunkInteger {

	/**
	 * @return The internal chunk.
	 */
	public IChunkPrimitiveInteger getInternalChunk();

}
