package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.INaturalOrderComparator;

/**
 * Inverse order lexicographical comparator.
 *
 * <p>It reverses the result of another lexicographical order comparator.
 */
public class ReverseLexicographicalOrderComparator extends AReverseComparator
    implements INaturalOrderComparator<Object> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  public ReverseLexicographicalOrderComparator() {
    // The superclass reverses this delegate, giving "file2" < "file10" < "file1".
    super(new LexicographicalOrderComparator());
  }

  @Override
  public String getType() {
    // This value must match the plugin key of the same name.
    return "ReverseLexicographicalOrder";
  }
}
