package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.tech.concurrency.internal.impl.BoundedTask;

import java.util.concurrent.ForkJoinTask;

/**
 * Extension of {@link ContextualCancellableRecursiveTask} that delegates the {@link
 * #compute()} method to a {@link BoundedTask}.
 *
 * @param <V> Type of the result.
 */
public class ContextualCancellableRecursiveBoundedTaskWrapper<V> extends ContextualCancellableRecursiveTask<V>
        implements BoundedTask.IBoundedTaskExecutor<V> {
  private static final long serialVersionUID = 60113L;
  /**
   * Integer offsets setting the work range of the {@link ContextualCancellableRecursiveBoundedTaskWrapper} in the {@link #action}
   * object, i.e. the work range of each sub-{@link ContextualCancellableRecursiveBoundedTaskWrapper} when this list of tasks is
   * split into segments.
   */
  protected final int from;

  protected final int to;

  /**
   * Provider of the task computation logic.
   */
  protected final BoundedTask<V> action;

  /**
   * Builds a {@link ContextualCancellableRecursiveBoundedTaskWrapper}.
   *
   * @param contextToSet The {@link IContext} to keep up to date.
   * @param action       The action to execute by this task.
   */
  public ContextualCancellableRecursiveBoundedTaskWrapper(final IContext contextToSet, final BoundedTask<V> action) {
    // The root task covers the whole range, from 0 up to getSize.
    this(contextToSet, 0, action.getSize(), action);
  }

  protected ContextualCancellableRecursiveBoundedTaskWrapper(
          final IContext contextToSet,
          final int from,
          final int to,
          final BoundedTask<V> action) {
    super(contextToSet);
    this.from = from;
    this.to = to;
    this.action = action;
  }

  @Override
  protected V compute() {
    try {
      return this.action.computeRange(this, this.from, this.to);
    } catch (Exception ex) {
      // After exceptional completion the null return is only a placeholder, because
      // completeExceptionally takes over the outcome.
      completeExceptionally(ex);
      return null;
    }
  }

  @Override
  public ForkJoinTask<V> createTask(
          final BoundedTask<V> action2,
          final int from,
          final int to) {
    // Unlike the action variant, no interruption check is made before the split.
    return new ContextualCancellableRecursiveBoundedTaskWrapper<>(contextToSet, from, to, action2);
  }
}
