package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.StringJoiner;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link ForkJoinPool.ForkJoinWorkerThreadFactory} for threads that are either transaction or query threads.
 *
 */
public class AtotiWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

  /**
   * Counter used to attribute unique IDS to the pools.
   */
  private static final AtomicInteger POOL_COUNT = new AtomicInteger();

  /**
   * The prefix of the names given to the threads of the current pool.
   */
  private final String baseName;

  /**
   * The unique Id of the pool
   */
  private final int poolId = POOL_COUNT.getAndIncrement();

  /**
   * The number of threads created
   */
  private final AtomicLong threadCount;

  /**
   * The NUMA node to pin the threads onto
   */
  private final int nodeId;

  public AtotiWorkerThreadFactory(final String poolName, final String workerName, final int nodeId) {
    // Produces names such as ixdaro-pool-3-query-worker.
    this.baseName = new StringJoiner("-")
        .add(poolName)
        .add("pool")
        .add(String.valueOf(poolId))
        .add(workerName)
        .add("worker")
        .toString();
    this.threadCount = new AtomicLong();
    this.nodeId = nodeId;
  }

  @Override
  public ForkJoinWorkerThread newThread(final ForkJoinPool pool) {
    final String name = new StringJoiner("-")
        .add(baseName)
        .add(String.valueOf(threadCount.getAndIncrement()))
        .toString();
    return new AtotiThread(pool, poolId, name, nodeId);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[poolId=" + poolId + "]";
  }
}
