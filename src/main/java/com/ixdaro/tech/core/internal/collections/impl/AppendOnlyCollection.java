package com.ixdaro.tech.core.internal.collections.impl;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A view of a collection through which elements can be added but not removed.
 *
 * @param <E> the type of the elements
 */
public class AppendOnlyCollection<E> extends AbstractCollection<E> {

  /** The collection the elements are added to. */
  protected final Collection<E> underlying;

  /**
   * Constructor.
   *
   * @param underlying the collection the elements are added to
   */
  public AppendOnlyCollection(final Collection<E> underlying) {
    // No copy is made: additions here land in the given collection, and changes made to it
    // directly show through this view.
    this.underlying = underlying;
  }

  @Override
  public boolean add(final E element) {
    return this.underlying.add(element);
  }

  @Override
  public Iterator<E> iterator() {
    // The removals of AbstractCollection go through the iterator, which refuses them.
    return Collections.unmodifiableCollection(this.underlying).iterator();
  }

  @Override
  public int size() {
    return this.underlying.size();
  }

  @Override
  public boolean contains(final Object o) {
    // Delegated so a lookup keeps the underlying collection's own speed; the inherited version
    // would scan every element through the iterator.
    return this.underlying.contains(o);
  }
}
