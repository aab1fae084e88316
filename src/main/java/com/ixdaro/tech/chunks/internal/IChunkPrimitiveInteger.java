package com.ixdaro.tech.chunks.internal;

/**
 * Interface for a specialized {@link IChunkInteger} to work with primitive {@link Integer}.
 */
public interface IChunkPrimitiveInteger extends IChunkInteger {

	/**
	 * @return The boundary of this chunk.
	 */
	public int getBoundary();

}
