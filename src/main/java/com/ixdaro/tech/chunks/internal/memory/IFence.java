package com.ixdaro.tech.chunks.internal.memory;

/**
 * Interface for classes that are there to know when no-one is using some data anymore.
 *
 */
public interface IFence {

	/**
	 * Registers a {@link Runnable} to be called when we are sure that no-one has any remaining pointer to the data.
	 *
	 * @param r the Runnable that will be called after the returned Fence is garbage collected.
	 */
	void register(Runnable r);

	/**
	 * To call each time there is an object held on-heap (using {@link NativeDiscardableLongArray},
	 * {@link NativeDiscardableLongBuffer} or {@link ICompressibleChunk}) to prevent it from being collected
	 * by the {@link ActiveCollector}.
	 * <p>
	 * Should never be called directly.
	 */
	void acquire();

	/**
	 * To call each time there is an object held on-heap (using {@link NativeDiscardableLongArray},
	 * {@link NativeDiscardableLongBuffer} or {@link ICompressibleChunk}) to mark that an ending section of code
	 * is not holding any such objects anymore.
	 * <p>
	 * Should never be called directly.
	 */
	void release();
}
