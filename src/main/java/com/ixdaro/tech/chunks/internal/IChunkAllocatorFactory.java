package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Factory to create {@link IChunkAllocator}s.
 *
 * @see IChunkAllocator
 *
 */
public interface IChunkAllocatorFactory extends IPluginValue {

	/**
	 * @return the new allocator.
	 */
	IChunkAllocator create();

}
