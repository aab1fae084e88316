package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/** Base of the comparators that give the reverse order of another comparator. */
public abstract class AReverseComparator implements IComparator<Object> {

  private static final long serialVersionUID = 60200L;

  /** The comparator whose order is reversed. */
  protected final IComparator<Object> comparator;

  /**
   * Constructor.
   *
   * @param comparator the comparator whose order is reversed
   */
  protected AReverseComparator(final IComparator<Object> comparator) {
    this.comparator = comparator;
  }

  @Override
  public int compare(final Object o1, final Object o2) {
    // Swapping the arguments keeps the order exact where negating a result of Integer.MIN_VALUE
    // would not.
    return this.comparator.compare(o2, o1);
  }

  @Override
  public int hashCode() {
    // The class is mixed in, matching equals, which treats subclasses wrapping the same comparator
    // as different.
    return 31 * getClass().hashCode() + this.comparator.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj != null
        && obj.getClass() == getClass()
        && this.comparator.equals(((AReverseComparator) obj).comparator);
  }
}
