package com.ixdaro.tech.core.api.collections;

import java.util.Collection;
import java.util.NavigableSet;

/**
 * Union of disjoint ranges
 */
public interface IRangeUnion {

  /**
   * Adds a range to the union. Ensures that the ranges of the union remain disjoint (i.e. merge if necessary)
   *
   * @param newRange
   *          the range to union.
   * @return the range that constitutes the result of the union. Often it is a union of ranges. But more particular
   *         cases arise frequently. Here are a few examples :
   *         <ul>
   *         <li>a member 'm' is added to the union {1, 2, 3} | {5, 6} with the constraint that ranges are disjoint. The
   *         previous ranges are removed and {1, 3} is returned</li>
   *         <li>a member 'm' is added at the new position, and it is still its old position. The member is removed from
   *         the previous ranges, it is appended at the end of the range and the same range is returned</li>
   *         <li>a member 'm' is added at the same position. Union has no effect and the same range is returned</li>
   *         </ul>
   */
  IRange merge(IRange newRange);

  /**
   * Removes a range to the union.
   *
   * @param rangeToRemove
   *          the range to remove
   */
  void remove(IRange rangeToRemove);

  /**
   * Gets the ranges of the union *
   */
  NavigableSet<IRange> getRanges();

  /**
   * Checks whether this union contains the single value 'ordinal'
   *
   * @param ordinal
   *          the checked value.
   * @return True if the union contains the value, false otherwise.
   */
  boolean contains(long ordinal);

  /**
   * Checks whether this union contains another union of ranges
   *
   * @param otherUnion union to check
   * @return True if the union contains the other union, false otherwise.
   */
  boolean contains(IRangeUnion otherUnion);

  /**
   * Clears the union (removes all ranges)
   */
  void clear();

  /**
   * Returns <code>true</code> if this union contains no ranges
   */
  boolean isEmpty();

  /**
   * Computes the update from this union to a new state
   *
   * @param newUnion
   *          the new state
   * @return the values to update
   */
  Collection<IRange> computeUpdate(IRangeUnion newUnion);

}
