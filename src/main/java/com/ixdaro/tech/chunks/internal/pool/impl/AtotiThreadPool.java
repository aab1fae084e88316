package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;

import jakarta.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * A {@link ForkJoinPool} which throws an {@link IllegalStateException} if a {@link ForkJoinTask} is
 * either submitted to a {@link AtotiThreadPool} from inside a {@link AtotiThread} or resubmitted
 * within the current {@link ForkJoinPool}.
 *
 */
public class AtotiThreadPool extends ForkJoinPool {

  public AtotiThreadPool(
      final int parallelism,
      final ForkJoinWorkerThreadFactory factory,
      final @Nullable Thread.UncaughtExceptionHandler handler,
      final boolean asyncMode) {
    super(parallelism, factory, handler, asyncMode);
  }

  @Override
  public <T> ForkJoinTask<T> submit(final Callable<T> task) {
    // Every submit overload runs this check, so a worker of this pool cannot submit back into it.
    checkResubmission();
    return super.submit(task);
  }

  @Override
  public <T> ForkJoinTask<T> submit(final ForkJoinTask<T> task) {
    checkResubmission();
    return super.submit(task);
  }

  @Override
  public <T> ForkJoinTask<T> submit(final Runnable task, final T result) {
    checkResubmission();
    return super.submit(task, result);
  }

  @Override
  public ForkJoinTask<?> submit(final Runnable task) {
    checkResubmission();
    return super.submit(task);
  }

  /**
   * Check if the current invocation is trying to submit a nested task within a {@link
   * AtotiThreadPool} fork/join pool. This is denied because it breaks the semantics (behavior) of
   * the fork/join framework.
   *
   * <p>In order to avoid this issue, decide at the fork location if execution is on a fork join
   * thread ({@link ConcurrencyUtils#inPool(ForkJoinPool)}) and then either {@link
   * ForkJoinTask#fork()} on the current thread or submit a task with {@link
   * ConcurrencyUtils#submitInPool(ForkJoinPool, ForkJoinTask)}
   *
   * <p>That is to say instead of using {@link #submit(Runnable)}, prefer simply performing a {@link
   * ForkJoinTask#fork()}} in the pool provided by one of the task methods (or a {@link
   * RecursiveTask} or {@link RecursiveAction} pool field as done sometimes)
   *
   * @throws IllegalStateException if the current thread is a {@link AtotiThread} and the current
   *     pool is a fork/join pool
   */
  void checkResubmission() {
    // Fails with IllegalStateException only when the calling thread belongs to this pool, while
    // submissions from other threads and pools go through.
    if (inForkJoinPool(this)) {
      throw new IllegalStateException(
          "A fork/join task is not allowed to resubmit tasks into its parent fork/join pool. It should instead be forked within that pool.");
    }
  }

  private static boolean inForkJoinPool(final ForkJoinPool pool) {
    return ConcurrencyUtils.inPool(pool);
  }

  /**
   * If the current thread is a {@link AtotiThread} and the current pool is the same as the given
   * {@link AtotiThreadPool}, then fork the task. Otherwise submit the task to the given {@link
   * AtotiThreadPool}. This allows {@link RecursiveTask} and {@link RecursiveAction} to have
   * efficient fork join when in a fork-join method and still be submitted to other tasks from
   * outside.
   *
   * <p>If in the pool the called {@link ForkJoinTask#fork()} push the task to the {@link
   * java.util.concurrent.ForkJoinPool.WorkQueue} whereas if out of the pool the called {@link
   * ForkJoinPool#invoke(ForkJoinTask)} could be in a synchronized block. With reasonable order of
   * concurrency's cost: - {@link ForkJoinTask#fork()} = 1 (not really actually but the cost is
   * linear to the task queue size) - {@link ForkJoinPool#invoke(ForkJoinTask)} = 100
   *
   * @param pool the {@link ForkJoinPool} where the execution is wished
   * @param task the {@link ForkJoinTask} to run in the given pool
   */
  public static <V> ForkJoinTask<V> submitOrFork(
      final ForkJoinPool pool, final ForkJoinTask<V> task) {
    // Delegates the choice between forking in place and submitting from outside.
    return ConcurrencyUtils.submitInPool(pool, task);
  }

  public static void trySubmit(final CountedCompleter<?> task) {
    // A task with a completer is part of a larger computation, so it is run asynchronously. A root
    // task with no completer is invoked synchronously.
    if (null != task.getCompleter()) {
      if (null != ForkJoinTask.getPool()) {
        // Inside any fork/join worker the task is forked onto the current pool, not necessarily
        // the common pool.
        task.fork();
      } else {
        AtotiPools.commonPool().submit(task);
      }
    } else {
      task.invoke();
    }
  }
}
