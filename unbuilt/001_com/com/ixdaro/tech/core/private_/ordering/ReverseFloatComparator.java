/*
 * Wraps a new FloatComparator in AReverseComparator and reports "FloatReversed", the key it is
 * registered under.
 */
package com.ixdaro.tech.core.private_.ordering;

public class ReverseFloatComparator extends AReverseComparator {

  /** Serial Version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor */
  public ReverseFloatComparator() {
    super(new FloatComparator());
  }

  @Override
  public String getType() {
    return "FloatReversed";
  }
}
