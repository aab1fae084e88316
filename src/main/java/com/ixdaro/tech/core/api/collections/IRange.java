package com.ixdaro.tech.core.api.collections;

/**
 * Interface for a continuous range of long values
 *
 */
public interface IRange {
  /**
   * Returns the from-value of the range (inclusive)
   */
  long from();

  /**
   * Returns the to-value of the range (inclusive)
   */
  long to();

  /**
   * Returns the reverse of the range
   */

  IRange reverse();

  /**
   * Returns the translation of the range of the given offset
   */
  IRange translate(int offset);

  /**
   * Returns <code>true</code> if this range is fully included in the given range
   */
  boolean isIncludedIn(IRange range);

  /**
   * Returns <code>true</code> if this range is disjoint from the given range
   */
  boolean isDisjoint(IRange range);

  /**
   * Returns <code>true</code> if this range contains the given value
   */
  boolean contain(long value);
}
