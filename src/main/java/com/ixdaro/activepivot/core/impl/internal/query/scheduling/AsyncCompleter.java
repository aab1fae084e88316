package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

/**
 * {@link SubTaskCompleter} for asynchronous subtasks.
 *
 * <p>The {@link #computeSafely()} method calls {@link IAsyncSubTask#submitAsyncWork()}, and the
 * completion callback of the subtask is responsible to complete the subTaskCompleter when the async
 * work is done.
 *
 * <p>It also prevents the completer from being completed when computeSafely returns.
 *
 * @param <ResultT> the type of the result of the subtask
 */
public class AsyncCompleter<ResultT> extends SubTaskCompleter<ResultT, IAsyncSubTask<ResultT>> {

  /**
   * The callback owns completion: a result completes this completer through
   * setResultAndTryComplete, and a failure cancels it and then forces completion with a null
   * result.
   */
  public AsyncCompleter(
    final IAsyncSubTask<ResultT> subTask, final CancellableCountedCompleter<?> completer) {
    super(subTask, completer);
    subTask.getCompletionCallback().setCallback(
      this::setResultAndTryComplete,
      anyException -> {
        // Cancelling first records the failure before complete(null) releases whatever waits on
        // this completer.
        cancel(anyException);
        complete(null);
      });
  }

  /**
   * Only starts the async work; the completion callback finishes this completer later.
   */
  @Override
  protected void computeSafely() {
    subTask.submitAsyncWork();
  }

  @Override
  protected void afterCompute(Throwable t) {
    // do nothing: we do not want to complete the completer, this is done by the async callback
  }

  /**
   * Always forks, so the pending-count check of SubTaskCompleter.asyncExec is skipped for async
   * subtasks.
   */
  @Override
  public void asyncExec() {
    fork();
  }
}
