/*
 * Sets up the buffer chunk allocator with on-heap storage by passing only the shared heap buffer
 * allocator.
 */
package com.ixdaro.tech.chunks.internal.buffer.allocator.impl;

import com.ixdaro.tech.chunks.internal.buffer.impl.BufferChunkAllocator;

/**
 * Buffer chunk allocator using heap buffers.
 *
 */
public class HeapBufferChunkAllocator extends BufferChunkAllocator {

	public HeapBufferChunkAllocator() {
		super(HeapBufferAllocator.allocator());
	}

}
