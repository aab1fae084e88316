package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListReductionFilterFactory;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.impl.APointLocationListReader;
import com.ixdaro.activepivot.core.impl.private_.impl.PointLocationListReader;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IPointListReductionFilter;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.IWritableIntegerArrayDictionary;

import java.util.Collection;
import java.util.Objects;

/**
 * {@link IPointLocationList} implementation.
 *
 * The exact implementation of the list is, in fact, a Dictionary of locations. Internally, every
 * location is mapped to a position chosen by the dictionary. Obviously, such
 * a structure can contain each location only once.
 */
public class PointLocationList implements IPointLocationList {

  /** Shared scope location of the locations of the list */
  protected final IScopeLocation scope;

  /** Underlying storage of the list */
  protected final IFixedLengthIntegerArrayDictionary points;

  /**
   * Expanded scope location if the scope location of the point location contains all coordinates of
   * the mapping
   */
  protected final int[] pointPattern;

  /** Whether the Point location list is composed of point locations only */
  protected final boolean isValidPointPattern;

  /**
   * Constructor.
   *
   * @param scope Shared scope location
   * @param points Underlying storage of the points
   */
  public PointLocationList(
      final IScopeLocation scope, final IFixedLengthIntegerArrayDictionary points) {
    this.scope = scope;
    this.points = points;

    // The scope must be a range location; otherwise the constructor throws.
    if (!scope.getCleansedLocation().isRange()) {
      throw new IllegalArgumentException(
          "Cannot create on a non-range scope: " + scope.getCleansedLocation());
    }

    if (scope.getPoint() != null) {
      this.isValidPointPattern = true;
      this.pointPattern = scope.getPoint();
    } else {
      this.isValidPointPattern = false;
      // With no point from the scope, fixed coordinates keep 0 and are read from the cleansed
      // scope location on each access. Unexpressed and range coordinates get their own markers,
      // range ones numbered in mapping order as PointLocationBuilder does, since a scope without
      // a point gives no range coordinates.
      this.pointPattern = new int[scope.getHierarchicalMapping().getCoordinateCount()];
      final IHierarchicalMapping mapping = scope.getHierarchicalMapping();
      final ILocation cleansed = scope.getCleansedLocation();
      int rangeIdx = 0;
      for (int m = 0; m < this.pointPattern.length; ++m) {
        final int h = mapping.getHierarchyIndex(m) - 1;
        final int l = mapping.getLevelIndex(m);
        if (l >= cleansed.getLevelDepth(h)) {
          this.pointPattern[m] = -1;
        } else if (cleansed.getCoordinate(h, l) == null
            || cleansed.getCoordinate(h, l) instanceof Collection) {
          this.pointPattern[m] = -(rangeIdx++) - 2;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int size() {
    return this.points.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IScopeLocation getScope() {
    return this.scope;
  }

  /**
   * Returns the underlying dictionary of the PointLocationList.
   *
   * @return the underlying dictionary
   */
  public IFixedLengthIntegerArrayDictionary getPoints() {
    return this.points;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return this.scope.getHierarchicalMapping();
  }

  /**
   * Returns the range coordinates of the scope.
   *
   * @return the mapping indexes of the expressed coordinates
   */
  public int[] getExpressedCoordinates() {
    return this.scope.getRangeCoordinates();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCoordinateExpressed(final int mappingIdx) {
    // Each pattern entry is -1 for an unexpressed coordinate, a dictionary position (>= 0) for a
    // coordinate fixed by the scope, or -(i + 2) for the range coordinate stored at index i of
    // each point. For example, -2 maps to stored index 0 and -5 to stored index 3.
    return this.pointPattern[mappingIdx] != -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getIndex(final ILocation location) {
    // A reader over this same list already knows its position, so no dictionary lookup is needed.
    if (location instanceof final APointLocationListReader loc && loc.getPoints() == this) {

      return loc.getPosition();
    } else {
      final int[] expressedValues =
          InternalLocationUtil.extractDictionarizedValues(this.scope, location, false);

      // The location cannot be expressed in this scope, so it is reported as absent.
      if (expressedValues == null) {
        return -1;
      } else {
        return this.points.getPosition(expressedValues);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getCoordinate(final int position, final int hierarchyIdx, final int levelIdx) {
    final IHierarchicalMapping mapping = this.scope.getHierarchicalMapping();

    // Level 0 of a hierarchy with an all member is never stored, so it is answered before any
    // mapping lookup.
    if (levelIdx == 0 && mapping.hierarchyHasAll(hierarchyIdx + 1)) {
      return "AllMember";
    }

    // Mapping hierarchy indexes are shifted by one compared to location ones.
    final int mappingIdx = mapping.getCoordinate(hierarchyIdx + 1, levelIdx);

    final int dicCoord = this.pointPattern[mappingIdx];
    if (dicCoord >= 0) {
      // Coordinate called is singled
      return this.scope.getCleansedLocation().getCoordinate(hierarchyIdx, levelIdx);
    } else if (dicCoord < -1) {
      // Coordinate called is range and expressed
      final int pointIdx = -dicCoord - 2;

      // read coord in the stores loc pattern
      final IDictionary<?> dic = mapping.getDictionaries()[mappingIdx];
      final int coord = this.points.readCoordinate(position, pointIdx);
      // A negative stored value is returned as a null coordinate rather than read from the
      // dictionary.
      return coord >= 0 ? dic.read(coord) : null;
    } else {
      throw new IxdaRoRuntimeException(
          "Trying to access illegal coordinate (h="
              + hierarchyIdx
              + ",l="
              + levelIdx
              + ") for location "
              + new PointLocationListReader(this, position));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDictionarizedCoordinate(final int position, final int mappingIdx) {
    final int dicCoord = this.pointPattern[mappingIdx];
    if (dicCoord >= 0) {
      // Only a pattern taken from the scope holds real dictionary positions. Otherwise the value
      // is looked up in the dictionary from the scope coordinate each time.
      if (this.isValidPointPattern) {
        return dicCoord;
      } else {
        final IHierarchicalMapping mapping = this.scope.getHierarchicalMapping();
        final Object coord =
            this.scope
                .getCleansedLocation()
                .getCoordinate(mapping.getHierarchyIndex(mappingIdx) - 1,
                    mapping.getLevelIndex(mappingIdx));
        final int pos = mapping.getDictionaries()[mappingIdx].getPosition(coord);

        if (pos >= 0) {
          return pos;
        } else {
          throw new IxdaRoRuntimeException(
              "Unknown coordinate for level "
                  + mapping.getLevelInfo(mappingIdx)
                  + ": "
                  + coord);
        }
      }
    } else if (dicCoord < -1) {
      final int pointIdx = -dicCoord - 2;
      // The stored array of a point is indexed by range coordinate position, not by mapping index.
      return this.points.readCoordinate(position, pointIdx);
    } else {
      final IHierarchicalMapping mapping = this.scope.getHierarchicalMapping();
      final int hierarchyIdx = mapping.getHierarchyIndex(mappingIdx) - 1;
      final int levelIdx = mapping.getLevelIndex(mappingIdx);
      throw new IxdaRoRuntimeException(
          "Trying to access illegal coordinate (h="
              + hierarchyIdx
              + ",l="
              + levelIdx
              + ") for location "
              + new PointLocationListReader(this, position));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void forEachPoint(final IPointProcedure procedure) {
    final PointLocationListReader pointReader = new PointLocationListReader(this);

    final int maxPointId = this.size();
    for (int p = 0; p < maxPointId; ++p) {
      pointReader.setPosition(p);
      if (!procedure.execute(pointReader, p)) {
        // Iteration stops as soon as the procedure returns false.
        return; // A bit dirty but allows to exit
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int computeHashCode(final int position) {
    final IHierarchicalMapping mapping = this.scope.getHierarchicalMapping();
    final IDictionary<?>[] dictionaries = mapping.getDictionaries();
    // The hash starts from the scope pattern. Each range coordinate then adds hashMix(h, l) times
    // the coordinate hash, or times 0xDEADBEEF for null. These are the same terms
    // PointLocationBuilder subtracts from the scope hash.
    int hashCode = Objects.hashCode(this.scope.getPointLocationPattern());

    final int[] expressedCoordinates = this.scope.getRangeCoordinates();
    final int numCoords = expressedCoordinates.length;
    for (int c = 0; c < numCoords; ++c) {
      final int mappingIdx = expressedCoordinates[c];
      // Read the coordinate
      final Object coord = dictionaries[mappingIdx].read(this.points.readCoordinate(position, c));
      final int hier = mapping.getHierarchyIndex(mappingIdx) - 1;
      final int level = mapping.getLevelIndex(mappingIdx);
      final int coef = InternalLocationUtil.hashMix(hier, level);
      if (coord != null) {
        hashCode += coef * coord.hashCode();
      } else {
        hashCode += coef * 0xDEADBEEF;
      }
    }
    return hashCode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int mapLocation(final ILocation location) {
    if (location instanceof final APointLocationListReader loc && loc.getPoints() == this) {

      // Result caching
      return loc.getPosition();
    } else {
      final int[] expressedValues =
          InternalLocationUtil.extractDictionarizedValues(this.scope, location, false);

      if (expressedValues == null) {
        return -1;
      } else {
        // The lookup runs without a lock, so only the insertion of a new point takes the lock on
        // the points.
        final int position = this.points.getPosition(expressedValues);
        if (position >= 0) {
          return position;
        }
        synchronized (this.points) {
          // Computations are forced to be sequential
          return this.points.map(expressedValues);
        }
      }
    }
  }

  @Override
  public long mapLocationInScope(final IPointLocationReader pointLoc, final int[] buffer) {
    // The buffer needs one slot per range coordinate, in scope order; createMappingBuffer returns
    // one of that size.
    assert buffer != null && buffer.length == this.scope.getRangeCoordinates().length;

    final int[] rangeCoords =
        this.scope.getRangeCoordinates(); // Mapping of the re-usable buffer size to the mapping
    final int numRangeCoords = rangeCoords.length;
    for (int i = 0; i < numRangeCoords; i++) {
      // Each entry must be the reader's dictionary position for that range coordinate, in the same
      // order the points are stored.
      buffer[i] = pointLoc.getDictionarizedCoordinate((rangeCoords[i]));
    }

    final IWritableIntegerArrayDictionary pointsDic = this.points;

    long retVal = pointsDic.getPosition(buffer);

    if (retVal >= 0) {
      // The coordinates belong to a pre-computed point of the scope
      return Bits.setFlags(retVal, 17179869184L);
    } else {
      synchronized (this.points) {
        // Computations are forced to be sequential
        retVal = pointsDic.mapWithFlags(buffer);
      }
    }
    return retVal;
  }

  @Override
  public int[] createMappingBuffer() {
    return new int[this.scope.getRangeCoordinates().length];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PointLocationList clone() {
    // Perform a deep copy of the points; the scope is shared
    return new PointLocationList(this.scope, this.points.deepCopy());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object[][] arrayCopy(final int position) {
    // Start from the scope coordinates, then overwrite only the range positions with this point's
    // values.
    final Object[][] parentArray = this.scope.getCleansedLocation().arrayCopy();

    final IHierarchicalMapping mapping = this.scope.getHierarchicalMapping();
    final IDictionary<?>[] dictionaries = mapping.getDictionaries();

    final int[] expressedCoordinates = this.scope.getRangeCoordinates();
    final int numCoords = expressedCoordinates.length;
    for (int c = 0; c < numCoords; ++c) {
      final int mappingIdx = expressedCoordinates[c];

      // Read the coordinate
      final Object coord = dictionaries[mappingIdx].read(this.points.readCoordinate(position, c));
      parentArray[mapping.getHierarchyIndex(mappingIdx) - 1][mapping.getLevelIndex(mappingIdx)] =
          coord;
    }
    return parentArray;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IPointLocationList expandScope(final IScopeLocation expandedScope) {
    // Allow to expand the scope of a list of points
    // Its underlying storage is unchanged as all unknown points are repaired on the fly
    return new PointLocationList(expandedScope, this.points);
  }

  /**
   * Gets the position of the given coordinates when they already exist, or maps them to a new
   * position.
   *
   * @param coords Expressed values of the location for the current points list
   * @return <code>int</code>
   */
  protected int mapCoordinates(final int[] coords) {

    // Lookup without synchronization first, the mapping is only synchronized when needed
    int locId = this.points.getPosition(coords);

    // A position that already exists is returned without taking the lock.
    if (locId >= 0) {
      return locId; // still valid id, no need of synchronizing
    } else {
      synchronized (this.points) {
        // Computations are forced to be sequential
        return this.points.map(coords);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    this.forEachPoint(
        (pointReader, rowId) -> {
          b.append(pointReader);
          // No separator is added after the last point.
          if (rowId < this.size() - 1) {
            b.append(", ");
          }
          return true;
        });

    return b.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IPointListReductionFilter createReductionFilter(final IScopeLocation reducedScope) {
    return PointListReductionFilterFactory.newInstance(this.scope, reducedScope);
  }
}
