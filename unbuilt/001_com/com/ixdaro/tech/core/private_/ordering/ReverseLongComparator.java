/*
 * Wraps a new LongComparator in AReverseComparator and reports "LongReversed", the key it is
 * registered under.
 */
package com.ixdaro.tech.core.private_.ordering;

public class ReverseLongComparator extends AReverseComparator {

  /** Serial Version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor */
  public ReverseLongComparator() {
    super(new LongComparator());
  }

  @Override
  public String getType() {
    return "LongReversed";
  }
}
