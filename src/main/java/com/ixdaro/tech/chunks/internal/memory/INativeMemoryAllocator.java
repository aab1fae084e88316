package com.ixdaro.tech.chunks.internal.memory;

import com.ixdaro.tech.core.internal.util.UnsafeUtil;

/**
 * Interface for classes that allow allocation and free for off-heap memory
 *
 */
public interface INativeMemoryAllocator {

	/** Size of one memory page */
	long PAGE_SIZE = UnsafeUtil.pageSize();

	/**
	 * Allocates off-heap memory.
	 *
	 * @param bytes Number of bytes to allocate
	 * @param node Id of the numa node to allocate to. Ignored if {@link #getNode()} returns <code>-1</code>
	 * @return the position of the allocated memory
	 */
	long allocateMemory(long bytes, int node);

	/**
	 * Frees off-heap memory.
	 *
	 * @param address Position of the block
	 * @param bytes Size of the data block of which a part has to be freed
	 * @param node Id of the numa node to allocate to. Ignored if {@link #getNode()} returns <code>-1</code>
	 */
	void freeMemory(long address, long bytes, int node);

	/**
	 * @return the id of the associated numa node or -1 if it is the general allocator
	 */
	int getNode();
}
