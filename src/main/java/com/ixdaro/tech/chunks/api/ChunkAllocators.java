package com.ixdaro.tech.chunks.api;

import com.sun.jna.Platform;

/**
 * Plugin keys of the available chunk allocators.
 */
public final class ChunkAllocators {

	/** Key for the slab allocator plugin. */
	public static final String SLAB_DIRECT_CHUNK_ALLOCATOR = "slab";

	/** Key for the direct allocator plugin. */
	public static final String DIRECT_CHUNK_ALLOCATOR_PLUGIN_KEY = "direct";

	/** Key for the memory-mapped allocator plugin. */
	public static final String MMAP_DIRECT_CHUNK_ALLOCATOR_PLUGIN_KEY = "mmap";

	/** Key for the array allocator plugin. */
	public static final String ARRAY_CHUNK_ALLOCATOR_PLUGIN_KEY = "array";

	/** Utility class. */
	private ChunkAllocators() {
	}

	/** Default plugin key. */
	public static final String DEFAULT = Platform.isMac() ? MMAP_DIRECT_CHUNK_ALLOCATOR_PLUGIN_KEY
			: SLAB_DIRECT_CHUNK_ALLOCATOR;
}
