package com.ixdaro.tech.core.private_.ordering;

/**
 * Inverse order Comparable comparator.
 *
 * <p>It reverses the result of another comparable comparator.
 */
public class ReverseComparableComparator extends AReverseComparator {

  /** Serial Version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor */
  public ReverseComparableComparator() {
    // The superclass reverses the ascending Comparable order of this delegate.
    super(new ComparableComparator());
  }

  @Override
  public String getType() {
    // This value must match the "ComparableReversed" plugin key.
    return "ComparableReversed";
  }
}
