package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.concurrent.CountedCompleter;

/**
 * Abstract implementation of {@link CancellableCountedCompleterWithChildren} which keeps the
 * current {@link IContextSnapshot} in place while tasks executes.
 *
 * @param <T> the result type of this task
 */
public abstract class ContextualCancellableCountedCompleter<T> extends CancellableCountedCompleterWithChildren<T> {
  private static final long serialVersionUID = 60113L;

  /** The {@link IContext} to apply the {@link IContextSnapshot} into. */
  protected final IContext contextToSet;

  /**
   * The {@link IContextSnapshot} to apply while this task executes into the contextToSet
   * {@link IContext}.
   */
  protected final IContextSnapshot contextSnapshotToSet;

  /**
   * The {@link IContextSnapshot} that was active before this task executed. Used to restore the
   * {@link IContext} back to normal.
   */
  protected IContextSnapshot previousContextSnapshot;

  /**
   * Builds a {@link ContextualCancellableCountedCompleter} inheriting from another one and copies
   * its {@link IContext}.
   *
   * @param completer The parent task completer from which to copy the {@link IContext} and
   *                  {@link IContextSnapshot}.
   */
  protected ContextualCancellableCountedCompleter(final ContextualCancellableCountedCompleter<?> completer) {
    // The child reuses the parent's captured snapshot, not the live user context at fork time.
    this(completer, completer.contextToSet, completer.contextSnapshotToSet);
  }

  /**
   * Builds a {@link ContextualCancellableCountedCompleter} inheriting from another one and set the
   * current {@link IContextSnapshot} of the {@link IContext} to apply.
   *
   * @param completer    The parent task completer for the task.
   * @param contextToSet The {@link IContext} the {@link #contextSnapshotToSet} will be applied to.
   */
  protected ContextualCancellableCountedCompleter(
      final CountedCompleter<?> completer, final IContext contextToSet) {
    // The snapshot is taken at construction, so it reflects the caller thread, not the thread that
    // will run the task.
    this(completer, contextToSet, contextToSet != null ? contextToSet.getAllUser() : null);
  }

  /**
   * Build a {@link ContextualCancellableCountedCompleter} and copies the {@link IContext}.
   *
   * @param interruptor  The task interruptor to use for.
   * @param contextToSet The {@link IContext} the {@link #contextSnapshotToSet} will be applied to.
   */
  protected ContextualCancellableCountedCompleter(
      final IInterruptor interruptor, final IContext contextToSet) {
    super(interruptor);
    this.contextToSet = contextToSet;
    this.contextSnapshotToSet = contextToSet != null ? contextToSet.getAllUser() : null;
  }

  /**
   * Builds a {@link ContextualCancellableCountedCompleter} inheriting from another one with a
   * specific {@link IContextSnapshot} and the current {@link IContext}.
   *
   * @param completer             The parent task completer.
   * @param contextToSet          The {@link IContext} the {@link #contextSnapshotToSet} will be
   *                              applied to.
   * @param contextSnapshotToSet  The {@link IContextSnapshot} to apply while the task executes.
   */
  protected ContextualCancellableCountedCompleter(
      final CountedCompleter<?> completer,
      final IContext contextToSet,
      final IContextSnapshot contextSnapshotToSet) {
    super(completer);
    this.contextToSet = contextToSet;
    this.contextSnapshotToSet = contextSnapshotToSet;
  }

  /**
   * Applies the {@link #contextSnapshotToSet} to the {@link IContext} and keeps the previous
   * snapshot in {@link #previousContextSnapshot} for restoring.
   */
  protected void setContext() {
    final IContext context = this.contextToSet;
    final IContextSnapshot localContextSnapshotToSet = this.contextSnapshotToSet;
    if (context != null) {
      // The previous snapshot is kept only when a context exists. restoreContext relies on the
      // same null check.
      previousContextSnapshot = context.apply(localContextSnapshotToSet);
    }
  }

  /** Restores the {@link IContext} with the previous snapshot. */
  protected void restoreContext() {
    final IContext context = this.contextToSet;
    final var localPreviousContextSnapshot = this.previousContextSnapshot;
    // The field is cleared before restoring, so a second restore cannot reapply a stale snapshot.
    this.previousContextSnapshot = null;
    if (context != null) {
      context.restore(localPreviousContextSnapshot);
    }
  }

  @Override
  protected void execSafely() throws Throwable {
    // The context must be in place before the body runs, so any work the body forks captures it.
    setContext();
    super.execSafely();
  }

  @Override
  protected void afterExec(final Throwable t) {
    // The context is restored after the parent's afterExec, so that hook still sees the task's
    // context.
    super.afterExec(t);
    restoreContext();
  }
}
