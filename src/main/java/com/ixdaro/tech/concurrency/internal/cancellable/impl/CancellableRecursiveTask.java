package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

/**
 * The result-bearing counterpart of {@link CancellableRecursiveAction}: a cancellable task whose
 * {@link #compute()} gives the result of the task.
 *
 * @param <T> the type of the result
 */
public abstract class CancellableRecursiveTask<T> extends CancellableForkJoinTask<T> {

  private static final long serialVersionUID = 60106L;

  /** The result of the task, once computed. */
  protected T result;

  protected CancellableRecursiveTask() {
    super();
  }

  protected CancellableRecursiveTask(final IInterruptor interruptor) {
    super(interruptor);
  }

  /**
   * Computes the result of the task.
   *
   * @return the result
   */
  protected abstract T compute();

  @Override
  protected boolean executeTask() {
    // The result is stored so that getRawResult can return it once the task completes.
    this.result = compute();
    // Reached only after compute returns; an exception from compute leaves result unchanged and
    // this line unreached.
    return true;
  }

  @Override
  public T getRawResult() {
    // Null until compute returns or setRawResult stores a value; the field is plain, not volatile.
    return this.result;
  }

  @Override
  protected void setRawResult(final T value) {
    this.result = value;
  }
}
