package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.INaturalOrderComparator;

/**
 * Inverse order lexicographical comparator which is also case insensitive.
 *
 * <p>It reverses the result of another lexicographical order comparator.
 */
public class ReverseCaseInsensitiveLexicographicalOrderComparator extends AReverseComparator
    implements INaturalOrderComparator<Object> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor. */
  public ReverseCaseInsensitiveLexicographicalOrderComparator() {
    // The superclass reverses this delegate, giving "file2" < "File10" < "file1".
    super(new CaseInsensitiveLexicographicalOrderComparator());
  }

  @Override
  public String getType() {
    // This value must match the plugin key of the same name.
    return "ReverseCaseInsensitiveLexicographicalOrder";
  }
}
