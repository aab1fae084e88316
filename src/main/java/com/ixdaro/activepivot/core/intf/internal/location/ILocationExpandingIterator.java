package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Iterates over the cube points contained in a hull or a scope.
 * <p>This type of point iterator is usually used to implement a {@link com.quartetfs.biz.pivot.postprocessing.impl.ABucketPostProcessor
 * bucket post-processor}.
 *
 * @see IRecursivePointIterator
 */
public interface ILocationExpandingIterator extends Iterator<IPointLocationReader> {

  /**
   * Resets this iterator with the given location, so that a single instance can be reused for
   * any location.
   *
   * @param location the new location to navigate
   */
  void reset(ILocation location);

  /**
   * Resets this iterator with a location, so that a single instance can be reused for any
   * location.
   *
   * @param location   the new location to navigate
   * @param aggregates the measures to retrieve in this location
   */
  void reset(ILocation location, IAggregatesLocationResult aggregates);

  /**
   * Iterates over all the reachable points in this ILocationExpandingIterator, and stops as soon as
   * the consumer returns <code>false</code>.
   *
   * @param consumer the consumer to apply to each location
   * @return whether all the elements of this iterator have been tested
   */
  default boolean forEachInterruptible(Predicate<IPointLocationReader> consumer) {
    // Stops at the first point the consumer rejects, leaving the iterator positioned just after
    // that point; remaining points stay unconsumed until a reset.
    while (hasNext()) {
      if (!consumer.test(next())) {
        return false;
      }
    }
    // True only when every point was offered and accepted, including the case of an iterator with
    // no points at all.
    return true;
  }

  /**
   * Returns the next point in this iterator.
   *
   * @return the next point in this iterator
   */
  @Override
  IPointLocationReader next();

}
