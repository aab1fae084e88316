package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.INaturalOrderComparator;

/**
 * Inverse order natural comparator which is also case insensitive.
 *
 * <p>It reverses the result of another natural order comparator.
 */
public class ReverseCaseInsensitiveNaturalOrderComparator extends AReverseComparator
    implements INaturalOrderComparator<Object> {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  /** Constructor. */
  public ReverseCaseInsensitiveNaturalOrderComparator() {
    // The superclass reverses this delegate, giving "file10" < "File2" < "file1".
    super(new CaseInsensitiveNaturalOrderComparator());
  }

  @Override
  public String getType() {
    // This value must match the plugin key of the same name.
    return "ReverseCaseInsensitiveNaturalOrder";
  }
}
