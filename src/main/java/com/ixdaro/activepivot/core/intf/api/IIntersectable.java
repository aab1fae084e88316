package com.ixdaro.activepivot.core.intf.api;

/**
 * Base contract specifying that an object is intersectable.
 *
 * @param <T> type of object that can be intersected
 */
public interface IIntersectable<T> extends Cloneable {

  /**
   * Clones the current object.
   *
   * @return the clone of the object
   */
  T clone();

  /**
   * Calculate the intersection between the current object and another one.
   *
   * @param otherIntersectableObject the object with which to intersect the current one
   *
   * @return the intersection of the current object and the given one
   */
  T intersect(final T otherIntersectableObject);

}
