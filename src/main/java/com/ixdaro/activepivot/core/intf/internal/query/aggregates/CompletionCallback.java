package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Root CountedCompleter with callback. Such callback is called when the whole task and its subtasks
 * completed.
 */
public class CompletionCallback<ResultT> extends CancellableCountedCompleterWithChildren<ResultT> {

  /** UID. */
  private static final long serialVersionUID = 60114L;

  /**
   * A reference to the raw result of this completer.
   *
   * @see #setRawResult(Object)
   */
  private final AtomicReference<ResultT> rawResult = new AtomicReference<>();

  /**
   * A reference to the method to call on regular completion. This method must be set exactly once
   * during the lifetime of this completer.
   */
  private final AtomicReference<Consumer<ResultT>> onCompletionReference = new AtomicReference<>();

  /**
   * A reference to the method to call on exceptional completion. This method must be set exactly
   * once during the lifetime of this completer.
   */
  private final AtomicReference<Consumer<Throwable>> onExceptionalCompletionReference =
      new AtomicReference<>();

  /**
   * The interruptor comes from the completer of the root parent, so cancelling the enclosing query
   * also interrupts this callback; when the root has no completer, null is passed on.
   */
  private static IInterruptor retrieveInterruptor(IAsyncSubTask<?> subTask) {
    final CancellableCountedCompleter<?> completer = subTask.getRootParent().getCompleter();
    return completer == null ? null : completer.getInterruptor();
  }

  /** Constructor. */
  public CompletionCallback(IAsyncSubTask<ResultT> subTask) {
    // The interruptor has to be resolved inside the super call, because nothing else may run
    // before the superclass constructor.
    super(retrieveInterruptor(subTask));
  }

  @Override
  protected void setRawResult(ResultT result) {
    // The result is kept in an atomic reference because it can be written by one worker thread and
    // read by the thread that runs completion.
    this.rawResult.set(result);
  }

  /**
   * This completer does no work itself; it only waits for its pending children and then forwards
   * the result.
   */
  @Override
  protected void computeSafely() {
    // Nothing to do.
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) {
    // A completion that fires before setCallback has run fails loudly here, rather than dropping
    // the result without notice.
    final Consumer<ResultT> onCompletion = this.onCompletionReference.get();

    if (onCompletion == null) {
      throw new IllegalStateException("Completion callback not set.");
    }

    // If no result was ever set, the consumer receives null.
    onCompletion.accept(this.rawResult.get());
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    // As on the regular path, a missing error callback is a state error, so the original exception
    // is not silently swallowed.
    final Consumer<Throwable> onExceptionalCompletion =
        this.onExceptionalCompletionReference.get();

    if (onExceptionalCompletion == null) {
      throw new IllegalStateException("Error callback not set.");
    }

    onExceptionalCompletion.accept(ex);

    // Returning false stops the exception from spreading to this completer's own completer, which
    // means the callback is the only place the error is reported.
    return false;
  }

  /**
   * Sets the methods to call on regular and exceptional completions of this completer.
   *
   * @param onCompletion A consumer of the raw result. Called on regular completion.
   * @param onExceptionalCompletion A consumer of the thrown exception. Called on exceptional
   *     completion.
   * @throws IllegalStateException on consecutive calls of this method.
   */
  public void setCallback(
      Consumer<ResultT> onCompletion, Consumer<Throwable> onExceptionalCompletion) {
    // The two references are set one after the other and not atomically as a pair. If the second
    // compareAndSet fails, the first consumer has already replaced null, and a later call fails on
    // the first check.
    if (!this.onCompletionReference.compareAndSet(null, onCompletion)
        || !this.onExceptionalCompletionReference.compareAndSet(null, onExceptionalCompletion)) {
      throw new IllegalStateException("Callbacks already set.");
    }
  }
}
