package com.ixdaro.tech.core.api.ordering;

/**
 * Marker of the comparators that order values by their natural order, or its reverse, whatever
 * their types.
 *
 * @param <T> the type of the compared objects
 */
public interface INaturalOrderComparator<T> extends IComparator<T> {}
