package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.INaturalOrderComparator;

/**
 * Inverse order natural comparator.
 *
 * <p>It reverses the result of another natural order comparator.
 */
public class ReverseNaturalOrderComparator extends AReverseComparator
    implements INaturalOrderComparator<Object> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  public ReverseNaturalOrderComparator() {
    // The superclass reverses this delegate, giving "file10" < "file2" < "file1".
    super(new NaturalOrderComparator());
  }

  @Override
  public String getType() {
    // This value must match the plugin key "ReverseOrder", not the class name.
    return "ReverseOrder";
  }
}
