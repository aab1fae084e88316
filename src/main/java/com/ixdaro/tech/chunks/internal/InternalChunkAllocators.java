package com.ixdaro.tech.chunks.internal;

/**
 * Utility class to store the ids of the chunk allocators.
 * 
 *
 */
public final class InternalChunkAllocators {

	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private InternalChunkAllocators() {
		// Nothing here
	}

	/**
	 * The id of the allocator that uses direct NIO ByteBuffer.
	 */
	public static final String DIRECT_BUFFER_CHUNK_ALLOCATOR = "direct_buffer";

	/**
	 * The id of the allocator that uses heap NIO ByteBuffer.
	 */
	public static final String HEAP_BUFFER_CHUNK_ALLOCATOR = "heap_buffer";
	
	
}
