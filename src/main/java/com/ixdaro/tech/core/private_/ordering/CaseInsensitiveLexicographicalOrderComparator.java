/*
 * Orders strings ignoring case, then breaks ties by exact comparison, so only identical strings
 * compare equal; all instances are equal to each other.
 */
package com.ixdaro.tech.core.private_.ordering;

/** Order comparator using the lexicographical order which is also case insensitive. */
public class CaseInsensitiveLexicographicalOrderComparator extends ObjectOrderComparator {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  @Override
  public String getType() {
    return "CaseInsensitiveLexicographicalOrder";
  }

  @Override
  protected int compareString(String s1, String s2) {
    // For "A" and "a" this is 0, so the exact comparison decides: 'A' is 65 and 'a' is 97, so "A"
    // comes first.
    final int cmp = s1.compareToIgnoreCase(s2);
    if (cmp != 0) {
      return cmp;
    }

    return s1.compareTo(s2);
  }

  @Override
  public int hashCode() {
    return CaseInsensitiveLexicographicalOrderComparator.class.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == CaseInsensitiveLexicographicalOrderComparator.class;
  }
}
