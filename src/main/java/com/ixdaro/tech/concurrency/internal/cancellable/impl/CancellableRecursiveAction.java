package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

/**
 * An interruptable {@link java.util.concurrent.RecursiveAction}.
 * @see CancellableForkJoinTask
 */
public abstract class CancellableRecursiveAction extends CancellableForkJoinTask<Void> {

  private static final long serialVersionUID = 60106L;

  /**
   * Implementation of the task.
   */
  protected abstract void compute();

  @Override
  protected boolean executeTask() {
    // A normal return marks the action complete; a CancellationException thrown by compute
    // propagates through exec.
    compute();
    return true;
  }

  /**
   * Creates a new {@link CancellableRecursiveAction} with an {@link ExceptionInterruptor} as default interruptor.
   * @see CancellableForkJoinTask#CancellableForkJoinTask()
   */
  protected CancellableRecursiveAction() {
    super();
  }

  /**
   * Creates a new {@link CancellableRecursiveAction} with the given interruptor.
   * @param interruptor the interruptor to use
   * @see CancellableForkJoinTask#CancellableForkJoinTask(IInterruptor)
   */
  protected CancellableRecursiveAction(final IInterruptor interruptor) {
    super(interruptor);
  }

  @Override
  public Void getRawResult() {
    // Void result, always null; setRawResult ignores its argument for the same reason.
    return null;
  }

  @Override
  protected void setRawResult(final Void value) {
    // Must be null
  }
}
