/*
 * Reverses NaturalOrderComparator by delegating with swapped arguments; its type string matches
 * its key in ComparatorExtendedPlugin, and equality depends only on the exact class.
 */
package com.ixdaro.tech.core.private_.ordering;

/** Comparator in reverse natural order. */
public class ReverseOrderComparator extends NaturalOrderComparator {

  /** Serialization ID. */
  private static final long serialVersionUID = 6794018044803827886L;

  @Override
  public String getType() {
    return "ReverseOrder";
  }

  @Override
  public int compare(final Object o1, final Object o2) {
    // compare(x, y) returns super.compare(y, x), so any pair is ranked opposite to the parent.
    return super.compare(o2, o1);
  }

  @Override
  public int hashCode() {
    return ReverseOrderComparator.class.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj != null && obj.getClass() == ReverseOrderComparator.class;
  }
}
