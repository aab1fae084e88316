package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.impl.ImmutableSubPointLocation;
import com.ixdaro.activepivot.core.impl.private_.impl.MutableSubPointLocation;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.Generated;

/**
 * Concrete default implementation of {@link IPointLocationBuilder}.
 */
public class PointLocationBuilder implements IPointLocationBuilder {

  /** Mapping of the cube, useful to map coordinates */
  protected final IHierarchicalMapping mapping;

  /** Scope location, can be used to revert the location to that initial state */
  protected final ILocation scopeLocation;

  /** Initial hash code of the point at its scope initialization */
  protected final int partialHashCode;

  /** Initial expanded values of the point location at its scope initialization */
  protected final int[] scopePoint;

  /** Mapping coordinate for each expressed position of a point location */
  protected final int[] rangeCoordsToMappingIndexes;

  /** Temporary point location defined by the builder */
  protected final int[] rangeCoordValues;

  /** Location generated when {@link IPointLocationBuilder#buildWithoutReset()} is called */
  protected final MutableSubPointLocation reader;

  /**
   * Constructor.
   *
   * @param mapping Mapping on which build iterators
   * @param scope Scope of the locations
   */
  public PointLocationBuilder(final IHierarchicalMapping mapping, final ILocation scope) {
    this.mapping = mapping;
    this.scopeLocation = InternalLocationUtil.cleanseLocation(scope, mapping, false);

    final int numMappingCoords = mapping.getCoordinateCount();

    final TIntList rangeCoords = new TIntArrayList();
    this.scopePoint = new int[numMappingCoords];

    final long retValue =
        fillBuilderStructures(this.scopeLocation, mapping, numMappingCoords, rangeCoords, this.scopePoint);
    if (retValue == -1) {
      throw new IllegalArgumentException(
          "The scope location is incompatible with the mapping: " + this.scopeLocation);
    }
    this.partialHashCode = Bits.unpack2(retValue);
    this.rangeCoordsToMappingIndexes = rangeCoords.toArray();
    this.rangeCoordValues = new int[rangeCoords.size()];

    // By default, sub-points of the scope have value -1 for all coordinates
    this.reset();

    this.reader = new MutableSubPointLocation(this);
  }

  /**
   * Internal constructor.
   *
   * @param mapping Mapping of the cube
   * @param scopeLocation Cleaned scope of the builder
   * @param partialHashCode Variable part of the scope hash code
   * @param scopePoint Expanded values of the location
   * @param rangeCoordToMappingIndexes <coordinate index> (lower to higher idx in dimensions
   *                                   hierarchy/levels) -> <position in the scope patter> (0 to
   *                                   mapping hierarchy/level size)
   */
  public PointLocationBuilder(
      final IHierarchicalMapping mapping,
      final ILocation scopeLocation,
      final int partialHashCode,
      final int[] scopePoint,
      final int[] rangeCoordToMappingIndexes) {
    this.mapping = mapping;
    this.scopeLocation = scopeLocation;
    this.partialHashCode = partialHashCode;
    this.scopePoint = scopePoint;
    this.rangeCoordsToMappingIndexes = rangeCoordToMappingIndexes;
    this.rangeCoordValues = new int[this.rangeCoordsToMappingIndexes.length];

    // By default, sub-points have value -1 for all coordinates
    this.reset();

    this.reader = new MutableSubPointLocation(this);
  }

  /**
   * Creates a {@link PointLocationBuilder} from a location that is already cleansed and range.
   *
   * @param cleansedScope Range and cleansed location from which to create the builder.
   * @param mapping Mapping of the measure
   * @param drillable Size of the expanded values array
   * @return A {@link PointLocationBuilder} with input location as scope if every coordinate in it
   * has been dictionarized successfully, {@code null} otherwise.
   */
  public static final PointLocationBuilder createBuilderFromCleansedLocation(
      final ILocation cleansedScope, final IHierarchicalMapping mapping, final int drillable) {
    final TIntList rangeCoords = new TIntArrayList();
    final int[] scopePoint = new int[drillable];

    final long retValue =
        fillBuilderStructures(cleansedScope, mapping, drillable, rangeCoords, scopePoint);

    if (retValue == -1) {
      return null;
    }

    return new PointLocationBuilder(
        mapping, cleansedScope, Bits.unpack2(retValue), scopePoint, rangeCoords.toArray());
  }

  /**
   * Internal method used to initialize both builders with proper internal structures, which
   * preserves consistency between the two builders.
   *
   * @param cleansedScope Scope location to apply on the new builder
   * @param mapping Mapping to apply on the new builder
   * @param drillable Size of the point
   * @param rangeMappedIndices Buffer of coordinates indexed by position in the scope pattern.
   * @param pointPatternCopy Copy of the scope pointPattern that will be modified to define the new
   *                         scope
   * @return Packed partial hash code, or -1 if the location is incompatible with the mapping
   */
  @SuppressWarnings("unchecked")
  protected static final long fillBuilderStructures(
      final ILocation cleansedScope,
      final IHierarchicalMapping mapping,
      final int drillable,
      final TIntList rangeMappedIndices,
      final int[] pointPatternCopy) {
    // Position of the next range coordinate among the range coordinates
    int rangeCoordIndex = 0;

    int partialHashCode = cleansedScope.hashCode();

    for (int c = 0; c < drillable; ++c) {
      final int h = mapping.getHierarchyIndex(c) - 1;
      final int l = mapping.getLevelIndex(c);

      if (l < cleansedScope.getLevelDepth(h)) {
        final Object coord = cleansedScope.getCoordinate(h, l);
        if (coord == null) {
          pointPatternCopy[c] = -rangeCoordIndex - 2;
          rangeMappedIndices.add(c);

          rangeCoordIndex++;

          partialHashCode -= InternalLocationUtil.hashMix(h, l) * 0xDEADBEEF;
        } else if (coord instanceof Collection) {
          pointPatternCopy[c] = -rangeCoordIndex - 2;
          rangeMappedIndices.add(c);

          rangeCoordIndex++;
          partialHashCode -= InternalLocationUtil.hashMix(h, l) * coord.hashCode();
        } else if (mapping.getHierarchy(h + 1).isVirtual()) {
          pointPatternCopy[c] = ((IWritableDictionary<Object>) mapping.getDictionaries()[c]).map(coord);
        } else {
          final int dicCoord = mapping.getDictionaries()[c].getPosition(coord);
          if (dicCoord < 0) {
            // Incompatible location with the cube.
            return -1;
          }
          pointPatternCopy[c] = dicCoord;
        }
      } else {
        pointPatternCopy[c] = -1;
      }
    }

    return Bits.pack(0, partialHashCode);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ILocation getScope() {
    return this.scopeLocation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] getScopePoint() {
    return this.scopePoint;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] getRangeCoordinates() {
    return this.rangeCoordsToMappingIndexes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDictionarizedCoordinate(final int expressedPosition, final int value) {
    this.rangeCoordValues[expressedPosition] = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDictionarizedCoordinate(
      final int hierarchyIdx, final int levelIdx, final int value) {
    final int expressedPosition = this.getRangeCoordIndex(hierarchyIdx, levelIdx);
    if (expressedPosition < 0) {
      final ILevelInfo level = this.mapping.getLevels(hierarchyIdx + 1).get(levelIdx);
      throw new IllegalArgumentException(
          "Cannot set the value for a non-range level coordinates: " + level);
    } else {
      this.setDictionarizedCoordinate(expressedPosition, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCoordinate(final int expressedPosition, final Object value) {
    final int mappingIdx = this.rangeCoordsToMappingIndexes[expressedPosition];
    final IDictionary<Object> dic = this.mapping.getDictionaries()[mappingIdx];
    final int dicValue = dic.getPosition(value);
    if (dicValue < 0) {
      final IHierarchicalMapping currentMapping = this.mapping;
      final List<? extends ILevelInfo> levels =
          currentMapping.getLevels(currentMapping.getHierarchyIndex(mappingIdx));
      final ILevelInfo level = levels.get(currentMapping.getLevelIndex(mappingIdx));
      throw new IllegalArgumentException("Unknown value for level " + level + ": " + value);
    } else {
      this.setDictionarizedCoordinate(expressedPosition, dicValue);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCoordinate(final int hierarchyIdx, final int levelIdx, final Object value) {
    final int expressedPosition = this.getRangeCoordIndex(hierarchyIdx, levelIdx);
    if (expressedPosition < 0) {
      final ILevelInfo level = this.mapping.getLevels(hierarchyIdx + 1).get(levelIdx);
      throw new IllegalArgumentException(
          "Cannot set the value for a non-range level coordinates: " + level);
    } else {
      this.setCoordinate(expressedPosition, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean trySetCoordinate(final int expressedPosition, final Object value) {
    final int mappingIdx = this.rangeCoordsToMappingIndexes[expressedPosition];
    final IDictionary<Object> dic = this.mapping.getDictionaries()[mappingIdx];
    final int dicValue = dic.getPosition(value);
    if (dicValue < 0) {
      return false;
    } else {
      this.setDictionarizedCoordinate(expressedPosition, dicValue);
      return true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object readCoordinate(final int hierarchyIdx, final int levelIdx) {
    return this.reader.getCoordinate(hierarchyIdx, levelIdx);
  }

  @Override
  public int readDictionarizedCoordinate(int dictionaryIdx) {
    return reader.getDictionarizedCoordinate(dictionaryIdx);
  }

  public IPointLocationReader getReader() {
    return this.reader;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    Arrays.fill(this.rangeCoordValues, -1);
  }

  @Override
  public IPointLocation build() {
    final IPointLocation loc = this.buildWithoutReset().asImmutable();
    this.reset();
    return loc;
  }

  @Override
  public IPointLocationReader buildWithoutReset() {
    // Check if all coordinates have been set
    for (int i = 0; i < this.rangeCoordValues.length; i++) {
      if (this.rangeCoordValues[i] == -1) {
        final int mappingIndex = this.rangeCoordsToMappingIndexes[i];
        final ILevelInfo level =
            this.mapping
                .getLevels(this.mapping.getHierarchyIndex(mappingIndex))
                .get(this.mapping.getLevelIndex(mappingIndex));
        throw new IllegalStateException(
            "Cannot build the location with a range level coordinate not set : " + level);
      }
    }

    this.reader.resetLocation();

    return this.reader;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IPointLocation generate(final int[] rangeCoordValues) {
    return new ImmutableSubPointLocation(this, rangeCoordValues);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRangeCoordsCount() {
    return this.rangeCoordsToMappingIndexes.length;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getHierarchy(final int rangeCoordIdx) {
    // Hierarchy indexes of the mapping are shifted by one compared to the location ones
    final int mappingIdx = this.rangeCoordsToMappingIndexes[rangeCoordIdx];
    return this.mapping.getHierarchyIndex(mappingIdx) - 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLevel(final int rangeCoordIdx) {
    final int mappingIdx = this.rangeCoordsToMappingIndexes[rangeCoordIdx];
    return this.mapping.getLevelIndex(mappingIdx);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRangeCoordIndex(final int hierarchy, final int level) {
    if (level == 0 && this.mapping.hierarchyHasAll(hierarchy + 1)) {
      return -1;
    }

    final int mappingIdx = this.mapping.getCoordinate(hierarchy + 1, level);
    final int rangeCoordIdx = -this.scopePoint[mappingIdx] - 2;
    return rangeCoordIdx >= 0 ? rangeCoordIdx : -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean setCoordinatesFrom(final IPointLocationReader pointReader) {
    final int[] rangeCoordToMappingIndexes = this.rangeCoordsToMappingIndexes;

    boolean allCoordinatesExpressed = true;

    final int numRangeCoords = rangeCoordToMappingIndexes.length;
    for (int i = 0; i < numRangeCoords; i++) {
      final int mappingIdx = rangeCoordToMappingIndexes[i];

      if (pointReader.isCoordinateExpressed(mappingIdx)) {
        final int dicCoordinate = pointReader.getDictionarizedCoordinate(mappingIdx);
        if (dicCoordinate == -1) {
          allCoordinatesExpressed = false;
        } else {
          this.setDictionarizedCoordinate(i, dicCoordinate);
        }
      } else {
        allCoordinatesExpressed = false;
      }
    }

    return allCoordinatesExpressed;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean setCoordinatesFrom(final ILocation location) {
    if (location instanceof final IPointLocationReader pointLocationReader) {
      return this.setCoordinatesFrom(pointLocationReader);
    }

    boolean allCoordinatesExpressed = true;

    final int numWc = this.rangeCoordsToMappingIndexes.length;
    for (int i = 0; i < numWc; i++) {
      final int mappingIdx = this.rangeCoordsToMappingIndexes[i];

      final int h = this.mapping.getHierarchyIndex(mappingIdx) - 1;
      final int l = this.mapping.getLevelIndex(mappingIdx);

      /* Case Range coordinate */
      if (location.getLevelDepth(h) > l) {
        final Object coord = location.getCoordinate(h, l);

        if (coord == null) {
          allCoordinatesExpressed = false;
        } else {
          this.setCoordinate(i, coord);
        }
      } else {
        allCoordinatesExpressed = false;
      }
    }

    return allCoordinatesExpressed;
  }

  @Override
  public boolean contains(final ILocation loc) {
    final ILocation scopeLoc = this.scopeLocation;

    final int hierarchyCount = scopeLoc.getHierarchyCount();
    if (hierarchyCount != loc.getHierarchyCount()) {
      return false; // The location definitely does not match
    }

    // The depth of the location must match or it can already be eliminated
    for (int h = 0; h < hierarchyCount; h++) {
      if (scopeLoc.getLevelDepth(h) != loc.getLevelDepth(h)) {
        return false;
      }
    }

    for (int h = 0; h < hierarchyCount; h++) {
      final int levelDepth = scopeLoc.getLevelDepth(h);
      for (int l = 0; l < levelDepth; l++) {
        final Object refCoord = scopeLoc.getCoordinate(h, l);
        if (refCoord != null && !(refCoord instanceof Collection)) {
          final Object locCoord = loc.getCoordinate(h, l);
          if (!refCoord.equals(locCoord)) {
            return false;
          }
        } // else wildcard so no test
      }
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PointLocationBuilder createBuilder() {
    return new PointLocationBuilder(
        this.mapping,
        this.scopeLocation,
        this.partialHashCode,
        this.scopePoint,
        this.rangeCoordsToMappingIndexes);
  }

  @Override
  public int hashCode() {
    return this.partialHashCode;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof final PointLocationBuilder other) {
      return this.scopeLocation == other.scopeLocation || this.scopeLocation.equals(other.scopeLocation);
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return "PointLocationBuilder [scopeLocation=" + this.scopeLocation + ", reader=" + this.reader + "]";
  }

  @Generated
  public int[] getRangeCoordValues() {
    return this.rangeCoordValues;
  }
}
