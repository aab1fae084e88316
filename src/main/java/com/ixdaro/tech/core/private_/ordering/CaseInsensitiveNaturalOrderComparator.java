/*
 * Sorts strings with StringUtil.compareNumberAware and its flag set to false, where
 * NaturalOrderComparator passes true; that flag is the only difference between the two.
 */
package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.internal.util.StringUtil;

/** Order comparator using the natural order which is also case insensitive. */
public class CaseInsensitiveNaturalOrderComparator extends ObjectOrderComparator {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  @Override
  public String getType() {
    return "CaseInsensitiveNaturalOrder";
  }

  @Override
  protected int compareString(String s1, String s2) {
    return StringUtil.compareNumberAware(s1, s2, false);
  }

  @Override
  public int hashCode() {
    return CaseInsensitiveNaturalOrderComparator.class.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality needs this exact class, so a subclass instance is never equal, which matches the
    // class-based hashCode.
    return obj != null && obj.getClass() == CaseInsensitiveNaturalOrderComparator.class;
  }
}
