package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.MultiCancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

/**
 * Default {@link CountedCompleter} implementation, that just wraps an {@link ISubTask}.
 *
 * <p>On regular completion, this completer calls the {@link ISubTask#complete()} method of the
 * embedded subtask.
 *
 * @param <ResultT> the type of the result of the subtask
 * @param <SubTaskT> the type of the wrapped subtask
 */
class SubTaskCompleter<ResultT, SubTaskT extends ISubTask<ResultT>> extends MultiCancellableCountedCompleter<ResultT> {

  /** The wrapped subtask. */
  protected final transient SubTaskT subTask;

  /** <b>true</b> if the work of this task is completed */
  protected volatile boolean hasCompletedWork = false;

  /**
   * All completers are tied to the query pool.
   */
  public SubTaskCompleter(final SubTaskT subTask, final CancellableCountedCompleter<?> completer) {
    super(completer, ThreadPoolSelectors.QUERY_POOL);
    this.subTask = subTask;
  }

  @Override
  public void asyncExec() {
    // Executes only once this call brings the pending count to zero; while children are still
    // pending, they trigger completion instead.
    if(decrementPendingCountUnlessZero() == 0) {
      super.asyncExec();
    }
  }

  @Override
  protected void computeSafely() throws Throwable {
    // do nothing, all the computation will be made by the completion of the children completers.
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    // A second regular completion fails instead of completing the subtask twice.
    if (hasCompletedWork) {
      throw new IllegalStateException("This task has already completed its work");
    }
    subTask.complete();
    hasCompletedWork = true;
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    subTask.onExceptionalCompletion(ex);
    // Returning true passes the exception on to the parent completers.
    return true; // propagate exception to parent
  }

  @Override
  protected void onCancelledComputation(final Throwable t) {
    // forward exceptions
    performExceptionalCompletion(t, this);
  }

  @Override
  public boolean hasCompletedWork() {
    return hasCompletedWork;
  }

  /** Forwards the raw result of this task */
  @Override
  public ResultT getRawResult() {
    return this.subTask.getRawResult();
  }

  @Override
  protected void setRawResult(final ResultT resultT) {
    this.subTask.setRawResult(resultT);
  }

  @Override
  protected boolean autoComplete() {
    // The subtask decides whether completing this task wakes threads that are parked waiting on
    // it.
    return this.subTask.shouldWakeParkedThreads();
  }

  @Override
  public String toString() {
    return "Wrapping " + subTask.getClass().getSimpleName();
  }
}
