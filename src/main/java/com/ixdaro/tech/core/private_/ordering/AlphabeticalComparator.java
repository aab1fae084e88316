/*
 * Orders strings ignoring case, breaks ties by case-sensitive order, and puts null first; equality
 * and hash depend only on the exact class.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

import java.util.Comparator;

/** Alphabetical comparator. */
public class AlphabeticalComparator implements IComparator<String> {

  private static final long serialVersionUID = -3490655192921291660L;

  /**
   * "Apple" and "apple" tie when case is ignored, then natural order puts "Apple" first because
   * 'A' (65) is below 'a' (97).
   */
  private static final Comparator<String> COMPARATOR =
      Comparator.nullsFirst(String::compareToIgnoreCase)
          .thenComparing(Comparator.naturalOrder());

  @Override
  public String getType() {
    return "ALPHABETICAL";
  }

  @Override
  public int compare(String s1, String s2) {
    // Needed for two nulls: nullsFirst reports them equal, and the natural-order tie-breaker would
    // then throw NullPointerException.
    if (s1 == s2) {
      return 0;
    }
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
