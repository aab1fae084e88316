package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;

import org.jspecify.annotations.Nullable;

/**
 * Internal utils related to the context of the currently running task.
 * @see CancellableCountedCompleter
 * @see CancellableForkJoinTask
 */
public final class InternalCancellationUtils {

  private InternalCancellationUtils() {}

  /**
   * Store for each thread the task it is currently running.
   */
  private static final ThreadLocal<ICancellableTask> currentTask = new ThreadLocal<>();

  /**
   * @return the linked task
   */
  public static @Nullable ICancellableTask getCurrentTask() {
    return currentTask.get();
  }

  /**
   * Sets the new linked task.
   * @param task the new task to link
   */
  public static void setCurrentTask(final ICancellableTask task) {
    // Passing null unlinks the thread, making the next created task a root.
    currentTask.set(task);
  }
}
