package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.INoOpSubTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * {@link SubTaskCompleter} for {@link INoOpSubTask}s that complete their execution directly when it
 * is executed.
 *
 * @param <ResultT> the type of the result of the subtask
 */
class NoOpCompleter<ResultT> extends SubTaskCompleter<ResultT, INoOpSubTask<ResultT>> {

  public NoOpCompleter(
    final INoOpSubTask<ResultT> subTask, final CancellableCountedCompleter<?> completer) {
    super(subTask, completer);
  }

  @Override
  protected void computeSafely() {
    // A no-op completer finishes through asyncExec and syncExec, so computeSafely must never run.
    throw new UnsupportedOperationException("This subtask is a no-op and should not be computed.");
  }

  @Override
  public void asyncExec() {
    // Completes the subtask right away in the calling thread, with no fork and no pending-count
    // check. Checked exceptions are wrapped as unchecked.
    try {
      subTask.complete();
    } catch (Throwable e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public boolean syncExec() {
    try {
      subTask.complete();
    } catch (Throwable e) {
      throw new IxdaRoRuntimeException(e);
    }
    return true;
  }

  @Override
  public boolean hasCompletedWork() {
    return true;
  }
}
