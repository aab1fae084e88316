package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;

/**
 * An interruptable {@link java.util.concurrent.RecursiveAction} that performs its action on a given range of indexes.
 * @see BoundedAction
 */
public class CancellableRecursiveBoundedAction extends CancellableRecursiveAction
    implements BoundedAction.IBoundedActionExecutor {

  private static final long serialVersionUID = 60106L;

  /** Range's start index. */
  protected final int from;

  /** Range's end index. */
  protected final int to;

  /** The action to perform. */
  protected final BoundedAction action;

  /**
   * Creates a task to compute {@code action} for the whole range {@code [0, action.getSize())}.
   *
   * @param task The action to compute.
   */
  public CancellableRecursiveBoundedAction(final BoundedAction task) {
    // Example: an action of size 10 covers indexes 0 to 9; an empty action gives the range [0, 0).
    this(0, task.getSize(), task);
  }

  /**
   * Creates a sub-task to compute {@code action} for the range {@code [from, to)}.
   * @param from the start index of the range
   * @param to the end index of the range
   * @param task The task being executed
   */
  protected CancellableRecursiveBoundedAction(final int from, final int to, final BoundedAction task) {
    this.from = from;
    this.to = to;
    this.action = task;
  }

  /**
   * Executes the given {@link BoundedAction}.
   * @param action The action to execute
   */
  public static void execute(final BoundedAction action) {
    new CancellableRecursiveBoundedAction(action).invoke();
  }

  @Override
  protected void compute() {
    try {
      // This task is passed as executor so the action can split the range through createTask.
      this.action.computeRange(this, this.from, this.to);
    } catch (final Exception ex) {
      // Checked exceptions are turned into an exceptional completion; Errors and
      // CancellationException subclasses of RuntimeException also land here.
      completeExceptionally(ex);
    }
  }

  @Override
  public CancellableRecursiveBoundedAction createTask(final BoundedAction action, final int from, final int to) {
    return new CancellableRecursiveBoundedAction(from, to, action);
  }
}
