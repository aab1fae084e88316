package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

import java.util.Arrays;

/**
 * Default implementation of {@link IPoint}.
 */
public class Point implements IPoint {

  /** Serial Version UID. */
  private static final long serialVersionUID = 60102L;

  /** The coordinates of this point. */
  private final int[] coordinates;

  /** The hash code. Pre-computed & cached because points cannot vary. */
  public final int cachedHashCode;

  /**
   * Constructor.
   *
   * @param coordinates The coordinates of this point.
   */
  public Point(final int... coordinates) {
    // The array is kept by reference, not copied; changing it afterwards makes the cached hash
    // wrong.
    this.coordinates = coordinates;
    // The hash is computed once here; it calls an overridable method while the constructor is
    // still running.
    this.cachedHashCode = computeHashCode(coordinates);
  }

  /**
   * @param coordinates The coordinates of the point
   *
   * @return The precomputed hash code of the point.
   */
  protected int computeHashCode(final int[] coordinates) {
    return PointHashing.hashCode(coordinates);
  }

  @Override
  public final int getCoordinate(final int position) {
    return this.coordinates[position];
  }

  @Override
  public final int length() {
    return this.coordinates.length;
  }

  @Override
  public final int[] getCoordinates() {
    // Returns the internal array itself, so callers must not modify it.
    return this.coordinates;
  }

  @Override
  public final void transferCoordinates(final int[] coordinates) {
    // Copies as many coordinates as the target holds; a target longer than the point throws.
    System.arraycopy(this.coordinates, 0, coordinates, 0, coordinates.length);
  }

  @Override
  public final void transferCoordinates(final int[] filter, final int[] coordinates) {
    for (int i = 0; i < filter.length; ++i) {
      final int c = filter[i];
      // Entry i of the target gets coordinate filter[i]; for example filter {2, 0} gives {c2, c0}.
      coordinates[i] = this.coordinates[c];
    }
  }

  @Override
  public final int hashCode() {
    return this.cachedHashCode;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    } else if ((other == null) || (other.getClass() != this.getClass())) {
      return false;
    } else {
      return Arrays.equals(this.coordinates, ((Point) other).coordinates);
    }
  }

  @Override
  public String toString() {
    return PointHashing.toString(this.coordinates);
  }
}
