package com.ixdaro.tech.core.internal.util;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Iterator enabling filtered iteration through the given predicate
 *
 * @param <E> Type of the elements in the iterator
 */
public class FilteringIterator<E> extends AFilteringIterator<E> {

  protected final Predicate<E> predicate;

  public FilteringIterator(final Iterator<? extends E> underlying, final Predicate<E> predicate) {
    super(underlying);
    this.predicate = predicate;
    // The first match is computed eagerly, so the predicate must be ready before super returns;
    // the predicate is set before this call for that reason.
    doComputeNext();
  }

  @Override
  protected boolean match(final E elem) {
    return predicate.test(elem);
  }
}
