package com.ixdaro.tech.chunks.internal.memory;

/**
 * Interface for classes that collect fences as they are collected.
 *
 */
public interface IActiveCollector {

	/**
	 * To call each time there is an object held on-heap (using {@link IDiscardableNativeLongArray} or {@link IClosable}) to prevent it from being collected by
	 * the ActiveCollector.
	 * <p>
	 * Should never be called directly.
	 *
	 * @return a fence
	 */
	Object acquireFence();

	/**
	 * To call each time there is an object held on-heap (using {@link IDiscardableNativeLongArray} or {@link IClosable}) to mark that an ending section of
	 * code is not holding any such objects anymore.
	 * <p>
	 * Should never be called directly.
	 *
	 * @param fence a fence
	 */
	void releaseFence(Object fence);

	/**
	 * @param r a cleaner to register
	 */
	void register(Runnable r);

	/**
	 * To call to make the active collector start its job. This must be called before any {@link #register(Runnable)} calls.
	 * <p>
	 * {@link #stop()} should be called exactly once between each calls to this method.
	 */
	void start();

	/**
	 * To call to make the active collector stop its job.
	 * <p>
	 * Should be called exactly once between each calls to {@link #start()}.
	 */
	void stop();
}
