/*
 * Wraps a subtask that other async subtasks wait on. When it finishes, normally or with an error,
 * it first records the outcome on the subtask and then wakes every async subtask in the subtask's
 * registered list. That list is swapped out for null, so it is consumed exactly once.
 */
package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISignalOnCompletionSubTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * SubTaskCompleter that signals the async subtasks registered on its subtask when it completes,
 * either normally or exceptionally.
 *
 * @param <ResultT> the type of the result of the subtask
 */
public class SignalOnCompletionCompleter<ResultT>
    extends SubTaskCompleter<ResultT, ISignalOnCompletionSubTask<ResultT>> {

  public SignalOnCompletionCompleter(
      ISignalOnCompletionSubTask<ResultT> subTask, CancellableCountedCompleter<?> completer) {
    super(subTask, completer);
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // Runs the subtask's completion first, so waiting async subtasks are only triggered once its
    // result is in place.
    super.onRegularCompletion(caller);
    subTask.setCompletedNormally(true);

    // complete the subTasks
    final List<IAsyncSubTask<?>> toComplete = subTask.getSubTasksToSignalOnCompletion().getAndSet(null);
    // A null list means another completion already consumed it; a second completion therefore
    // fails here instead of signalling twice.
    if(null == toComplete) {
      throw new IllegalStateException("Already completed");
    }
    toComplete.forEach(IAsyncSubTask::triggerCompletion);
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    // Stores the error before signalling, so each triggered subtask can read it.
    subTask.setError(ex);

    // complete the subTasks exceptionally
    final List<IAsyncSubTask<?>> toCompleteExceptionally = subTask.getSubTasksToSignalOnCompletion().getAndSet(null);
    if(null == toCompleteExceptionally) {
      throw new IllegalStateException("Already completed");
    }
    toCompleteExceptionally.forEach(subTask -> subTask.triggerExceptionalCompletion(ex));
    // The parent implementation returns true, so the exception still propagates to the parent
    // completer.
    return super.onExceptionalCompletion(ex, caller);
  }
}
