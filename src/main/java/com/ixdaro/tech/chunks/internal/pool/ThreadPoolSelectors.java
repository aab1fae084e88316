package com.ixdaro.tech.chunks.internal.pool;

import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Maps a NUMA node id to the pool that should run chunk work, with -1 meaning no node preference.
 */
public class ThreadPoolSelectors {

	private ThreadPoolSelectors() {}

	/**
	 * <code>IThreadPoolSelector</code> for transactions.
	 * <p>
	 * Used by chunks in order to get the right thread pool to execute maintenance and materialization
	 * tasks.
	 */
	public static final IThreadPoolSelector TRANSACTION_POOL = numaNode -> {
		// A node of -1 would be an invalid array index in getMixedWorkloadPool, so it must be
		// handled before that call.
		if (numaNode.intValue() == -1) {
			// No specific NUMA node requested: use the common pool.
			return AtotiPools.commonPool();
		}
		// The node id is used as the pool index, which only matches the pool count under a placed
		// policy or for node 0.
		return AtotiPools.getMixedWorkloadPool(numaNode).getTransactionPool();
	};

	/**
	 * <code>IThreadPoolSelector</code> for queries.
	 * <p>
	 * Used by chunks in order to get the right thread pool to execute query tasks.
	 */
	public static final IThreadPoolSelector QUERY_POOL = numaNode -> {
		if (numaNode.intValue() == -1) {
			// If WHATEVER_NUMA_NODE (-1) is given as the numa node, we would like the column to be computed
			// on the same pool as the query in order to keep query threads busy.
			final ForkJoinPool currentQueryPool = ForkJoinTask.getPool();
			// getPool returns null when the caller is not a fork/join worker, so the common pool
			// is the fallback.
			return currentQueryPool != null ? currentQueryPool : AtotiPools.commonPool();
		}
		return AtotiPools.getMixedWorkloadPool(numaNode).getQueryPool();
	};
}
