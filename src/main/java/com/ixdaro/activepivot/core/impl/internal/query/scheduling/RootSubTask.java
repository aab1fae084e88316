/*
 * Acts as the root of a subtask graph: it owns or borrows the completer that the scheduler uses as
 * the parent of the root's own completer, so the whole graph reports into it. Its own completion
 * does no work, and an exceptional completion simply completes that completer.
 */
package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import lombok.Getter;

/** Root {@link ISubTask} implementation, holding the root completer. */
public class RootSubTask extends ASubTask<Void> implements IRootSubTask {

  /** The root completer. */
  @Getter protected final CancellableCountedCompleter<?> completer;

  public RootSubTask() {
    // The cast selects the interruptor constructor, since a bare null would also match the
    // completer constructor.
    this((IInterruptor) null);
  }

  public RootSubTask(final IInterruptor interruptor) {
    this.completer =
        new CancellableCountedCompleter<Object>(interruptor) {
          @Override
          protected void computeSafely() {
            // dummy impl
          }
        };
  }

  public RootSubTask(final CancellableCountedCompleter<?> parentCompleter) {
    this.completer = parentCompleter;
    // Raises the borrowed completer's pending count by one so it cannot complete before this
    // root's branch reports back to it.
    this.completer.addToPendingCount(1);
  }

  @Override
  public void complete() {
    // Nothing to do
  }

  @Override
  public IRootSubTask getRootParent() {
    // The inherited root parent field is null here, so the root reports itself.
    return this;
  }

  @Override
  public void onExceptionalCompletion(Throwable ex) {
    // Completes regardless of the pending count, so anyone waiting on the completer is released
    // after a failure.
    completer.complete(null);
  }
}
