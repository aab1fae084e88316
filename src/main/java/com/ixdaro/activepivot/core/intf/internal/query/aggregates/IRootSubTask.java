package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

/**
 * Special root {@link ISubTask} wrapping a {@link CancellableCountedCompleter}.
 *
 * @see IAsyncSubTask
 */
public interface IRootSubTask extends ISubTask<Void> {

  CancellableCountedCompleter<?> getCompleter();

  @Override
  public default IRootSubTask getRootParent() {
    // A root is its own root parent, which ends any walk up through the parent tasks.
    return this;
  }
}
