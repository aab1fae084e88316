package com.ixdaro.tech.core.internal.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple {@link Iterator} allowing to set criteria to filter the underlying {@link Iterator}.
 *
 * @param <E> type of the objects to iterate on.
 */
public abstract class AFilteringIterator<E> implements Iterator<E> {

  /** Iterator to be iterated on. */
  protected final Iterator<? extends E> underlying;
  /** Whether it is necessary to look for the next element. */
  protected boolean computeNext;
  /** Next element to be iterated on, relevant only if {@link #computeNext} is <code>false</code>. */
  protected E next;

  /**
   * Constructor.
   *
   * @param iterator Iterator to be iterated on
   */
  protected AFilteringIterator(Iterator<? extends E> iterator) {
    this.computeNext = true;
    this.underlying = iterator;
  }

  @Override
  public boolean hasNext() {
    if (this.computeNext) {
      return this.doComputeNext();
    }
    return true;
  }

  @Override
  public E next() {
    // A cached element from a prior hasNext() is handed out first; resetting computeNext makes the
    // following call search again.
    if (!this.computeNext) {
      this.computeNext = true;
      return this.next;
    }
    if (!this.doComputeNext()) {
      throw new NoSuchElementException();
    }
    this.computeNext = true;
    return this.next;
  }

  @Override
  public void remove() {
    // Only true after next() has consumed the cached element; once hasNext() has looked ahead, the
    // underlying iterator has moved past that element and removing would hit the wrong one.
    if (!this.computeNext) {
      throw new IllegalStateException("remove() can only be called after next()");
    }
    this.underlying.remove();
  }

  /**
   * Advances the underlying iterator until a match is found, so every non-matching element is
   * consumed and lost to the underlying iterator.
   */
  protected boolean doComputeNext() {
    while (this.underlying.hasNext()) {
      final E v = this.underlying.next();
      if (this.match(v)) {
        this.next = v;
        this.computeNext = false;
        return true;
      }
    }
    // Clears the cache on exhaustion so no stale reference is kept; computeNext stays true, so
    // every later hasNext() asks the underlying iterator again.
    this.next = null;
    return false;
  }

  /**
   * Tests whether an object matches the criteria to be kept in the iteration.
   *
   * @param object {@link Object} to be tested
   * @return Whether the {@link Object} is to be kept
   */
  protected abstract boolean match(E object);
}
