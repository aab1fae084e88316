package com.ixdaro.tech.chunks.internal.pool;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.concurrent.ForkJoinPool;

/**
 * As can be guessed by its name, this plugin defines a pool factory.
 *
 */
public interface IPoolFactory extends IPluginValue {

	/**
	 * Plugin keys under which pool factories are registered and looked up.
	 */
	String DEFAULT_POOL_FACTORY_PLUGIN_KEY = "DEFAULT_POOL";
	String MONITORED_POOL_FACTORY_PLUGIN_KEY = "MONITORED_POOL";

	/**
	 * Creates a pool
	 *
	 * @param name name of the pool
	 * @param nbOfThreads number of threads for the pool
	 * @return the created pool
	 */
	ForkJoinPool create(final String name, final int nbOfThreads);

	/**
	 * Sizes the pool to the processor count reported by the current platform.
	 */
	default ForkJoinPool create(final String name) {
		return create(name, IPlatform.CURRENT_PLATFORM.getProcessorCount());
	}


	/**
	 * Creates a pool
	 *
	 * @param parallelism Used to set parallelism level
	 * @param factory Used to create new worker threads
	 * @return a new pool with the given parallelism and factory
	 */
	ForkJoinPool create(final int parallelism, final ForkJoinPool.ForkJoinWorkerThreadFactory factory);
}
