/*
 * Sets up the buffer chunk allocator with off-heap storage by pairing a new array chunk allocator
 * with the shared direct buffer allocator.
 */
package com.ixdaro.tech.chunks.internal.buffer.allocator.impl;

import com.ixdaro.tech.chunks.internal.array.allocator.ArrayChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.impl.BufferChunkAllocator;

/**
 * Buffer chunk allocator using direct memory buffers (off-heap).
 *
 */
public class DirectBufferChunkAllocator extends BufferChunkAllocator {

	public DirectBufferChunkAllocator() {
		super(new ArrayChunkAllocator(), DirectBufferAllocator.allocator());
	}

}
