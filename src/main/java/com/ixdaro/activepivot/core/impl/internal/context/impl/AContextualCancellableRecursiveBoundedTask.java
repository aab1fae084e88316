/*
 * Adapts a context-carrying cancellable fork/join task to index-range work. The subclass supplies
 * execute over a range and merge of two results. An inner BoundedTask built from size and bound
 * forwards both calls back to the subclass. compute hands this task's range to that BoundedTask,
 * with this object as the executor. createTask is the hook that gives it sub-tasks with the same
 * context.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.tech.concurrency.internal.impl.BoundedTask;

import java.util.concurrent.ForkJoinTask;

/**
 * A subclass of {@link ContextualCancellableRecursiveTask} that can be interrupted before
 * the termination of the whole task
 *
 * @param <T> The result type of this {@code ForkJoinTask}.
 */
public abstract class AContextualCancellableRecursiveBoundedTask<T>
    extends ContextualCancellableRecursiveTask<T>
    implements BoundedTask.IBoundedTaskExecutor<T> {

  private static final long serialVersionUID = 60113L;

  protected final BoundedTask<T> action;

  protected final int size;
  protected final int from;
  protected final int to;

  /**
   * Covers the whole range: from is 0 and to equals size, so size 100 gives 0 to 100.
   */
  protected AContextualCancellableRecursiveBoundedTask(IContext contextToSet, int size, int bound) {
    this(contextToSet, 0, size, size, bound);
  }

  protected AContextualCancellableRecursiveBoundedTask(
      IContext contextToSet, int from, int to, int size, int bound) {
    super(contextToSet);
    this.size = size;
    this.from = from;
    this.to = to;
    // The anonymous BoundedTask only forwards execute and merge to the enclosing instance, so
    // subclasses never extend BoundedTask themselves; size and bound are passed to it unchanged.
    this.action =
        new BoundedTask<T>(size, bound) {

          @Override
          protected T execute(int from, int to) throws Exception {
            return AContextualCancellableRecursiveBoundedTask.this.execute(from, to);
          }

          @Override
          protected T merge(T left, T right) {
            return AContextualCancellableRecursiveBoundedTask.this.merge(left, right);
          }
        };
  }

  protected abstract T execute(int from, int to) throws Exception;

  protected abstract T merge(T left, T right);

  @Override
  protected T compute() {
    try {
      // Any exception from the range computation is recorded with completeExceptionally and null
      // is returned, so callers see the failure through the ForkJoinTask itself rather than a
      // throw out of compute.
      return this.action.computeRange(this, this.from, this.to);
    } catch (Exception ex) {
      completeExceptionally(ex);
      return null;
    }
  }

  @Override
  public ForkJoinTask<T> createTask(
      final BoundedTask<T> action, final int fromIndex, final int toIndex) {
    // Sub-tasks get this task's contextToSet, so every forked piece runs with the same context;
    // the given BoundedTask and indexes pass through unchanged.
    return new ContextualCancellableRecursiveBoundedTaskWrapper<>(
        this.contextToSet, fromIndex, toIndex, action);
  }
}
