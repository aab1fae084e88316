/*
 * Descending counterpart of IntComparator, keyed "IntReversed" in ComparatorExtendedPlugin; equal
 * only to other instances of exactly this class.
 */
package com.ixdaro.tech.core.private_.ordering;

/** Numeric reverse order. */
public class ReverseIntComparator extends IntComparator {

  private static final long serialVersionUID = 60_000L;

  @Override
  public String getType() {
    return "IntReversed";
  }

  @Override
  public int compare(final Object o1, final Object o2) {
    // Swapping the arguments inverts the sign of the parent's result, so the parent's order is
    // reversed.
    return super.compare(o2, o1);
  }

  @Override
  public int hashCode() {
    return ReverseIntComparator.class.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj != null && obj.getClass() == ReverseIntComparator.class;
  }
}
