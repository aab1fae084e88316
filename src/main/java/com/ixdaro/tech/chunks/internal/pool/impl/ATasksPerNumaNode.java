package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Utility class used to group tasks depending on the NUMA node where they got scheduled.
 *
 */
public abstract class ATasksPerNumaNode {

  /**
   * Sentinel meaning no NUMA node is requested. It is negative so that thread binding is skipped
   * for it.
   */
  protected static final int WHATEVER_NUMA_NODE = -1;

  /**
   * Merges the calling instance with the specified one and returns the result.
   *
   * @param numaNode the id of the numa node where we merge the tasks locally.
   * @param tasksToMerge other tasks to merge
   * @return the union of tasks from both instances
   */
  public abstract ATasksPerNumaNode merge(final int numaNode, final ATasksPerNumaNode tasksToMerge);

  /**
   * Merges the calling instance with the specified one and returns the result.
   *
   * @param tasksToMerge other tasks to merge
   * @return the union of tasks from both instances
   */
  public ATasksPerNumaNode merge(final ATasksPerNumaNode tasksToMerge) {
    // Merging without a node passes the sentinel, leaving placement to the implementation.
    return merge(WHATEVER_NUMA_NODE, tasksToMerge);
  }

  /**
   * Returns a new instance with the specified additional task on the specified numa node.
   *
   * @param numaNode id of the numa node where the task should be executed
   * @param runnable the task to execute
   * @return the {@link ATasksPerNumaNode} with the added task
   */
  public abstract ATasksPerNumaNode add(final int numaNode, final Runnable runnable);

  /**
   * Returns a new instance with the specified additional task on the specified numa node.
   *
   * @param runnable the task to execute
   * @return the {@link ATasksPerNumaNode} with the added task
   */
  public ATasksPerNumaNode add(final Runnable runnable) {
    // Adding without a node records the task under the sentinel -1 rather than a real node.
    return add(WHATEVER_NUMA_NODE, runnable);
  }

  /**
   * Iterates over all the tasks.
   *
   * @param taskConsumer called for each task. Called only for numa nodes where tasks were added.
   */
  public abstract void forEachTask(final BiConsumer<Integer, Runnable> taskConsumer);

  /**
   * Iterates over all the numa nodes.
   *
   * @param callback called for each numa node with its list of tasks.
   */
  public abstract void forEachNumaNode(BiConsumer<Integer, List<Runnable>> callback);
}
