/*
 * Orders strings case-sensitively by UTF-16 code units, with null first; equality and hash depend
 * only on the exact class.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

import java.util.Comparator;

/** String comparator. */
public class StringComparator implements IComparator<String> {

  /** Serialization ID. */
  private static final long serialVersionUID = 5307966250893411611L;

  /**
   * Case matters here: "B" (66) sorts before "a" (97), unlike in AlphabeticalComparator.
   */
  private static final Comparator<String> COMPARATOR =
      Comparator.nullsFirst(Comparator.naturalOrder());

  @Override
  public String getType() {
    return "STRING";
  }

  @Override
  public int compare(String s1, String s2) {
    // Shortcut only, since nullsFirst already returns 0 for two nulls.
    if (s1 == s2) {
      return 0;
    }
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
