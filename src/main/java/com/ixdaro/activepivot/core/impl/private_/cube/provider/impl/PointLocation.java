package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * An {@link ILocation} built from a pattern and the dictionarized coordinates of a point.
 *
 * <p>The hashcode is pre-computed.
 */
public class PointLocation implements ILocation {

  /** The mapping used to read the coordinates. */
  final IHierarchicalMapping mapping;
  /** The pattern the point is expressed against. */
  final ILocationPattern pattern;
  /**
   * All the coordinates related to the point.
   *
   * <p>There is a one to one relation with {@link #pattern}, each coordinate of the point
   * corresponds to a range coordinate in {@link #pattern}.
   */
  final int[] expressedCoordinates;
  /** True if the location has at least one range coordinate. */
  protected final boolean isRange;
  /** The hashCode. */
  final int hashCode;

  /**
   * Constructor.
   *
   * @param mapping The associated {@link IHierarchicalMapping mapping}.
   * @param pattern The related {@link ILocationPattern pattern}.
   * @param expressedCoordinates The expressed coordinates.
   */
  public PointLocation(
      final IHierarchicalMapping mapping,
      final ILocationPattern pattern,
      final int[] expressedCoordinates) {
    this.mapping = mapping;
    // The array is kept as given. Changing it later would change equals and the decoded
    // coordinates but not the precomputed hash.
    this.expressedCoordinates = expressedCoordinates;
    this.pattern = pattern;
    final int patternCount = pattern.getPatternCount();

    // There must be exactly one expressed coordinate per pattern entry. This is checked before the
    // loop below indexes both.
    if (null == expressedCoordinates || patternCount != expressedCoordinates.length) {
      throw new IllegalArgumentException(
          "Inadequate coordinates: "
              + Arrays.toString(expressedCoordinates)
              + " (pattern= "
              + pattern
              + ")");
    }
    final ILocation reference = pattern.getReference();

    // The hash starts from the reference's hash. For each pattern entry, the reference
    // coordinate's term is swapped for the point's term, so the whole location is not rehashed.
    int newHashCode = reference.hashCode();

    boolean range = !pattern.coversAllRangeCoords();
    for (int c = 0; c < expressedCoordinates.length; c++) {
      final int expressedCoordinate = expressedCoordinates[c];

      final int hier = pattern.getHierarchy(c);
      final int level = pattern.getLevel(c);
      // Mapping hierarchy indices are one higher than location hierarchy indices, as
      // getHierarchyCount also shows.
      final int globalCoordinate = mapping.getCoordinate(hier + 1, level);

      final Object coordinate =
          mapping.getDictionaries()[globalCoordinate].read(expressedCoordinate);

      // The reference contributes a term only for levels within its depth. Below that there is
      // nothing to subtract.
      if (reference.getLevelDepth(hier) > level) {
        // If the reference location has a range coordinate at the current level, remove it from
        // the hashcode.
        final Object refCoord = reference.getCoordinate(hier, level);
        if (refCoord != null) {
          newHashCode -= InternalLocationUtil.hashMix(hier, level) * refCoord.hashCode();
        } else {
          // A null reference coordinate is removed with the same constant that a null point
          // coordinate adds below, so the two terms cancel.
          newHashCode -= InternalLocationUtil.hashMix(hier, level) * 0xdeadbeef;
        }
      }

      if (coordinate != null) {
        newHashCode += InternalLocationUtil.hashMix(hier, level) * coordinate.hashCode();
      } else {
        newHashCode += InternalLocationUtil.hashMix(hier, level) * 0xdeadbeef;
      }

      // The location is a range if the pattern leaves a range coordinate uncovered, or if any
      // decoded coordinate is null or a collection.
      if (coordinate == null || coordinate instanceof Collection) {
        range = true;
      }
    }
    this.hashCode = newHashCode;
    this.isRange = range;
  }

  @Override
  public int getHierarchyCount() {
    return mapping.getHierarchyCount() - 1;
  }

  @Override
  public int getLevelDepth(int hierarchyIndex) {
    return this.pattern.getReference().getLevelDepth(hierarchyIndex);
  }

  @Override
  public Object getCoordinate(int hierarchyIndex, int levelIndex) {
    // -1 means the level is not in the pattern, so the fixed value comes from the reference.
    final int rangeCoordPosition = this.pattern.getPatternIndex(hierarchyIndex, levelIndex);
    // All of the levels of the first hierarchy (MeasureHierarchy) should not be taken into account.
    if (rangeCoordPosition == -1) {
      return this.pattern.getReference().getCoordinate(hierarchyIndex, levelIndex);
    } else {
      final int globalCoordinate = this.mapping.getCoordinate(hierarchyIndex + 1, levelIndex);
      final int expressedCoordinate = expressedCoordinates[rangeCoordPosition];
      return this.mapping.getDictionaries()[globalCoordinate].read(expressedCoordinate);
    }
  }

  @Override
  public Object[][] arrayCopy() {
    // The copy starts from the pattern's array. Each pattern entry is then overwritten with the
    // point's decoded value.
    final Object[][] parentArray = this.pattern.arrayCopy();
    final int patternCount = this.pattern.getPatternCount();
    for (int i = 0; i < patternCount; i++) {
      final int d = this.pattern.getHierarchy(i);
      final int l = this.pattern.getLevel(i);
      final int globalCoordinate = this.mapping.getCoordinate(d + 1, l);
      final int expressedCoordinate = this.expressedCoordinates[i];
      parentArray[d][l] = this.mapping.getDictionaries()[globalCoordinate].read(expressedCoordinate);
    }
    return parentArray;
  }

  @Override
  public boolean isRange() {
    return this.isRange;
  }

  @Override
  public ILocationPattern createPattern(final boolean[][] pattern) {
    return new LocationPattern(this, pattern);
  }

  @Override
  public ILocationPattern createRangeCoordPattern() {
    return new LocationPattern(this);
  }

  @Override
  public int hashCode() {
    return this.hashCode;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }

    if (obj instanceof PointLocation) {
      PointLocation pointLocation = (PointLocation) obj;
      // The fast path applies only to the very same pattern instance. It compares raw dictionary
      // ids. Any other location falls back to the general coordinate comparison.
      if (pointLocation.pattern == this.pattern) {
        return Arrays.equals(this.expressedCoordinates, pointLocation.expressedCoordinates);
      }
    }

    if (obj instanceof ILocation) {
      final ILocation location = (ILocation) obj;
      return InternalLocationUtil.equals(this, location);
    }

    return false;
  }

  @Override
  public String toString() {
    return InternalLocationUtil.locationToString(this);
  }
}
