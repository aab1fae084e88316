package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link ISubTask} that needs to signal other {@link IAsyncSubTask AsyncSubTask} when it is
 * completed either normally or exceptionally.
 *
 * @param <ResultT> The result type of the {@link ISubTask}.
 */
public interface ISignalOnCompletionSubTask<ResultT> extends ISubTask<ResultT> {

  boolean isCompletedNormally();

  void setCompletedNormally(final boolean completedNormally);

  Throwable getError();

  void setError(final Throwable error);

  AtomicReference<List<IAsyncSubTask<?>>> getSubTasksToSignalOnCompletion();

  /**
   * Registers the given task to be signaled on completion. If this task is already completed, the
   * signal is immediately triggered instead of being registered.
   */
  default void addSubTaskToSignalOnCompletion(final IAsyncSubTask<?> toSignal) {
    final AtomicReference<List<IAsyncSubTask<?>>> subTasksRef = getSubTasksToSignalOnCompletion();
    // A null list means the task has already completed; the copy-on-write update keeps each
    // registration atomic when it races with completion.
    if (subTasksRef.updateAndGet(tasks -> {
      if (tasks == null) {
        // Stays null, so the task is never registered after completion and is signalled directly
        // below.
        return null;
      } else {
        final List<IAsyncSubTask<?>> newTasks = new ArrayList<>(tasks);
        newTasks.add(toSignal);
        return newTasks;
      }
    }) == null) {
      // The task is already completed => we can complete
      if (isCompletedNormally()) {
        toSignal.triggerCompletion();
      } else {
        toSignal.triggerExceptionalCompletion(getError());
      }
    }
  }
}
