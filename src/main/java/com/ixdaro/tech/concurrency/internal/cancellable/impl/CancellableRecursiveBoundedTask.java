package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.internal.impl.BoundedTask;

/**
 * An interruptable {@link java.util.concurrent.RecursiveTask} that performs its action on a given range of indexes.
 * @param <T> the type of the result
 * @see BoundedTask
 */
public class CancellableRecursiveBoundedTask<T>
    extends CancellableRecursiveTask<T>
    implements BoundedTask.IBoundedTaskExecutor<T> {

  private static final long serialVersionUID = 60106L;

  /** Range's start index. */
  protected final int from;

  /** Range's end index. */
  protected final int to;

  /** The action to perform. */
  protected final BoundedTask<T> task;

  /**
   * Creates a task to compute {@code task} for the whole range {@code [0, task.getSize())}.
   *
   * @param task The action to compute.
   */
  public CancellableRecursiveBoundedTask(final BoundedTask<T> task) {
    this(0, task.getSize(), task);
  }

  /**
   * Creates a sub-task to compute {@code task} for the range {@code [from, to)}.
   *
   * @param from the start index of the range
   * @param to the end index of the range
   * @param task The task being executed
   */
  protected CancellableRecursiveBoundedTask(final int from, final int to, final BoundedTask<T> task) {
    this.from = from;
    this.to = to;
    this.task = task;
  }

  /**
   * Executes the given {@link BoundedTask}.
   *
   * @param <T>    the type of the result
   * @param action The action to execute
   * @return the result of the task
   */
  public static <T> T execute(final BoundedTask<T> action) {
    return new CancellableRecursiveBoundedTask<>(action).invoke();
  }

  @Override
  protected T compute() {
    try {
      // Subtasks for sub-ranges come from createTask, which reuses the same BoundedTask with
      // narrower bounds.
      return this.task.computeRange(this, this.from, this.to);
    } catch (final Exception ex) {
      this.completeExceptionally(ex);
      // The null result is ignored once the task is completed exceptionally; invoke rethrows the
      // stored exception.
      return null;
    }
  }

  @Override
  public CancellableRecursiveBoundedTask<T> createTask(final BoundedTask<T> task, final int from,
      final int to) {
    return new CancellableRecursiveBoundedTask<>(from, to, task);
  }
}
