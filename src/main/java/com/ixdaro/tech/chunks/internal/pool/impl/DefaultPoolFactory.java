/*
 * Supplies the pool factory plugin stored under the DEFAULT_POOL key; named pools come from
 * PoolUtil, while the parallelism-plus-factory variant builds an AtotiThreadPool, which rejects
 * submit calls made from inside that same pool.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.concurrent.ForkJoinPool;

/**
 * Pool factory creating default pools.
 *
 */
public class DefaultPoolFactory extends PluginValue implements IPoolFactory {

	public static final String PLUGIN_KEY = IPoolFactory.DEFAULT_POOL_FACTORY_PLUGIN_KEY;

	@Override
	public ForkJoinPool create(final String name, final int nbOfThreads) {
		return PoolUtil.namedExecutorService(name, nbOfThreads);
	}

	@Override
	public ForkJoinPool create(
			final int parallelism,
			final ForkJoinPool.ForkJoinWorkerThreadFactory factory) {
		// A null handler and asyncMode false keep ForkJoinPool defaults: no uncaught-exception
		// handler, and LIFO order for locally forked tasks.
		return new AtotiThreadPool(parallelism, factory, null, false);
	}

	@Override
	public String description() {
		return "The default pool factory";
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}
}
