package com.ixdaro.tech.chunks.api;

/**
 * Settings for a chunk allocator.
 */
public interface IAllocationSettings {

	/**
	 * @return The absolute path of the directory to use to swap data on disk.
	 */
	String getSwapDirectory();

	/**
	 * @return The size of a vector block.
	 */
	int getVectorBlockSize();

	/**
	 * @return The type of components stored in a vector or chunk.
	 */
	int getComponentType();

	/** Retrieves a unique allocator ID. */
	int getId();

	/**
	 * Equality for allocation settings is used for pooling chunks per allocator instance. Since the
	 * allocation pool is shared between all executions, we need {@link #equals(Object)} to be comparable between
	 * executions: two settings built the same way must be equal, even in two different executions.
	 */
	@Override
	boolean equals(Object o);

	/**
	 * @see #equals(Object)
	 */
	@Override
	int hashCode();
}
