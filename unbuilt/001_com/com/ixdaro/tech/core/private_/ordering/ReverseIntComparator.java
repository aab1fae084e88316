/*
 * Wraps a new IntComparator in AReverseComparator and reports "IntReversed", the key it is
 * registered under.
 */
package com.ixdaro.tech.core.private_.ordering;

public class ReverseIntComparator extends AReverseComparator {

  /** Serial Version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor */
  public ReverseIntComparator() {
    super(new IntComparator());
  }

  @Override
  public String getType() {
    return "IntReversed";
  }
}
