package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Builder of location. This builder allows to modify the levels associated to an initial
 * coordinate.
 */
public class LocationBuilder implements ILocationBuilder {

  /** The initial location */
  protected final ILocation baseLocation;

  /** The coordinate modified in this builder. It's path associated to a hierarchy index */
  protected final TIntObjectMap<Object[]> modifiedCoordinates;

  /**
   * The list of hierarchies where the coordinate is a range. This builder assumes that there will
   * be some resolution between the different members of a range. Therefore, it deems itself to
   * represent a range coordinate whenever it has <b>path</b> for which some coordinate is a range.
   */
  protected final TIntSet rangeHierarchies;

  /** The mask of {@link ILocationBuilder.OperationFlag}. To control the operation allowed. */
  protected final int controlMask;

  /**
   * Constructor.
   *
   * @param baseLocation the initial location
   * @param rangeHierarchies the hierarchies where the initial location is a range
   * @param controlMask the control mask
   */
  private LocationBuilder(ILocation baseLocation, TIntSet rangeHierarchies, int controlMask) {
    this.baseLocation = baseLocation;
    this.modifiedCoordinates = new TIntObjectHashMap<>();
    this.rangeHierarchies = rangeHierarchies;
    this.controlMask = controlMask;
  }

  @Override
  public ILocation getBaseLocation() {
    return this.baseLocation;
  }

  @Override
  public int getHierarchyCount() {
    return this.baseLocation.getHierarchyCount();
  }

  @Override
  public int getLevelDepth(final int hierarchyIndex) {
    Object[] modifiedPath = this.modifiedCoordinates.get(hierarchyIndex);
    if (modifiedPath != null) {
      return modifiedPath.length;
    } else {
      return this.baseLocation.getLevelDepth(hierarchyIndex);
    }
  }

  @Override
  public boolean isRange() {
    return !this.rangeHierarchies.isEmpty();
  }

  @Override
  public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
    final Object[] modifiedPath = this.modifiedCoordinates.get(hierarchyIndex);
    if (modifiedPath != null) {
      return modifiedPath[levelIndex];
    } else {
      return this.baseLocation.getCoordinate(hierarchyIndex, levelIndex);
    }
  }

  /**
   * Sets a new coordinate onto the base location. Such operation can only be done if the
   * corresponding flag is allowed. This location should not be considered cleansed after this
   * operation.
   *
   * @param hierarchyIdx the hierarchy index
   * @param levelIdx the level index
   * @param coordinate the coordinate of this level. A null coordinate must be considered as the "
   *     <i>default member of the level</i>".
   * @return this, for method chaining
   */
  @Override
  public LocationBuilder setCoordinate(
      final int hierarchyIdx, final int levelIdx, final Object coordinate) {
    // Expansion is checked first, so a level beyond the base depth reports the expand error rather
    // than a modify error.
    if (!canExpand(hierarchyIdx, levelIdx)) {
      // Can't expand the location
      throw new UnsupportedOperationException(
          "This builder forbids to expand the initial location to level #"
              + hierarchyIdx
              + "/"
              + levelIdx
              + ". Initial location = "
              + this.baseLocation);
    }
    if (!canModify(hierarchyIdx, levelIdx, coordinate)) {
      // Can't modify the location
      throw new UnsupportedOperationException(
          "This builder forbids to modify the initial location on level #"
              + hierarchyIdx
              + "/"
              + levelIdx
              + ". Initial location = "
              + this.baseLocation);
    }

    Object[] path = this.modifiedCoordinates.get(hierarchyIdx);
    if (path == null) {
      // No modification was applied on this coordinate, create the path
      path = new Object[Math.max(levelIdx + 1, this.baseLocation.getLevelDepth(hierarchyIdx))];

      // Copies the base coordinates; if the base is shallower than levelIdx, the levels in
      // between stay null, meaning the default member.
      int maxDepth = this.baseLocation.getLevelDepth(hierarchyIdx);
      for (int depth = 0; depth < maxDepth; depth++) {
        // get the level coordinate
        path[depth] = this.baseLocation.getCoordinate(hierarchyIdx, depth);
      }
      // The new coordinate replaces any base coordinate at this level; deeper base levels are
      // kept.
      path[levelIdx] = coordinate;
      // override the path with the modified coordinate of the hierarchy
      this.modifiedCoordinates.put(hierarchyIdx, path);
    } else if (path.length <= levelIdx) {
      // Extend the modified path: the coordinates between its previous end and the
      // new level are left null.
      path = Arrays.copyOf(path, levelIdx + 1);
      path[levelIdx] = coordinate;
      this.modifiedCoordinates.put(hierarchyIdx, path);
    } else {
      // Just update the modified coordinate
      path[levelIdx] = coordinate;
    }
    // check if last coordinate inserted transforms the builder as a range
    if (LocationUtil.isRangeMember(coordinate) || isRangePath(path)) {
      this.rangeHierarchies.add(hierarchyIdx);
    } else {
      this.rangeHierarchies.remove(hierarchyIdx);
    }

    return this;
  }

  /**
   * Simpler form of {@link #setCoordinate(int, int, Object)} that don't need to set the actual
   * coordinate. In some cases we don't want to exactly want to set a coordinate, instead to make
   * this coordinate being null, hence to make to level being the default member.
   *
   * @param levelInfo the level info of the hierarchy to deepen in
   * @return this, for method chaining
   */
  @Override
  public LocationBuilder expandToLevel(ILevelInfo levelInfo) {
    // Hierarchy ordinals start one higher than the location's hierarchy index, hence the minus
    // one.
    final int hierarchyIdx = levelInfo.getHierarchyInfo().getOrdinal() - 1;
    final int levelIdx = levelInfo.getOrdinal();
    if (!canExpand(hierarchyIdx, levelIdx)) {
      // Can't expand the location
      throw new UnsupportedOperationException(
          "This builder forbids to expand the initial location to level "
              + levelInfo.getDetails()
              + ". Initial location = "
              + this.baseLocation);
    }
    // Only deepens; a location already at or past this level is left untouched.
    if (getLevelDepth(hierarchyIdx) <= levelIdx) {
      // Expand locations with null coordinates
      setCoordinate(hierarchyIdx, levelIdx, null);
    }
    return this;
  }

  /**
   * Simple method to remove unused coordinate on the path. You can use this method only is the
   * corresponding flag is allowed.
   *
   * @param levelInfo the level info
   * @return this, for method chaining
   */
  @Override
  public LocationBuilder restrictToLevel(final ILevelInfo levelInfo) {
    final int hierarchyIdx = levelInfo.getHierarchyInfo().getOrdinal() - 1;
    // Restricting a path that is already no deeper than the level needs no flag; for example base
    // depth 2 and level ordinal 1 gives maxDepth 2 and is always allowed.
    if (!canRestrict(hierarchyIdx, levelInfo.getOrdinal())) {
      throw new UnsupportedOperationException(
          "This builder forbids to reduce the initial location to level "
              + levelInfo.getDetails()
              + ". Initial location = "
              + this.baseLocation);
    }

    final Object[] path = this.modifiedCoordinates.get(hierarchyIdx);
    // extract the maximum depth, that is the length of coordinate
    final int maxDepth = levelInfo.getOrdinal() + 1;
    if (path != null) {
      // A modified path already short enough is kept as is; restricting never lengthens it.
      if (path.length > maxDepth) {
        // The modified path is deeper than asked, reduce it
        final Object[] newPath = Arrays.copyOf(path, maxDepth);
        this.modifiedCoordinates.put(hierarchyIdx, newPath);
        if (isRangePath(newPath)) {
          this.rangeHierarchies.add(hierarchyIdx);
        } else {
          this.rangeHierarchies.remove(hierarchyIdx);
        }
      }
    } else {
      // No modification has been made so far
      if (this.baseLocation.getLevelDepth(hierarchyIdx) > maxDepth) {
        // Create the path as asked
        final Object[] newPath = new Object[maxDepth];

        boolean isRange = false;
        for (int i = 0; i < maxDepth; i++) {
          newPath[i] = this.baseLocation.getCoordinate(hierarchyIdx, i);
          // Only the kept levels are scanned, so a range coordinate cut off below maxDepth no
          // longer makes this hierarchy a range.
          isRange |= LocationUtil.isRangeMember(newPath[i]);
        }
        this.modifiedCoordinates.put(hierarchyIdx, newPath);
        if (isRange) {
          this.rangeHierarchies.add(hierarchyIdx);
        } else {
          this.rangeHierarchies.remove(hierarchyIdx);
        }
      }
    }
    return this;
  }

  @Override
  public ILocation build() {
    return new Location(arrayCopy());
  }

  @Override
  public ILocation buildCleansed(final IHierarchicalMapping mapping) {
    final ILocation cleansedLocation =
        InternalLocationUtil.cleanseLocation(this, mapping, false);
    // Cleansing may return this builder unchanged; a fresh location is built then, so the caller
    // never receives the mutable builder.
    return cleansedLocation == this ? build() : cleansedLocation;
  }

  @Override
  public Object[][] arrayCopy() {
    // Get a proper location array.
    final Object[][] copy = new Object[getHierarchyCount()][];

    // Hierarchies are copied one by one; a hierarchy with no modification is rebuilt from the base
    // coordinates.
    final int maxH = this.baseLocation.getHierarchyCount();

    for (int hierarchyIdx = 0; hierarchyIdx < maxH; hierarchyIdx++) {
      final Object[] path = this.modifiedCoordinates.get(hierarchyIdx);

      if (path != null) {
        // Copy the path because subsequent modifications are made onto this builder's
        // buffer
        copy[hierarchyIdx] = Arrays.copyOf(path, path.length);
      } else {
        // Copy all coordinates of the base location
        final Object[] newPath =
            new Object[this.baseLocation.getLevelDepth(hierarchyIdx)];
        for (int levelIdx = 0; levelIdx < newPath.length; levelIdx++) {
          newPath[levelIdx] = this.baseLocation.getCoordinate(hierarchyIdx, levelIdx);
        }
        copy[hierarchyIdx] = newPath;
      }
    }

    return copy;
  }

  @Override
  public ILocationPattern createPattern(boolean[][] bitmask) {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ILocationPattern createRangeCoordPattern() {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public int hashCode() {
    // Uses identity hashing, matching equals, which only considers the same instance equal.
    return super.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    // A builder is equal only to itself; comparing it to a real location throws, so it cannot be
    // used where a location is expected in equality checks.
    if (obj == null) {
      return false;
    } else if (obj == this) {
      return true;
    } else if (obj instanceof ILocation && !(obj instanceof LocationBuilder)) {
      throw new UnsupportedOperationException(
          "Cannot test use this builder as a location and compare it to other location");
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + InternalLocationUtil.locationToString(this) + "}";
  }

  /**
   * Return true if at least on coordinate in path is a range member (an interval)
   *
   * @param path the path to test
   * @return true if at least one range coordinate, false otherwise.
   */
  protected boolean isRangePath(final Object[] path) {
    for (final Object member : path) {
      if (LocationUtil.isRangeMember(member)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Test if the expand flag is set or involve a new level modification.
   *
   * @param hierarchyIdx the hierarchy index of expansion
   * @param levelIdx the level index of expansion
   * @return true if the expansion is allowed
   */
  protected boolean canExpand(final int hierarchyIdx, final int levelIdx) {
    // Setting a level that already exists in the base is not an expansion, so the flag is only
    // required beyond the base depth.
    return this.baseLocation.getLevelDepth(hierarchyIdx) > levelIdx
        || ILocationBuilder.OperationFlag.EXPAND.isAllowed(this.controlMask);
  }

  /**
   * Test if the reduce flag is set.
   *
   * @param hierarchyIdx the hierarchy index of reduction
   * @param levelIdx the level index of reduction
   * @return true if the reduction is allowed
   */
  protected boolean canRestrict(final int hierarchyIdx, final int levelIdx) {
    return this.baseLocation.getLevelDepth(hierarchyIdx) <= levelIdx + 1
        || ILocationBuilder.OperationFlag.REDUCE.isAllowed(this.controlMask);
  }

  /**
   * Test if the underlying operation is a modification.
   *
   * @param hierarchyIdx the hierarchy index
   * @param levelIdx the level index
   * @param coordinate the coordinate to add in modification
   * @return true if the modification is allowed
   */
  protected boolean canModify(
      final int hierarchyIdx, final int levelIdx, final Object coordinate) {
    // Writing a level beyond the base, or writing the base's own value back, is not a modification
    // and needs no flag.
    return this.baseLocation.getLevelDepth(hierarchyIdx) <= levelIdx
        || Objects.equals(this.baseLocation.getCoordinate(hierarchyIdx, levelIdx), coordinate)
        || ILocationBuilder.OperationFlag.MODIFY.isAllowed(this.controlMask);
  }

  /**
   * Creates a location builder, so that the input location coordinates can be modified. The
   * builder starts as a range if the location is a range.
   *
   * @param baseLocation initial location
   * @param flags the allowed operations; all operations are allowed if none is given
   * @return builder of {@link ILocation}
   */
  public static ILocationBuilder createLocationBuilder(
      final ILocation baseLocation, final ILocationBuilder.OperationFlag... flags) {
    // Starts empty; filled below only when the base location is a range.
    final TIntSet rangeHierarchies = new QIntSet(-1);
    final int controlMask =
        ILocationBuilder.OperationFlag.toMask(
            flags == null || flags.length <= 0 ? ILocationBuilder.OperationFlag.values() : flags);

    // Records each hierarchy holding at least one range coordinate, so isRange matches the base
    // location before any change.
    if (baseLocation.isRange()) {
      final int maxH = baseLocation.getHierarchyCount();
      for (int hierarchyIdx = 0; hierarchyIdx < maxH; hierarchyIdx++) {
        final int maxL = baseLocation.getLevelDepth(hierarchyIdx);
        for (int levelIdx = 0; levelIdx < maxL; levelIdx++) {
          final Object coordinate = baseLocation.getCoordinate(hierarchyIdx, levelIdx);
          if (LocationUtil.isRangeMember(coordinate)) {
            // This builder represents a range, insert the hierarchy
            rangeHierarchies.add(hierarchyIdx);
            break;
          }
        }
      }
    }

    return new LocationBuilder(baseLocation, rangeHierarchies, controlMask);
  }
}
