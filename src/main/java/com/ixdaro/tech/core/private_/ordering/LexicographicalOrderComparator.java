package com.ixdaro.tech.core.private_.ordering;

/**
 * Orders objects as {@link ObjectOrderComparator} does, strings character by character: "file1" <
 * "file10" < "file2".
 */
public class LexicographicalOrderComparator extends ObjectOrderComparator {

  private static final long serialVersionUID = 60200L;

  @Override
  public String getType() {
    return "LexicographicalOrder";
  }

  @Override
  public int hashCode() {
    // Equality is by exact class, so this comparator never equals another ObjectOrderComparator
    // subclass.
    return LexicographicalOrderComparator.class.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == LexicographicalOrderComparator.class;
  }
}
