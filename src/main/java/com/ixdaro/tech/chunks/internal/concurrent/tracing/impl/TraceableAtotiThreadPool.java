/*
 * Thread pool that works like its parent pool, except that submitting a fork-join task first logs,
 * at fine level, any task that is neither a cancellable fork-join task nor a cancellable counted
 * completer, so that such tasks show up as untraced; the task itself is still submitted unchanged.
 */
package com.ixdaro.tech.chunks.internal.concurrent.tracing.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableForkJoinTask;

import jakarta.annotation.Nullable;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Logger;

/** Tracable atoti thread pool. */
public class TraceableAtotiThreadPool extends AtotiThreadPool {

  private static final Logger LOGGER = Logger.getLogger(TraceableAtotiThreadPool.class.getSimpleName());

  /**
   * The constructor.
   *
   * @param numberOfThreads numberOfThreads. Use Runtime.getRuntime().availableProcessors() to get
   *     the number of CPUs.
   * @param factory factory
   * @param handler handler
   * @param asyncMode asyncMode
   */
  public TraceableAtotiThreadPool(
    final int numberOfThreads,
    final ForkJoinPool.ForkJoinWorkerThreadFactory factory,
    final @Nullable Thread.UncaughtExceptionHandler handler,
    final boolean asyncMode) {
    super(numberOfThreads, factory, handler, asyncMode);
  }

  @Override
  public <T> ForkJoinTask<T> submit(final ForkJoinTask<T> task) {
    // A task is logged only when it matches neither cancellable type, and logging does not change
    // which task is submitted.
    if (!(task instanceof CancellableForkJoinTask<?>) && !(task instanceof CancellableCountedCompleter<?>)) {
      LOGGER.fine("A task of type " + task.getClass().getName() + " is submitted to the pool and will not be traced.");
    }
    // Every task is delegated, logged or not, so callers always get the parent pool's returned
    // task.
    return super.submit(task);
  }
}
