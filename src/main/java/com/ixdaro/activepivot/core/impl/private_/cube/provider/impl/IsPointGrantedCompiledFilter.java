package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import java.util.function.Predicate;

/**
 * Compiled version of a dictionarized filter for checking whether a point matches the filter.
 *
 * @see IsPointGrantedFilterVisitor
 */
public class IsPointGrantedCompiledFilter implements Predicate<int[]> {

  protected final Predicate<int[]> underlying;

  /**
   * @param underlying The underlying compiled predicate, as built by {@link
   *     IsPointGrantedFilterVisitor}.
   */
  public IsPointGrantedCompiledFilter(final Predicate<int[]> underlying) {
    this.underlying = underlying;
  }

  @Override
  public boolean test(final int[] t) {
    // The point holds one dictionary id per mapping coordinate, indexed as in
    // IsPointGrantedFilterVisitor.
    return underlying.test(t);
  }

  public boolean isAlwaysTrue() {
    // This is an identity check, so only the shared constant is detected. An equivalent predicate
    // built by and, or or not reports false.
    return underlying == IsPointGrantedFilterVisitor.ALWAYS_TRUE;
  }

  public boolean isAlwaysFalse() {
    return underlying == IsPointGrantedFilterVisitor.ALWAYS_FALSE;
  }
}
