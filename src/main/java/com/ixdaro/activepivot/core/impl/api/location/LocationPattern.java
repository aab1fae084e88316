/*
 * Describes a location whose coordinates at some (hierarchy, level) positions are left open,
 * called pattern positions, on top of a reference location that supplies the fixed coordinates.
 * Each constructor builds two inverse maps. One goes from hierarchy and level to a pattern index,
 * or -1 when the position is fixed. The other is a flat list of (hierarchy, level) pairs indexed
 * by pattern index. The extract methods read coordinates in pattern-index order from locations or
 * location lists, and the generate methods turn such value arrays back into concrete locations.
 * The intersect, contains and equals methods compare fixed coordinates against the reference.
 */
package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.PointLocation;
import com.ixdaro.activepivot.core.impl.private_.impl.AbstractSubLocation;
import com.ixdaro.activepivot.core.impl.private_.impl.SubLocation;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationList;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Pointer on an {@link ILocation} which list the position of the hierarchies and levels that have
 * flexible coordinates.
 */
public final class LocationPattern implements ILocationPattern {

  /** Wrapped location to copy. */
  private final ILocation reference;

  /** Index pattern to location position. Stored as an array of (hier, level) tuples. */
  private final int[] patternToLocation;

  /**
   * Location position to pattern index. Elements of the array are the index in the pattern, or -1
   * if the position has no expression in the pattern.
   */
  private final int[][] locationToPattern;

  /** Depth of the different levels that we express. */
  private final int[] locationDepth;

  /**
   * <code>true</code> if all the range coordinates are actually only exposing one location
   *
   * @see ILocationPattern#coversAllRangeCoords()
   */
  private final boolean coversAllRangeCoords;

  /** PreComputed hash code */
  private final int partialHashCode;

  /**
   * Constructor.
   *
   * @param location Location on which to base the pattern
   * @param locationToPattern Position of a location to their pattern index
   */
  public LocationPattern(final ILocation location, final boolean[][] locationToPattern) {
    super();
    this.reference = location;

    final int hierarchyCount = location.getHierarchyCount();
    // There must be exactly one row per hierarchy of the location; a null row means that hierarchy
    // has no pattern positions.
    if ((null == locationToPattern) || locationToPattern.length != hierarchyCount) {
      throw new IllegalArgumentException(
          "Non matching pattern. location= " + location + ", pattern= " + Arrays.deepToString(locationToPattern));
    }

    // Starts true and turns false as soon as a fixed level of the reference holds null or a
    // Collection, which are the range coordinates. Once false, the remaining checks are skipped.
    boolean newCoversAllRangeCoords = true;
    int patternCount = 0;
    this.locationDepth = new int[hierarchyCount];
    this.locationToPattern = new int[hierarchyCount][];
    // For each of the hierarchies
    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth = location.getLevelDepth(d);
      // If some levels of this hierarchy are flexible, explore
      if (null != locationToPattern[d]) {
        // At least locationToPattern.length position
        this.locationDepth[d] = Math.max(levelDepth, locationToPattern[d].length);
        this.locationToPattern[d] = new int[locationToPattern[d].length];
        // The row is sized to the boolean row, not to the depth. Levels past its end count as
        // fixed through the bounds checks in getPatternIndex, intersect and contains.
        Arrays.fill(this.locationToPattern[d], -1);

        // For each of the levels
        for (int l = 0; l < this.locationDepth[d]; l++) {
          final boolean isPattern = l < locationToPattern[d].length && locationToPattern[d][l];
          // A level below the reference depth has no reference coordinate, so it must be a pattern
          // position. Example: reference depth 2 and row {true, false, false} throw at (d, 2).
          if ((l >= levelDepth) && !isPattern) {
            throw new IllegalArgumentException("Invalid pattern at (" + d + ", " + l + "). location= " + location
                + ", pattern= " + Arrays.deepToString(locationToPattern));
          } else if (isPattern) {
            // Indices are handed out in hierarchy-then-level order. The inverse loop below walks
            // the same order, so the two maps stay consistent.
            this.locationToPattern[d][l] = patternCount++;
          } else if (newCoversAllRangeCoords) {
            final Object refC = this.reference.getCoordinate(d, l);
            if (refC == null || refC instanceof Collection<?>) {
              newCoversAllRangeCoords = false;
            }
          }
        }
      } else {
        // A hierarchy without a row keeps exactly the reference depth.
        this.locationDepth[d] = levelDepth;
        if (newCoversAllRangeCoords) {
          for (int l = 0; l < levelDepth; l++) {
            final Object refC = this.reference.getCoordinate(d, l);
            if (refC == null || refC instanceof Collection<?>) {
              newCoversAllRangeCoords = false;
              break;
            }
          }
        }
      }
    }
    this.coversAllRangeCoords = newCoversAllRangeCoords;

    // Store the inverse relation
    this.patternToLocation = new int[patternCount * 2]; // (hier, level) tuples
    // The running counter c advances in the same order that patternCount did, so it equals
    // patternIndex at each write.
    int c = 0;
    for (int d = 0; d < hierarchyCount; d++) {
      if (null != locationToPattern[d]) {
        for (int l = 0; l < locationToPattern[d].length; l++) {
          final int patternIndex = this.locationToPattern[d][l];
          if (patternIndex >= 0) {
            this.patternToLocation[2 * c] = d;
            this.patternToLocation[2 * c + 1] = l;
            c++;
          }
        }
      }
    }

    // Computed last because it reads patternToLocation and the reference.
    this.partialHashCode = computePartialHashCode();
  }

  /**
   * Constructor based on a location with range coordinates. This constructor allow to build a {@link
   * ILocationPattern} on a location that is bridging multiple points depending on its range
   * coordinates.
   *
   * @param location Location on which to base the pattern
   */
  public LocationPattern(final ILocation location) {
    super();

    // Every null or Collection coordinate of the location becomes a pattern position. A first pass
    // counts them to size the pair array.
    final int hierarchyCount = location.getHierarchyCount();
    int rangeCoordsCount = 0;
    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth = location.getLevelDepth(d);
      for (int l = 0; l < levelDepth; l++) {
        final Object coordinate = location.getCoordinate(d, l);
        if (coordinate == null || coordinate instanceof Collection<?>) {
          rangeCoordsCount++;
        }
      }
    }

    this.locationToPattern = new int[hierarchyCount][];
    this.patternToLocation = new int[2 * rangeCoordsCount];

    // Reset so the counter can serve as the running pattern index in the second pass.
    rangeCoordsCount = 0;
    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth = location.getLevelDepth(d);

      if (levelDepth > 0) {
        for (int l = 0; l < levelDepth; l++) {
          final Object coordinate = location.getCoordinate(d, l);
          if (coordinate == null || coordinate instanceof Collection<?>) {
            // A row is allocated only when a hierarchy has its first range coordinate, so rows of
            // fully fixed hierarchies stay null.
            if (null == this.locationToPattern[d]) {
              this.locationToPattern[d] = new int[levelDepth];
              Arrays.fill(this.locationToPattern[d], -1);
            }

            this.locationToPattern[d][l] = rangeCoordsCount;
            this.patternToLocation[2 * rangeCoordsCount] = d;
            this.patternToLocation[2 * rangeCoordsCount + 1] = l;

            rangeCoordsCount++;
          }
        }
      }
    }

    this.reference = location;
    // With a null depth array, getLevelDepth and arrayCopy fall back to the reference. The flag is
    // true because every range coordinate is now a pattern position.
    this.locationDepth = null;
    this.coversAllRangeCoords = true;
    this.partialHashCode = computePartialHashCode();
  }

  @Override
  public int getPatternCount() {
    // The pair array holds two ints per pattern index, so half its length is the count.
    return this.patternToLocation.length >>> 1;
  }

  @Override
  public int getHierarchyCount() {
    return this.reference.getHierarchyCount();
  }

  @Override
  public int getHierarchy(int expressedPosition) {
    // Doubling the position reaches the hierarchy slot of its pair.
    return this.patternToLocation[expressedPosition << 1];
  }

  @Override
  public int getLevel(int expressedPosition) {
    return this.patternToLocation[(expressedPosition << 1) + 1];
  }

  @Override
  public int getPatternIndex(int hierarchy, int level) {
    // A null row or a level past the row end means the position is fixed, reported as -1.
    return this.locationToPattern[hierarchy] != null && level < this.locationToPattern[hierarchy].length
        ? this.locationToPattern[hierarchy][level] : -1;
  }

  @Override
  public int getLevelDepth(final int hierarchy) {
    // The depth array is null only for patterns built from range coordinates.
    return this.locationDepth != null ? this.locationDepth[hierarchy] : this.reference.getLevelDepth(hierarchy);
  }

  @Override
  public boolean coversAllRangeCoords() {
    return this.coversAllRangeCoords;
  }

  @Override
  public Object[] extractValues(final ILocation location) {
    // Values are ordered by pattern index, which is the layout generate(Object[]) expects.
    final Object[] key = new Object[getPatternCount()];
    for (int i = 0; i < key.length; i++) {
      key[i] = location.getCoordinate(getHierarchy(i), getLevel(i));
    }
    return key;
  }

  @Override
  public void extractValues(final ILocation location, final Object[] buffer) {
    // The buffer must hold at least getPatternCount() entries; extra slots are left untouched.
    for (int i = 0; i < getPatternCount(); i++) {
      buffer[i] = location.getCoordinate(getHierarchy(i), getLevel(i));
    }
  }

  @Override
  public void extractValues(final ILocationList source, final int position, final Object[] buffer) {
    for (int i = 0; i < getPatternCount(); i++) {
      buffer[i] = source.getCoordinate(position, getHierarchy(i), getLevel(i));
    }
  }

  @Override
  public ILocation generate(final Object[] expressedCoordinates) {
    // The argument must carry exactly one value per pattern index.
    if (2 * expressedCoordinates.length != this.patternToLocation.length) {
      throw new IllegalArgumentException("A child location must express all " + this.patternToLocation.length / 2
          + " missing coordinates, was " + this.patternToLocation.length);
    }
    // The sub-location keeps this pattern, which lets contains recognise it by identity.
    return new SubLocation(this, expressedCoordinates);
  }

  @Override
  public ILocation generate(final ILocationList source, final int position) {
    // A fresh array is filled from the list entry at the given position and then checked by
    // generate(Object[]).
    final Object[] expressedCoordinates = new Object[getPatternCount()];
    extractValues(source, position, expressedCoordinates);
    return generate(expressedCoordinates);
  }

  @Override
  public ILocation generate(IHierarchicalMapping mapping,
      final int[] expressedCoordinates) {
    if (2 * expressedCoordinates.length != this.patternToLocation.length) {
      throw new IllegalArgumentException("A child location must express all " + this.patternToLocation.length / 2
          + " missing coordinates, was " + this.patternToLocation.length);
    }
    // Int coordinates are passed with the mapping and this pattern to PointLocation after the same
    // length check.
    return new PointLocation(mapping, this, expressedCoordinates);
  }

  @Override
  public Object[][] arrayCopy() {
    // Starts from the reference copy and, when depths are known, widens it. Missing rows get an
    // array of the pattern depth when that depth is positive, and shorter rows are extended with
    // null slots by Arrays.copyOf.
    final Object[][] arrayCopy = this.reference.arrayCopy();
    if (null != this.locationDepth) {
      for (int i = 0; i < this.locationDepth.length; i++) {
        if (arrayCopy[i] == null) {
          if (this.locationDepth[i] > 0) {
            arrayCopy[i] = new Object[this.locationDepth[i]];
          }
        } else if (this.locationDepth[i] > arrayCopy[i].length) {
          arrayCopy[i] = Arrays.copyOf(arrayCopy[i], this.locationDepth[i]);
        }
      }
    }
    return arrayCopy;
  }

  @Override
  public ILocation intersect(final ILocation locationToIntersect) {
    // Consistency
    final int hierarchyCount = locationToIntersect.getHierarchyCount();
    // The location must have as many hierarchies as the pattern has rows.
    if (hierarchyCount != this.locationToPattern.length) {
      throw new IllegalArgumentException("Incompatible location. The location " + locationToIntersect
          + " does not cover the current pattern " + this);
    }

    final Object[] expressedCoordinates = new Object[getPatternCount()];
    int expressedCoordinatesCursor = 0;
    for (int d = 0; d < hierarchyCount; d++) {
      // Consistency
      final int childLocationLevelDepth = locationToIntersect.getLevelDepth(d);
      final int parentLevelDepth = getLevelDepth(d);
      // The location may be deeper than the pattern in a hierarchy but never shallower; levels
      // past the pattern depth are ignored.
      if (childLocationLevelDepth < parentLevelDepth) {
        throw new IllegalArgumentException("Incompatible location. The location " + locationToIntersect
            + " does not cover the current pattern " + this);
      }

      // Levels are visited in the order used to assign pattern indices, so the cursor matches each
      // pattern index.
      for (int l = 0; l < parentLevelDepth; l++) {
        // Consistency
        final Object childCoordinate = locationToIntersect.getCoordinate(d, l);

        // Is this position a pattern ?
        if ((null != this.locationToPattern[d]) && l < this.locationToPattern[d].length
            && (this.locationToPattern[d][l] >= 0)) {
          expressedCoordinates[expressedCoordinatesCursor++] = childCoordinate;
        } else {
          // Consistency
          final Object parentCoordinate = this.reference.getCoordinate(d, l);
          // A fixed position must match the reference, with Objects.equals treating two nulls as
          // equal.
          if (!Objects.equals(parentCoordinate, childCoordinate)) {
            throw new IllegalArgumentException("Incompatible location. The location " + locationToIntersect
                + " does not cover the current pattern " + this);
          }
        }
      }
    }
    // Example: with reference [[a, x]] and pattern position (0,1), intersecting [[a, b]] yields
    // generate({b}), while [[c, b]] throws.
    return generate(expressedCoordinates);
  }

  @Override
  public boolean contains(final ILocation loc) {
    // Fast path for a location generated from this very pattern instance.
    if (loc instanceof AbstractSubLocation abstractSubLocation && abstractSubLocation.getLocationPattern() == this) {
      return true;
    }
    final int hierarchyCount = getHierarchyCount();
    if (hierarchyCount != loc.getHierarchyCount()) {
      return false;
    }

    for (int d = 0; d < hierarchyCount; d++) {
      // Unlike intersect, contains requires equal depths in every hierarchy.
      if (getLevelDepth(d) != loc.getLevelDepth(d)) {
        return false;
      }
    }

    for (int h = 0; h < hierarchyCount; h++) {
      final int levelDepth = getLevelDepth(h);
      final int[] hierToPattern = this.locationToPattern[h];
      for (int l = 0; l < levelDepth; l++) {

        // if coordinate is not in pattern check equality
        if (hierToPattern == null || l >= hierToPattern.length || hierToPattern[l] < 0) {
          final Object coord1 = this.reference.getCoordinate(h, l);
          final Object coord2 = loc.getCoordinate(h, l);
          // Null-aware equality on fixed positions only; pattern positions accept any coordinate.
          if ((coord1 == null && coord2 != null) || (coord1 != null && !coord1.equals(coord2))) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  public ILocation getReference() {
    return this.reference;
  }

  private int computePartialHashCode() {
    // Starts from the reference hash and subtracts one term per pattern position that lies within
    // the reference depth: hashMix(hier, level) times the coordinate hash, or times a fixed
    // constant when the coordinate is null. Positions deeper than the reference contribute
    // nothing.
    int partial = this.reference.hashCode();
    final int patternCount = getPatternCount();
    for (int c = 0; c < patternCount; c++) {
      final int hier = this.patternToLocation[c << 1];
      final int level = this.patternToLocation[(c << 1) + 1];
      if (this.reference.getLevelDepth(hier) > level) {
        final Object refCoord = this.reference.getCoordinate(hier, level);
        if (refCoord != null) {
          partial -= InternalLocationUtil.hashMix(hier, level) * refCoord.hashCode();
        } else {
          partial -= InternalLocationUtil.hashMix(hier, level) * -559038737;
        }
      }
    }
    return partial;
  }

  @Override
  public int hashCode() {
    return partialHashCode;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match is required, so subclasses of the interface never compare equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final LocationPattern other = (LocationPattern) obj;
    if (getPatternCount() != other.getPatternCount()) {
      return false;
    }
    if (this.reference.getHierarchyCount() != other.getReference().getHierarchyCount()) {
      return false;
    }

    // Compares depths and then coordinates through getCoordinate, which reads pattern positions as
    // null. Only fixed values and depths are compared position by position.
    for (int d = 0; d < this.reference.getHierarchyCount(); d++) {
      final int lDepth = getLevelDepth(d);
      final int olDepth = other.getLevelDepth(d);
      if (lDepth != olDepth) {
        return false;
      }
      for (int l = 0; l < lDepth; l++) {
        final Object coord = getCoordinate(d, l);
        final Object oCoord = other.getCoordinate(d, l);
        if (!Objects.equals(coord, oCoord)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Gives the reference coordinate at a fixed position and null at a pattern position.
   */
  private Object getCoordinate(final int hierarchy, final int level) {
    if (this.locationToPattern[hierarchy] == null
        || level >= this.locationToPattern[hierarchy].length
        || this.locationToPattern[hierarchy][level] < 0) {
      return this.reference.getCoordinate(hierarchy, level);
    }
    return null;
  }

  @Override
  public String toString() {
    // Only the reference is printed, not the pattern positions.
    return "LocationPattern [reference=" + this.reference + "]";
  }

}
