package com.ixdaro.tech.core.internal.util;

import gnu.trove.iterator.TIntIterator;

/**
 * Abstract {@link TIntIterator} which is based on another one and has an additional filter.
 */
public abstract class ATIntFilteredIterator implements TIntIterator {

  /** Underlying iterator. */
  protected final TIntIterator underlying;
  /** Next element to be iterated on. */
  protected int next;
  /** Whether {@link #next} is a valid element. */
  protected boolean nextValid;

  /**
   * Checks if a value is valid regarding the current iterator.
   *
   * @param value Value to be checked
   * @return Whether the value is to be considered
   */
  protected abstract boolean isValid(int value);

  /**
   * Constructor.
   *
   * @param underlying underlying {@link gnu.trove.iterator.TIntIterator}.
   */
  protected ATIntFilteredIterator(final TIntIterator underlying) {
    // The constructor calls hasNext() right away, so a subclass's isValid runs before that
    // subclass's own constructor has set its fields.
    this.nextValid = false;
    this.underlying = underlying;
    // Compute the first available element.
    this.hasNext();
  }

  @Override
  public boolean hasNext() {
    if (this.nextValid) {
      return true;
    }
    while (this.underlying.hasNext()) {
      this.next = this.underlying.next();
      if (this.isValid(this.next)) {
        this.nextValid = true;
        return true;
      }
    }
    // Nothing is cached once the underlying iterator is exhausted, so next() past the end returns
    // the last stored value rather than throwing.
    this.nextValid = false;
    return false;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int next() {
    // The value is saved before the look-ahead because hasNext() overwrites next with the
    // following element.
    final int nextBeforeAdvancing = this.next;
    this.nextValid = false;
    // Move to next element just after the result to make sure next hasNext has a valid element.
    this.hasNext();
    return nextBeforeAdvancing;
  }
}
