package com.ixdaro.tech.numalib.internal.pool;

import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

/**
 * Selects the {@link ForkJoinPool} to use for a given NUMA node.
 */
@FunctionalInterface
public interface IThreadPoolSelector extends Function<Integer, ForkJoinPool> {

  /** Node value meaning that no specific NUMA node is requested */
  int WHATEVER_NUMA_NODE = -1;

}
