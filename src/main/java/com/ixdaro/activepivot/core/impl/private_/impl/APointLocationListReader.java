package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;

import lombok.Getter;

/**
 * Abstract {@link IPointLocationReader} implementation based on an {@link IPointLocationList}
 * instance.
 */
@Getter
public abstract class APointLocationListReader implements IPointLocationReader {

  /** Underlying points instance */
  protected final IPointLocationList points;

  protected APointLocationListReader(final IPointLocationList points) {
    this.points = points;
  }

  /**
   * @return The expressed values of the location. Should be overridden if the value of the location
   *     is a range coordinate.
   */
  @Override
  public int[] getExpressedValues() {
    // Returns null when no point pattern is available. Otherwise, each range coordinate index is
    // resolved at the current position.
    final IPointLocationPattern pattern = this.getPointLocationPattern();
    if (pattern == null) {
      return null;
    }
    final int[] rangeCoords = pattern.getRangeCoordinates();
    final int[] rangeValues = new int[rangeCoords.length];
    for (int i = 0; i < rangeValues.length; i++) {
      // Each entry is the dictionarized value for the mapping index listed in the pattern. The
      // output order follows getRangeCoordinates().
      rangeValues[i] = this.getDictionarizedCoordinate(rangeCoords[i]);
    }
    return rangeValues;
  }

  /**
   * @return The position in the underlying point list of the location tracked by this
   *     location-first reader. It is typically either the position of the cell in its parent point
   *     location, or the position of a leaf child in a cell product of several range leaf
   *     children.
   */
  public abstract int getPosition();

  @Override
  public int getHierarchyCount() {
    // The shape comes from the scope's cleansed location, which is shared by every position in the
    // list.
    return this.points.getScope().getCleansedLocation().getHierarchyCount();
  }

  @Override
  public int getLevelDepth(final int _hierarchyIdx) {
    return this.points.getScope().getCleansedLocation().getLevelDepth(_hierarchyIdx);
  }

  @Override
  public Object getCoordinate(final int _hierarchyIdx, final int _levelIdx) {
    // Coordinates are read at getPosition(). Moving the reader therefore changes what this
    // location reports.
    return this.points.getCoordinate(this.getPosition(), _hierarchyIdx, _levelIdx);
  }

  @Override
  public int getDictionarizedCoordinate(final int _mappingIdx) {
    return this.points.getDictionarizedCoordinate(this.getPosition(), _mappingIdx);
  }

  @Override
  public boolean isCoordinateExpressed(final int _mappingIdx) {
    // This depends only on the list, not on the position, so it is the same for every point.
    return this.points.isCoordinateExpressed(_mappingIdx);
  }

  @Override
  public Object[][] arrayCopy() {
    return this.points.arrayCopy(this.getPosition());
  }

  @Override
  public boolean isRange() {
    // A point list holds only point locations, never ranges.
    return false;
  }

  @Override
  public String toString() {
    return InternalLocationUtil.locationToString(this);
  }

  @Override
  public ILocationPattern createPattern(final boolean[][] _pattern) {
    return new LocationPattern(this, _pattern);
  }

  @Override
  public ILocationPattern createRangeCoordPattern() {
    return new LocationPattern(this);
  }

  @Override
  public abstract int hashCode();

  @Override
  public boolean equals(final Object _obj) {
    if (_obj == null) {
      return false;
    }
    if (_obj == this) {
      return true;
    }
    if (!(_obj instanceof ILocation)) {
      return false;
    }
    // Any ILocation with the same coordinates is equal, whatever its concrete class.
    return InternalLocationUtil.equals(this, (ILocation) _obj);
  }
}
