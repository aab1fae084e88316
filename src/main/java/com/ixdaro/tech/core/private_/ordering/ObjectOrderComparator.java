package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.INaturalOrderComparator;

/** Base comparator for Objects. */
public abstract class ObjectOrderComparator implements INaturalOrderComparator<Object> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  /**
   * Null sorts first. Same-class values use the string or Comparable order. Mixed numbers compare
   * by value. Any other mix falls back to class name.
   */
  @Override
  public int compare(Object o1, Object o2) {
    // The identity check also covers two nulls, so the null checks below see at most one null.
    if (o1 == o2) {
      return 0;
    }

    if (o1 == null) {
      return -1;
    } else if (o2 == null) {
      return 1;
    }

    final Class<?> c1 = o1.getClass();
    final Class<?> c2 = o2.getClass();
    // Only an identical class reaches this switch, so the String cast and compareTo(o2) receive a
    // matching type.
    if (c1 == c2) {
      return switch (o1) {
        case final String s1 -> compareString(s1, (String) o2);
        case final Comparable c -> c.compareTo(o2);
        // A same-class value that is neither String nor Comparable is ordered by its toString()
        // text through compareString.
        default -> compareString(o1.toString(), o2.toString());
      };
    }

    // Different Number classes compare by value, so Integer 3 sorts before Double 3.5.
    if (o1 instanceof Number n1 && o2 instanceof Number n2) {
      return compareNumbers(n1, n2);
    }

    // This makes the order across types fixed: every java.lang.Double sorts before every
    // java.lang.String. All numbers share the java.lang.Number name here so they stay together.
    final String name1 = o1 instanceof Number ? Number.class.getName() : c1.getName();
    final String name2 = o2 instanceof Number ? Number.class.getName() : c2.getName();
    return name1.compareTo(name2);
  }

  /**
   * Compares two strings.
   *
   * @param s1 First string
   * @param s2 Second string
   * @return -1 if first string is lesser than second one, 1 if greater and 0 if equal
   */
  protected int compareString(String s1, String s2) {
    return s1.compareTo(s2);
  }

  /**
   * Compares two {@link Number}s.
   *
   * @param n1 One number
   * @param n2 The other number
   * @return -1 if {@code n1 < n2}, 1 if {@code n1 > n2}, and 0 if {@code n1 == n2}
   */
  private int compareNumbers(Number n1, Number n2) {
    // Integer against Long stays in long, so large longs above 2^53 do not lose precision as they
    // would in double.
    if (n1 instanceof Integer && n2 instanceof Long || n2 instanceof Integer && n1 instanceof Long) {
      final long v1 = n1.longValue();
      final long v2 = n2.longValue();
      return Long.compare(v1, v2);
    } else {
      final double v1 = n1.doubleValue();
      final double v2 = n2.doubleValue();
      // Double.compare puts -0.0 before 0.0 and NaN after every other value.
      return Double.compare(v1, v2);
    }
  }
}
