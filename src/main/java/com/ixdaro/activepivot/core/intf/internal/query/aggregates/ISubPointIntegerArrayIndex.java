package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.util.function.IntPredicate;

/**
 * An index over an array of {@code int} values that permits finding array values contained in a
 * given set of values.
 *
 */
public interface ISubPointIntegerArrayIndex {

  /**
   * Applies a {@code consumer} to every value found in the array that matches this index.
   *
   * @param array a non-null {@code int[]}
   * @param consumer the consumer to apply, must not be {@code null}
   */
  void forEachMatchingPoints(final int[] array, final IntPredicate consumer);
}
