/*
 * Wraps a new DoubleComparator in AReverseComparator and reports "DoubleReversed", the key it is
 * registered under.
 */
package com.ixdaro.tech.core.private_.ordering;

public class ReverseDoubleComparator extends AReverseComparator {

  /** Serial Version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor */
  public ReverseDoubleComparator() {
    super(new DoubleComparator());
  }

  @Override
  public String getType() {
    return "DoubleReversed";
  }
}
