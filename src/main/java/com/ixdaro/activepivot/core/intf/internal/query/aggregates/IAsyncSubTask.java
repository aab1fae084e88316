package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

public interface IAsyncSubTask<ResultT> extends ISubTask<ResultT> {

  /** Retrieve the completion callback of this subtask. */
  CompletionCallback<ResultT> getCompletionCallback();

  /** Submit new asynchronous work to execute. */
  void submitAsyncWork();

  /** Triggers the completion of this subtask, if all its children have completed. */
  default void triggerCompletion() {
    // tryComplete only decrements the pending count; the callback fires once every child has also
    // completed.
    this.getCompletionCallback().tryComplete();
  }

  /**
   * Triggers the exceptional completion of this subtask.
   * Cancels the completion callback with the given throwable, and also explicitly completes it
   * (see {@link CompletionCallback#cancel(Throwable)}).
   */
  default void triggerExceptionalCompletion(Throwable ex) {
    final var callback = this.getCompletionCallback();
    // cancel runs first, so that the exception is recorded before complete(null) forces
    // completion. Without the explicit complete, a callback that still has pending children might
    // never fire.
    callback.cancel(ex);
    callback.complete(null);
  }
}
