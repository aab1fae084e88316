package com.ixdaro.tech.core.api.ordering;

import java.util.List;

/**
 * A comparator that puts given objects first and others last, in the given orders, and the
 * remaining objects in between.
 *
 * @param <T> the type of the compared objects
 */
public interface ICustomComparator<T> extends IComparator<T> {

  /**
   * Gets the objects placed first.
   *
   * @return the objects placed first, in their order
   */
  List<T> getFirstObjects();

  /**
   * Gets the objects placed last.
   *
   * @return the objects placed last, in their order
   */
  List<T> getLastObjects();
}
