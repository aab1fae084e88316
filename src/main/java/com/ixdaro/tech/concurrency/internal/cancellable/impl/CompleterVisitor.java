package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.util.Collection;

/**
 * Interface of a visitor used to traverse a tree of {@link CancellableCountedCompleterWithChildren}.
 */
public interface CompleterVisitor {

  /**
   * Visits the children of a new node. Returns the new children of this task to visit.
   *
   * @param parent the parent task to visit
   * @param index  the index of the visited task amongst its parent children
   * @param count  the number of the current visit
   * @return the {@link CancellableCountedCompleterWithChildren children} to visit after those of {@code parent}.
   */
  Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
      CancellableCountedCompleterWithChildren<?> parent,
      int index,
      int count
  );

  /**
   * Visits the children of an already visited node. Returns the new children of this task to visit.
   *
   * @param parent the parent task to visit
   * @param index  the index of the visited task amongst its parent children
   * @param count  the number of the current visit
   * @return the {@link CancellableCountedCompleterWithChildren children} to visit after those of {@code parent}.
   */
  Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
      CancellableCountedCompleterWithChildren<?> parent,
      int index,
      int count
  );
}
