/*
 * Descending counterpart of LongComparator, keyed "LongReversed" in ComparatorExtendedPlugin;
 * equal only to other instances of exactly this class.
 */
package com.ixdaro.tech.core.private_.ordering;

/** Numeric reverse order. */
public class ReverseLongComparator extends LongComparator {

  private static final long serialVersionUID = 60_000L;

  @Override
  public String getType() {
    return "LongReversed";
  }

  @Override
  public int compare(final Object o1, final Object o2) {
    // compare(x, y) returns super.compare(y, x), which ranks every pair opposite to the parent.
    return super.compare(o2, o1);
  }

  @Override
  public int hashCode() {
    return ReverseLongComparator.class.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj != null && obj.getClass() == ReverseLongComparator.class;
  }
}
