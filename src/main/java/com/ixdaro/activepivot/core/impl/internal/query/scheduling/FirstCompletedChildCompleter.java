package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IFirstCompletedChildSubTask;
import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.MultiCancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subtask completer that complete the parent as soon as the first child subtask completes.
 *
 * @param <ResultT> the type of the result of the subtask
 */
public class FirstCompletedChildCompleter<ResultT>
    extends SubTaskCompleter<ResultT, IFirstCompletedChildSubTask<ResultT>> {

  /** <b>true</b> if this subtask has been completed by one of its children */
  protected final AtomicBoolean completed = new AtomicBoolean(false);

  /**
   * The {@link MultiCancellableCountedCompleter} through which the parents are notified once the
   * first child has completed.
   */
  protected final MultiCancellableCountedCompleter<?> parentsCompleter;

  /**
   * The wrapper is built with no parent completer; the given completer is only reached through
   * parentsCompleter, once the first child completes.
   */
  public FirstCompletedChildCompleter(
      IFirstCompletedChildSubTask<ResultT> subTask, CancellableCountedCompleter<?> completer) {
    super(subTask, null);
    parentsCompleter =
        new MultiCancellableCountedCompleter<Void>(completer, ThreadPoolSelectors.QUERY_POOL) {
          @Override
          protected void computeSafely() {
            // do nothing, all the computation is made by the enclosing completer
          }
        };
  }

  /**
   * Executes the task asynchronously, only if all children are {@link INoOpSubTask}s.
   *
   * <p>If there are non-noop children, {@link #incrementCountAfterAddingChild} and {@link
   * #decrementCountAfterRemovingChild} were not called by our children and it is unsafe to execute
   * the subtask.
   */
  @Override
  public void asyncExec() {
    // Otherwise nothing runs here; the children's completion triggers this completer.
    if (subTask.hasOnlyNoOpChildren()) {
      super.asyncExec();
    }
  }

  /**
   * Executes the task synchronously, only if all children are {@link INoOpSubTask}s.
   *
   * @return {@code true} if the task was not executed, otherwise the result of its execution
   */
  @Override
  public boolean syncExec() {
    if (subTask.hasOnlyNoOpChildren()) {
      return super.syncExec();
    }
    // Returns true without executing when any child is not a no-op.
    return true;
  }

  /** Does nothing : this completer should not take into account its pendingCount. */
  @Override
  protected void incrementCountAfterAddingChild(CancellableCountedCompleter<?> child) {}

  /** Does nothing : this completer should not take into account its pendingCount. */
  @Override
  protected void decrementCountAfterRemovingChild(CancellableCountedCompleter<?> child) {}

  /**
   * The parent completer should only be added to the {@link FirstCompletedChildCompleter#parentsCompleter}
   * such that its pendingCount is decremented as soon as the first subtask completes.
   */
  @Override
  public void addParent(CancellableCountedCompleter<?> parentCompleter) {
    // Parents then wait on parentsCompleter, which completes on the first child, and not on this
    // completer.
    parentsCompleter.addParent(parentCompleter);
  }

  /**
   * - Sets atomically the completed flag to true. - Doesn't do anything if the completion flag was
   * already true. - Otherwise, sets the first completed child and completes the parent completer.
   */
  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    // Only the first child to complete wins; any later child completion returns right away.
    final boolean success = completed.compareAndSet(false, true);
    if (!success) {
      // there is already a completed child
      return;
    }

    // identify which completer is calling me
    final CancellableCountedCompleter<?> callerCompleter;
    // Children built on MultiCancellableCountedCompleter reach this completer through a per-parent
    // proxy, which must be unwrapped to find the real child.
    if (caller instanceof MultiCancellableCountedCompleter.SingleParentCompleter parentCompleter) {
      callerCompleter = parentCompleter.getMultiCompleter();
    } else {
      // in this case, the caller directly extends the CancellableCountedCompleter class instead of
      // the MultiCancellableCountedCompleter
      callerCompleter = (CancellableCountedCompleter<?>) caller;
    }

    // Fails when the caller is not a SubTaskCompleter, since only those carry a subtask to record.
    if (callerCompleter instanceof SubTaskCompleter<?, ?> subTaskCompleter) {
      // complete the subtask
      subTask.setFirstCompletedChild(subTaskCompleter.subTask);

      // notify the parents
      parentsCompleter.tryComplete();
    } else {
      throw new IllegalStateException(
          "Caller completer is not a SubTaskCompleter: " + callerCompleter);
    }
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    // Releases the parents first so nothing waiting on parentsCompleter hangs after a failure.
    parentsCompleter.complete(null);
    return super.onExceptionalCompletion(ex, caller);
  }
}
