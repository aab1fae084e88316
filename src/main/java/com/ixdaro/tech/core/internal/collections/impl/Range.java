package com.ixdaro.tech.core.internal.collections.impl;

import com.ixdaro.tech.core.api.collections.IRange;
import java.io.Serializable;

/** Immutable range of longs, bounds included: {@code [from, to]}. */
public class Range implements IRange, Serializable {

  private static final long serialVersionUID = 60_000L;

  /** The lower bound, included. */
  public final long from;

  /** The upper bound, included. */
  public final long to;

  /**
   * Constructor.
   *
   * @param from the lower bound, included
   * @param to the upper bound, included
   */
  public Range(final long from, final long to) {
    // Nothing checks that from <= to. A range like [5, 2] contains no value, and reverse()
    // produces such ranges.
    this.from = from;
    this.to = to;
  }

  @Override
  public long from() {
    return this.from;
  }

  @Override
  public long to() {
    return this.to;
  }

  /** Returns the range whose bounds are swapped: {@code [to, from]}. */
  @Override
  public IRange reverse() {
    return new Range(this.to, this.from);
  }

  /** Returns the range whose both bounds are moved by the offset. */
  @Override
  public IRange translate(final int offset) {
    // The int offset widens to long, and the sums wrap silently past Long.MAX_VALUE or
    // Long.MIN_VALUE.
    return new Range(this.from + offset, this.to + offset);
  }

  @Override
  public boolean isIncludedIn(final IRange range) {
    // Both bounds are inclusive on both sides, so [2, 5] is included in [2, 5].
    return range.from() <= this.from && this.to <= range.to();
  }

  @Override
  public boolean isDisjoint(final IRange range) {
    // Ranges that only touch, like [1, 3] and [3, 6], share 3 and are not disjoint.
    return this.to < range.from() || range.to() < this.from;
  }

  @Override
  public boolean contain(final long value) {
    return this.from <= value && value <= this.to;
  }

  @Override
  public int hashCode() {
    return 31 * Long.hashCode(this.from) + Long.hashCode(this.to);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // Only another Range can be equal. An IRange of another class with the same bounds is not
    // equal.
    if (!(obj instanceof Range other)) {
      return false;
    }
    return this.from == other.from && this.to == other.to;
  }

  @Override
  public String toString() {
    return "[" + this.from + ", " + this.to + "]";
  }
}
