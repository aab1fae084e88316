package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;

/**
 * Task which has a result.
 *
 * @param <T> the result type of this task
 */
public abstract class ContextualCancellableRecursiveTask<T> extends ContextualCancellableForkJoinTask<T> {
  private static final long serialVersionUID = 60113L;

  /** The result of the computation. */
  protected T result;

  /**
   * Builds a {@link ContextualCancellableRecursiveTask} which will be using the given {@link IContext}
   * to keep an updated copy of its {@link IContextSnapshot}.
   *
   * @param contextToSet The {@link IContext} to keep up to date.
   */
  protected ContextualCancellableRecursiveTask(final IContext contextToSet) {
    super(contextToSet);
  }

  /**
   * Builds a {@link ContextualCancellableRecursiveTask}.
   *
   * @param contextToSet The {@link IContext} to keep up to date.
   * @param contextSnapshotToSet The {@link IContextSnapshot} to reinject the {@link IContext} with
   *     when the task executes.
   */
  protected ContextualCancellableRecursiveTask(
          final IContext contextToSet, final IContextSnapshot contextSnapshotToSet) {
    super(contextToSet, contextSnapshotToSet);
  }

  /**
   * The main computation performed by this task.
   *
   * @return the computed result
   */
  protected abstract T compute();

  @Override
  protected boolean executeTask() {
    // The result is stored so that getRawResult can return it once the task completes.
    result = compute();
    return true;
  }

  @Override
  public final T getRawResult() {
    return result;
  }

  @Override
  protected final void setRawResult(final T value) {
    // The framework can set the result directly, which overrides what compute stored.
    result = value;
  }
}
