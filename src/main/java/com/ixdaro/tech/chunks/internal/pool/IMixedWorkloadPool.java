package com.ixdaro.tech.chunks.internal.pool;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Interface for a mixed workload pool, a single pool containing multiple threads to run transactions
 * and queries.
 *
 */
public interface IMixedWorkloadPool {

	/**
	 * The transaction pool is created with the same parallelism as the query pool of the same
	 * group.
	 */
	ForkJoinPool getTransactionPool();

	ForkJoinPool getQueryPool();

	/**
	 * Stops the underlying thread pools.
	 *
	 * @see com.ixdaro.tech.concurrency.internal.ConcurrencyUtils#stopExecutors(long, TimeUnit, java.util.concurrent.ExecutorService...)
	 */
	boolean stop(final long timeout, final TimeUnit unit);

	/**
	 * The index of this group in the holder's pool array, which is also the NUMA node under a
	 * placed policy.
	 */
	int getPoolId();

}
