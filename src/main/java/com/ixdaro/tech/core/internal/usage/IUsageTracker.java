package com.ixdaro.tech.core.internal.usage;

import java.util.Collection;

/**
 * Counts the uses of registered items: an item is registered, acquired and released any number of
 * times, and deregistered once no use is left.
 *
 * @param <E> the type of the tracked items
 */
public interface IUsageTracker<E> {

  /**
   * Starts tracking an item, with no use.
   *
   * @throws IllegalArgumentException if the item is already tracked
   */
  void register(E item);

  /**
   * Stops tracking an item.
   *
   * @throws IllegalArgumentException if the item is not tracked
   * @throws IllegalStateException if the item is still in use
   */
  void deregister(E item);

  /**
   * Gets the number of uses of an item.
   *
   * @throws IllegalArgumentException if the item is not tracked
   */
  long count(E item);

  /**
   * Adds a use of an item.
   *
   * @throws IllegalArgumentException if the item is not tracked
   */
  void acquire(E item);

  /**
   * Removes a use of an item.
   *
   * @return the number of uses left
   * @throws IllegalArgumentException if the item is not tracked
   */
  long release(E item);

  /** Gets the tracked items. */
  Collection<E> getTrackedItems();

  /** Tells whether an item is tracked. */
  boolean isTracking(Object item);
}
