package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.concurrency.internal.impl.NamedWorkerThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Creation and shutdown of thread pools.
 */
public final class PoolUtil {

	private PoolUtil() {}

	/**
	 * @param name the name of the pool, which prefixes the names of its threads
	 * @param nbOfThreads the parallelism of the pool
	 * @return a new pool of named threads
	 */
	public static ForkJoinPool namedExecutorService(final String name, final int nbOfThreads) {
		// A parallelism below 1 makes the ForkJoinPool constructor throw IllegalArgumentException.
		// False selects LIFO processing of local queues, and a null handler leaves uncaught worker
		// exceptions to the default behaviour.
		return new ForkJoinPool(nbOfThreads, new NamedWorkerThreadFactory(name), null, false);
	}

	/**
	 * Stops a pool: its running tasks are interrupted and its queued tasks dropped, then the
	 * termination is awaited.
	 *
	 * @param pool the pool
	 * @param timeout the time to wait for the termination
	 * @param unit the unit of the timeout
	 * @return whether the pool terminated within the timeout
	 */
	public static boolean forceShutdownPool(final ExecutorService pool, final long timeout, final TimeUnit unit) {
		// The list of never-started tasks that shutdownNow returns is discarded.
		pool.shutdownNow();
		try {
			return pool.awaitTermination(timeout, unit);
		} catch (final InterruptedException e) {
			// The interrupt status is restored for the caller, and the interrupted wait counts as
			// not terminated.
			Thread.currentThread().interrupt();
			return false;
		}
	}

}
