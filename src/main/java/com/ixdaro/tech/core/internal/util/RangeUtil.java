package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.core.internal.collections.impl.Range;

public class RangeUtil {

  private RangeUtil() {}

  /**
   * Returns true if the array of disjoint sorted ranges contains (through range.inInterval) the
   * given value.
   *
   * @param ranges disjoint ranges sorted by 'from'
   * @param element to search
   * @return true if the element is present under the ranges.
   */
  public static boolean contains(IRange[] ranges, long element) {
    int index = floorIndexFrom(ranges, element);
    if (index < 0) {
      return false;
    }
    IRange r = ranges[index];
    // The floor range starts at or before the element, so the element is inside it only when it
    // does not pass that range's end.
    return element <= r.to();
  }

  /**
   * @param ranges ranges sorted by 'from'
   * @param element the value to look for
   * @return the index of a range whose 'from' is lower or equal to element, and as close as
   *     possible. -1 if no such range.
   */
  public static int floorIndexFrom(IRange[] ranges, long element) {
    int low = 0;
    int high = ranges.length - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      IRange midVal = ranges[mid];
      // The difference of two longs can overflow for values far apart, reversing the sign of the
      // comparison.
      long cmp = midVal.from() - element;

      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp
          > 0) { // Note that if cmp == 0, we can exit before having reached an insertion point
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    // When the key is not found, low is the insertion point, so low - 1 is the last range starting
    // below the element, or -1 when there is none.
    return low - 1; // key not found.
  }

  /**
   * @param ranges ranges sorted by 'to'
   * @param element the value to look for
   * @return the index of a range whose 'to' is lower or equal to 'element', and as close as
   *     possible. -1 if no such range.
   */
  public static int floorIndexTo(IRange[] ranges, long element) {
    int low = 0;
    int high = ranges.length - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      IRange midVal = ranges[mid];
      long cmp = midVal.to() - element;

      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp
          > 0) { // Note that if cmp == 0, we can exit before having reached an insertion point
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    // Same result as floorIndexFrom, but searching on range ends, so the array must be sorted by
    // 'to'.
    return low - 1; // key not found.
  }

  /**
   * Searches for a union of range and tries to find if, taken together, there is some overlapping.
   *
   * @param ranges the ranges sorted by 'from'
   * @param from the lower bound of the interval, included
   * @param to the upper bound of the interval, included
   * @return true if the ranges intersect the interval
   */
  public static boolean intersect(IRange[] ranges, long from, long to) {
    assert from <= to : from + " is not <= to " + to;
    int minIndex = floorIndexFrom(ranges, from);
    // the range at 'minIndex' is the last one such that range.from is <= from

    if (minIndex < 0) {
      // the first range is higher => need to check if there is *ANY* intersection
      return ranges.length > 0 && ranges[0].from() <= to;
    }

    // - check for the first one
    IRange r = ranges[minIndex];
    if (from <= r.to()) {
      // surely intersection
      return true;
    } else {
      // The floor range ends before 'from', so only the next range, if it starts by 'to', can
      // overlap.
      return minIndex + 1 < ranges.length && ranges[minIndex + 1].from() <= to;
    }
  }

  /**
   * Each range of the removal is applied in turn; a null result stops the loop and is returned at
   * once.
   */
  public static IRange[] discard(final IRange[] range, final IRangeUnion removal) {
    IRange[] rangeAfterDiscard = range;
    for (IRange r : removal.getRanges()) {
      rangeAfterDiscard = discard(rangeAfterDiscard, r);
      if (null == rangeAfterDiscard) {
        return null;
      }
    }

    return rangeAfterDiscard;
  }

  /**
   * @param ranges should be sorted
   * @param removal range to remove from the given ranges
   * @return the range without the removal part
   */
  public static IRange[] discard(final IRange[] ranges, final IRange removal) {

    // Only ranges ending at or before the removal's end can be fully covered; if there are none,
    // the array comes back unchanged.
    int toIndex = floorIndexTo(ranges, removal.to());
    if (toIndex < 0) {
      // the removal is lower to any range, we return what we have
      return ranges;
    }

    int fromIndex = floorIndexFrom(ranges, removal.from());
    if (fromIndex < 0) {
      fromIndex = 0;
    } else {
      IRange r = ranges[fromIndex];
      // A range starting before the removal is only partly covered and is kept, so removal starts
      // at the next index. Partial overlaps are never trimmed, only fully covered ranges are
      // dropped.
      if (r.from() < removal.from()) {
        if (toIndex == fromIndex) {
          // the only candidate range is not fully covered by the removal
          return ranges;
        }
        fromIndex++;
      }
    }

    if (fromIndex >= toIndex + 1) {
      // nothing will be copied
      return ranges;
    }
    // Drops the entries from fromIndex up to but excluding toIndex + 1.
    return ArrayUtil.copyButRange(ranges, fromIndex, toIndex + 1);
  }

  /**
   * Build a rangeUnion with pairs of boundaries (from,to) of each range.
   *
   * @param boundaries pairs of range boundaries (from,to)
   * @return the range union composed of all the provided ranges
   */
  public static IRangeUnion rangeUnion(final long... boundaries) {
    assert boundaries.length % 2 == 0;
    final IRangeUnion union = new RangeUnion();

    for (int i = 0; i < boundaries.length; i += 2) {
      // Ranges go through merge, so overlapping or adjacent pairs such as (1,3, 4,6) become one
      // range [1,6].
      union.merge(new Range(boundaries[i], boundaries[i + 1]));
    }

    return union;
  }
}
