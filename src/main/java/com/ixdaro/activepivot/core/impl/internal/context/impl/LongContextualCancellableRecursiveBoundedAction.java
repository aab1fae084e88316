package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.tech.concurrency.internal.impl.LongBoundedAction;

/**
 * A {@link ContextualCancellableRecursiveAction} that is executed over a range of values.
 * <p>
 * This Context is propagated to the next execution Thread.
 *
 * @see LongBoundedAction
 */
public class LongContextualCancellableRecursiveBoundedAction
    extends ContextualCancellableRecursiveAction
    implements LongBoundedAction.ILongBoundedActionExecutor {

  /**
   * Default serial version UID.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Bottom of the range this task is processed on. In line with
   * {@link LongBoundedAction#computeRange(LongBoundedAction.ILongBoundedActionExecutor, long, long)}
   * signature, this bound is inclusive and should be of index type.
   */
  protected final long from;
  /**
   * Upper bound of the range this task is processed on. In line with
   * {@link LongBoundedAction#computeRange(LongBoundedAction.ILongBoundedActionExecutor, long, long)}
   * signature, this bound is exclusive.
   */
  protected final long to;
  /**
   * Action holding our "jobs". Takes charge the execution of this task and to create new ones if
   * this tasks is split.
   */
  protected final LongBoundedAction action;

  /**
   * The constructor of the root task.
   *
   * @param contextToSet the context to set
   * @param action       the root action
   */
  public LongContextualCancellableRecursiveBoundedAction(
      final IContext contextToSet,
      LongBoundedAction action) {
    // The root task covers the whole action, from index 0 inclusive to getSize() exclusive.
    this(contextToSet, 0, action.getSize(), action);
  }

  /**
   * Constructor.
   *
   * @param contextToSet the context to set
   * @param from         the lower bound of the range to process by this execution
   * @param to           the upper bound of the range to process by this execution
   * @param action       the action to take
   */
  protected LongContextualCancellableRecursiveBoundedAction(
      final IContext contextToSet,
      final long from,
      final long to,
      final LongBoundedAction action) {
    super(contextToSet);
    this.from = from;
    this.to = to;
    this.action = action;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void compute() {
    try {
      this.action.computeRange(this, this.from, this.to);
    } catch (Exception ex) {
      // An exception thrown by computeRange is turned into exceptional completion of this task, so
      // it reaches whoever joins the task instead of being lost in the worker thread.
      completeExceptionally(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LongContextualCancellableRecursiveBoundedAction createTask(
      final LongBoundedAction action,
      final long from,
      final long to) {
    // Checking for interruption before each split stops a cancelled computation from spawning
    // further subtasks.
    this.interruptor.checkInterruption();
    // Every subtask carries the same context, so it is set again in whichever thread runs the
    // subtask.
    return new LongContextualCancellableRecursiveBoundedAction(
        this.contextToSet,
        from,
        to,
        action);
  }
}
