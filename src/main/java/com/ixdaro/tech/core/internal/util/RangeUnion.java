package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.core.internal.collections.impl.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Class containing efficient data structure to treat ranges.
 */
public class RangeUnion implements IRangeUnion {
  /**
   * Ranges are ordered by start only, so two ranges with the same start count as equal in this
   * set.
   */
  public static final Comparator<IRange> leftComparator = Comparator.comparingLong(IRange::from);
  /** Ranges sorted by their {@link IRange#from}. */
  protected final NavigableSet<IRange> rangesByFrom = new TreeSet<>(leftComparator);
  /** Ranges sorted by their {@link IRange#to}. */
  protected final NavigableSet<IRange> rangesByTo =
      new TreeSet<>(Comparator.comparingLong(IRange::to));

  public RangeUnion() {}

  public RangeUnion(long epoch1, long epoch2) {
    this();
    merge(new Range(epoch1, epoch2));
  }

  public RangeUnion(final Range range) {
    this();
    merge(range);
  }

  @Override
  public synchronized IRange merge(IRange input) {
    // floor finds the range with the greatest start at or before the input's start; if it reaches
    // past the input's end, the input is already covered and the union is unchanged.
    final IRange including = this.rangesByFrom.floor(input);
    if (including != null && including.to() >= input.to()) {
      // there is already an including range
      return including;
    }

    // We can look for range whose first epochId is up to 'input.to+1'
    boolean canMergeNext = false;
    boolean canMergePrevious = false;

    IRange reverseInput = input.reverse();

    // The reversed, shifted range is used only as a search key; the match is the range starting at
    // or before the input end plus one, so adjacent ranges such as [1,3] and [4,6] merge.
    final IRange next = this.rangesByFrom.floor(reverseInput.translate(1));
    if (next != null && next.to() >= input.to() + 1) {
      // There is a following consecutive range only if the to epochId of this one is >= to epochId of input + 1
      // otherwise there is a hole!!
      canMergeNext = true;
    }

    // Looks up by end in the same way, finding a range whose end reaches the input start minus
    // one, so ranges that touch it or overlap its start are merged.
    final IRange previous = this.rangesByTo.ceiling(reverseInput.translate(-1));
    if (previous != null && previous.from() <= input.from() - 1) {
      // if the previous was not including, it's as if it was touching (and we merge the same)
      // it's as if the to == from - 1.
      canMergePrevious = true;
    }

    long mergeTo = input.to();
    long mergeFrom = input.from();
    if (canMergeNext) {
      // merge on the right of input
      mergeTo = Math.max(next.to(), input.to());

      // remove 'next' as now merged
      this.rangesByFrom.remove(next);
      // Each range must be removed from both sets, or the sets would disagree about what the union
      // holds.
      this.rangesByTo.remove(next);
    }

    if (canMergePrevious) {
      mergeFrom = Math.min(previous.from(), input.from());
      this.rangesByFrom.remove(previous);
      this.rangesByTo.remove(previous);
    }

    final Range merge = new Range(mergeFrom, mergeTo);
    // remove the previous range with same 'from' if exists
    this.rangesByFrom.remove(merge);
    this.rangesByTo.remove(merge);
    // add the new merge
    this.rangesByFrom.add(merge);
    this.rangesByTo.add(merge);

    // optimize to remove all ranges included in the merge
    removeIncluded(merge);

    return merge;
  }

  /**
   * Remove all range included in the 'r'
   *
   * @param r the range whose included ranges are removed
   */
  protected void removeIncluded(final Range r) {

    // first start by the end from epoch upper to 'r'
    {
      IRange h;
      // Walks upward from the merged range and stops at the first range that is not inside it; the
      // sorted order means nothing beyond that one can be inside.
      while ((h = this.rangesByFrom.higher(r)) != null) {
        if (h.isIncludedIn(r)) {
          this.rangesByFrom.remove(h);
          // we can't remove epoch in the other set in the same time as we are iterating on it
        } else {
          break;
        }
      }
    }

    // do the same for the lower epochs
    {
      IRange l;
      while ((l = this.rangesByTo.lower(r)) != null) {
        if (l.isIncludedIn(r)) {
          this.rangesByTo.remove(l);
          // we can't remove epoch in the other set in the same time as we are iterating on it
        } else {
          break;
        }
      }
    }
  }

  @Override
  public boolean contains(final IRangeUnion other) {
    if (other == null) {
      return true;
    }

    for (final IRange r : other.getRanges()) {
      // Each range of the other union must lie inside one single range here; a null union counts
      // as contained.
      final IRange a = this.rangesByFrom.floor(r);
      if (a == null || a.to() < r.to()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean contains(long element) {
    // we check if the lower range contains the element
    final Range r = new Range(element, element);
    final IRange floor = this.rangesByFrom.floor(r);
    return floor != null && floor.to() >= element;
  }

  @Override
  public NavigableSet<IRange> getRanges() {
    return this.rangesByFrom;
  }

  @Override
  public Collection<IRange> computeUpdate(final IRangeUnion newRanges) {
    final List<IRange> updatedRanges = new ArrayList<>();

    for (final IRange range : newRanges.getRanges()) {
      final IRange r = this.rangesByFrom.ceiling(range);
      // Reports new ranges that have no exactly equal range here at or after the same start.
      if (!range.equals(r)) {
        updatedRanges.add(range);
      }
    }

    return updatedRanges;
  }

  @Override
  public synchronized void remove(final IRange range) {
    boolean removedOutOfFrom = this.rangesByFrom.remove(range);
    boolean removedOutOfTo = this.rangesByTo.remove(range);
    // Throws unless the range was present in both sets.
    if (!removedOutOfFrom || !removedOutOfTo) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public synchronized void clear() {
    this.rangesByFrom.clear();
    this.rangesByTo.clear();
  }

  @Override
  public boolean isEmpty() {
    return this.rangesByFrom.isEmpty();
  }

  @Override
  public String toString() {
    return this.rangesByFrom.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.rangesByFrom == null) ? 0 : this.rangesByFrom.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RangeUnion other = (RangeUnion) obj;

    // Equality compares the ranges in start order, element by element.
    final Iterator<IRange> thisIt = this.rangesByFrom.iterator();
    final Iterator<IRange> otherIt = other.rangesByFrom.iterator();

    while (thisIt.hasNext() && otherIt.hasNext()) {
      if (!thisIt.next().equals(otherIt.next())) {
        return false;
      }
    }

    return !thisIt.hasNext() && !otherIt.hasNext();
  }
}
