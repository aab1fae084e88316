package com.ixdaro.tech.concurrency.internal.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of {@link ForkJoinPool.ForkJoinWorkerThreadFactory} that provides informative
 * {@link ForkJoinWorkerThread}s.
 */
public class NamedWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

	/**
	 * Counts instances per pool name across all factories, so two pools with the same name get
	 * distinct indexes. Access is guarded by synchronizing on the map.
	 */
	static final Map<String, Integer> poolIndexes = new HashMap<>();
	final AtomicInteger workerCount = new AtomicInteger(0);

	protected final String poolName;
	protected final int poolIndex;

	/**
	 * Constructor.
	 *
	 * @param poolName
	 *            the user defined name of the pool
	 */
	public NamedWorkerThreadFactory(final String poolName) {
		this.poolName = poolName;
		synchronized (poolIndexes) {
			// The first factory for a name gets index 0, the next gets 1, and so on.
			Integer index = poolIndexes.get(poolName);
			if (index == null) {
				index = 0;
			}
			poolIndex = index;
			poolIndexes.put(poolName, index + 1);
		}
	}

	@Override
	public ForkJoinWorkerThread newThread(final ForkJoinPool pool) {
		// Returning null when out of memory lets the pool treat the thread as not created, rather
		// than failing with the error.
		try {
			return new Worker(pool);
		} catch (final OutOfMemoryError e) {
			return null;
		}
	}

	/** Basic worker class that informs the thread name. */
	protected class Worker extends ForkJoinWorkerThread {

		/**
		 * Constructor.
		 *
		 * @param pool
		 *            the pool to add the thread to
		 */
		protected Worker(final ForkJoinPool pool) {
			super(pool);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// Produces names such as "name-0-worker-3". Worker numbers are shared by all threads
			// of this factory.
			setName(poolName + "-" + poolIndex + "-worker-" + workerCount.getAndIncrement());
		}
	}
}
