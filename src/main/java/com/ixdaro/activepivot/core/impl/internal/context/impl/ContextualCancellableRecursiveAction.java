/*
 * Fork-join task that yields no result: subclasses put their work in compute, executeTask calls
 * it, and the raw result is always null.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;

/**
 * Task but no result.
 */
public abstract class ContextualCancellableRecursiveAction extends ContextualCancellableForkJoinTask<Void> {
  private static final long serialVersionUID = 60113L;

  protected ContextualCancellableRecursiveAction(final IContext contextToSet) {
    super(contextToSet);
  }

  protected ContextualCancellableRecursiveAction(final IContext contextToSet, final IContextSnapshot contextSnapshotToSet) {
    super(contextToSet, contextSnapshotToSet);
  }

  /** Does the work. */
  protected abstract void compute();

  @Override
  protected boolean executeTask() {
    compute();
    // True signals completion once compute returns; an exception from compute escapes instead.
    return true;
  }

  @Override
  public Void getRawResult() {
    return null;
  }

  /**
   * The value passed in is ignored, so getRawResult stays null.
   */
  @Override
  protected void setRawResult(final Void mustBeNull) {
    // nothing
  }

}
