/*
 * Compares strings by their natural order and places null ahead of any string.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

import java.util.Comparator;

/** {@link IComparator} implementation for {@link String}. */
public class StringComparator implements IComparator<String> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  /** Internal comparator */
  private static final Comparator<String> COMPARATOR =
      Comparator.nullsFirst(Comparator.<String>naturalOrder());

  @Override
  public String getType() {
    return "STRING";
  }

  @Override
  public int compare(String s1, String s2) {
    // The same reference, including two nulls, returns 0 at once without reaching the wrapped
    // comparator.
    if (s1 == s2) {
      return 0;
    }

    // Case counts here: "B" comes before "a" because 'B' is 66 and 'a' is 97.
    return COMPARATOR.compare(s1, s2);
  }

  @Override
  public int hashCode() {
    return StringComparator.class.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == StringComparator.class;
  }
}
