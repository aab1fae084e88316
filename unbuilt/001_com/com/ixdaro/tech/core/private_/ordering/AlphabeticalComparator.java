/*
 * Compares strings ignoring case first, then by exact natural order, with null ahead of every
 * string.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

import java.util.Comparator;

/** {@link IComparator} implementation for {@link String}. */
public class AlphabeticalComparator implements IComparator<String> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  /** Internal comparator */
  private static final Comparator<String> COMPARATOR =
      Comparator.nullsFirst(String::compareToIgnoreCase)
          .thenComparing(Comparator.<String>naturalOrder());

  @Override
  public String getType() {
    return "ALPHABETICAL";
  }

  @Override
  public int compare(String s1, String s2) {
    // This also catches two nulls: nullsFirst would return 0 for them and pass them on to
    // naturalOrder, which would throw a NullPointerException.
    if (s1 == s2) {
      return 0;
    }

    // For "b" and "A", "A" comes first when case is ignored; for "a" and "A" the tie goes to "A"
    // (65 before 97).
    return COMPARATOR.compare(s1, s2);
  }

  @Override
  public int hashCode() {
    return AlphabeticalComparator.class.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == AlphabeticalComparator.class;
  }
}
