package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableForkJoinTask;

/**
 * Abstract implementation of {@link CancellableForkJoinTask} which keeps the current
 * {@link IContextSnapshot} in place and thus always has the same value when tasks executes.
 *
 * @param <T> the result type of this task
 */
public abstract class ContextualCancellableForkJoinTask<T> extends CancellableForkJoinTask<T> {
  private static final long serialVersionUID = 60113L;

  /** The {@link IContext} to apply the {@link IContextSnapshot} into. */
  protected final IContext contextToSet;

  /**
   * The {@link IContextSnapshot} to apply while this task executes into the contextToSet
   * {@link IContext}.
   */
  protected final IContextSnapshot contextSnapshotToSet;

  /**
   * The {@link IContextSnapshot} that was active before this task executed. Used to restore the
   * {@link IContext} back to normal.
   */
  protected IContextSnapshot previousContextSnapshot;

  /**
   * Builds a {@link ContextualCancellableForkJoinTask}
   *
   * @param contextToSet The {@link IContext} the {@link #contextSnapshotToSet} will be used to keep
   *     a copy of.
   */
  protected ContextualCancellableForkJoinTask(final IContext contextToSet) {
    this.contextToSet = contextToSet;
    // The snapshot is captured here, on the constructing thread, so the worker runs with the
    // creator's user context.
    contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
  }

  /**
   * Builds a {@link ContextualCancellableForkJoinTask}
   *
   * @param contextToSet The {@link IContext} to keep up to date.
   * @param contextSnapshotToSet The {@link IContextSnapshot} to use when the task executes.
   */
  protected ContextualCancellableForkJoinTask(
      final IContext contextToSet, final IContextSnapshot contextSnapshotToSet) {
    this.contextToSet = contextToSet;
    this.contextSnapshotToSet = contextSnapshotToSet;
  }

  @Override
  protected void pushExecutionContext() {
    // The parent's execution context is pushed first and popped last, which nests the two around
    // the task.
    super.pushExecutionContext();
    if (this.contextToSet != null) {
      previousContextSnapshot = this.contextToSet.apply(this.contextSnapshotToSet);
    }
  }

  @Override
  protected void popExecutionContext() {
    if (this.contextToSet != null) {
      this.contextToSet.restore(previousContextSnapshot);
      // The field is cleared so the task does not keep the previous snapshot alive after it runs.
      previousContextSnapshot = null;
    }
    super.popExecutionContext();
  }
}
