package com.ixdaro.activepivot.core.impl.private_.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import java.util.Arrays;

/**
 * Helpers shared by the time-line post-processors and their continuous query handler.
 */
public final class TimeLineHelpers {

  /**
   * Private so that the class is never instantiated.
   */
  private TimeLineHelpers() {
    // Static helpers only
  }

  /**
   * Tells whether the path of a time member matches a time template.
   *
   * <p>The template is the path of a location on the time hierarchy, where a {@code null}
   * coordinate is a wildcard. A member matches when its path is as deep as the template and
   * equals it on every coordinate that is not a wildcard.
   *
   * @param timeTemplate the template, with {@code null} wildcards
   * @param timeValues the path of the member
   * @return whether the member matches the template
   */
  public static boolean templateMatching(final Object[] timeTemplate, final Object[] timeValues) {
    // Paths of different depth never match, even against an all-wildcard template. With template
    // {null, "Q1"}, the path {"A", "Q1"} matches, while {"A", "Q2"} and {"A", "Q1", "M"} do not.
    if (timeTemplate.length != timeValues.length) {
      return false;
    }
    for (int i = 0; i < timeTemplate.length; i++) {
      // equals is called on the template coordinate, so a null member coordinate at a non-wildcard
      // position gives false rather than an exception.
      if (timeTemplate[i] != null && !timeTemplate[i].equals(timeValues[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Key of a location made of its coordinates outside the time hierarchy: the coordinates at the
   * given (hierarchy index, level index) pairs.
   */
  public static final class LocationKey {

    /** The coordinates of the location at the pairs given to the constructor, in that order. */
    public final Object[] key;

    /** The hash code of {@link #key}. */
    private final int hashCode;

    /**
     * @param location the location
     * @param rangeCoords the (hierarchy index, level index) pairs of the coordinates to keep
     */
    public LocationKey(final ILocation location, final int[][] rangeCoords) {
      // Each row of rangeCoords needs at least two entries: index 0 is the hierarchy and index 1
      // is the level.
      this.key = new Object[rangeCoords.length];
      for (int i = 0; i < rangeCoords.length; i++) {
        this.key[i] = location.getCoordinate(rangeCoords[i][0], rangeCoords[i][1]);
      }
      // The hash is computed once. The public key array must not change afterwards, or hash-based
      // collections would lose the key.
      this.hashCode = Arrays.hashCode(this.key);
    }

    @Override
    public int hashCode() {
      return this.hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
      // Keys are equal when their coordinates are equal in order, whatever rangeCoords produced
      // them.
      return this == obj || obj instanceof LocationKey other && Arrays.equals(this.key, other.key);
    }
  }
}
