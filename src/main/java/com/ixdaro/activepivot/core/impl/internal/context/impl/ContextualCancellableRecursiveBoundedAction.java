package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;

/**
 * Extension of {@link ContextualCancellableRecursiveAction} that delegates the {@link
 * #compute()} method to a {@link BoundedAction}.
 */
public class ContextualCancellableRecursiveBoundedAction extends ContextualCancellableRecursiveAction
        implements BoundedAction.IBoundedActionExecutor {
  private static final long serialVersionUID = 60113L;
  /**
   * Integer offsets setting the work range of the {@link ContextualCancellableRecursiveBoundedAction}
   * in the {@link #action} object, i.e. the work range of each
   * sub-{@link ContextualCancellableRecursiveBoundedAction} when this list of tasks is split into
   * segments.
   */
  protected final int from;

  protected final int to;

  /**
   * Provider of the computation logic.
   */
  protected final BoundedAction action;

  /**
   * Builds a {@link ContextualCancellableRecursiveBoundedAction}.
   *
   * @param contextToSet The {@link IContext} to keep up to date.
   * @param action       The action to execute by this task.
   */
  public ContextualCancellableRecursiveBoundedAction(final IContext contextToSet, final BoundedAction action) {
    // The root task covers the whole range, from 0 up to getSize.
    this(contextToSet, 0, action.getSize(), action);
  }

  protected ContextualCancellableRecursiveBoundedAction(
          final IContext contextToSet,
          final int from,
          final int to,
          final BoundedAction action) {
    super(contextToSet);
    this.from = from;
    this.to = to;
    this.action = action;
  }

  @Override
  protected void compute() {
    try {
      this.action.computeRange(this, this.from, this.to);
    } catch (Exception ex) {
      completeExceptionally(ex);
    }
  }

  @Override
  public ContextualCancellableRecursiveBoundedAction createTask(
          final BoundedAction action2,
          final int from,
          final int to) {
    // The interruption check runs before every split, so a cancelled query stops creating
    // subtasks.
    interruptor.checkInterruption();
    // Subtasks capture the context's snapshot when they are created, not this task's snapshot.
    return new ContextualCancellableRecursiveBoundedAction(contextToSet, from, to, action2);
  }
}
