package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.bitmap.impl.QfsBitmapIndex;
import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.ABitmapIndex;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.bitmap.internal.impl.FastLogicalQfsBitmap;
import com.ixdaro.tech.bitmap.internal.impl.QfsBitmap;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.ChunkedColumn;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import lombok.Generated;

/**
 * A {@link RangeLocationPlan} contains a set of {@link IScopeLocation locations} on which it is
 * possible to efficiently compute the superset of locations that are more general than a given
 * input location.
 *
 * <p>Using R coordinates wildcards (which are not managed by this base class but are by its
 * subclasses) to aggregate on each level, there are 2^R potential locations for a given raw
 * location coordinate in the raw cube, so in general case this {@link RangeLocationPlan} computes
 * the set of the superset of compatible locations and picks at the end the most specific ones.
 *
 * <p>Each distinct {@link ILocation} is allocated to a specific slot and the {@link IScopeLocation}
 * is stored in the corresponding slot in a list. A {@link QfsBitmap} in a two different kind of
 * structures are maintained to still efficiently compute the covering locations.
 *
 * <p>The first structure is an index over the integer representation of each coordinate of each
 * {@link ILocation} allocated to this {@link RangeLocationPlan}.
 *
 * <p>The second structure is a list of {@link QfsBitmap} to stores for each location, the set of
 * potentially covering locations. The index in this list is equal to the number of expressed
 * coordinates in the corresponding location. This list grows dynamically to accommodate the maximum
 * number of expressed coordinates in all the {@link ILocation locations} allocated to this {@link
 * RangeLocationPlan}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public sealed class RangeLocationPlan permits PrimitiveRangeLocationPlan {

  /** Logger. */
  private static final Logger LOGGER = Logger.getLogger(RangeLocationPlan.class.getName());

  /** The default size of chunks for scope columns. */
  public static final int DEFAULT_CHUNK_SIZE = 256;

  /** Maximum number of allowed locations. */
  protected final int maxSize;

  /** Maps the global id of a location to its internal representation. */
  protected final IWritableDictionary<ILocation> locations = new Dictionary<>();

  /** Maps the global id of a transportable scope location to the scope location itself. */
  protected final IColumn<IScopeLocation> scopeLocations =
      new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  /** Index over the expressed coordinates of the locations. */
  private final RangeLocationPlanBitmapIndex index;

  /** Maps for each potential number of expressed coordinates the set of compatible locations. */
  protected final List<QfsBitmap> expressedCoordinatesIdx = new ArrayList<>();

  /**
   * Constructor.
   *
   * @param hmapping The hierarchical mapping to use.
   */
  public RangeLocationPlan(final IInternalHierarchicalMapping hmapping) {
    this(hmapping, Integer.MAX_VALUE);
  }

  /**
   * Constructor.
   *
   * @param hmapping The hierarchical mapping to use.
   * @param maxSize Maximum number of allowed locations.
   */
  public RangeLocationPlan(final IInternalHierarchicalMapping hmapping, final int maxSize) {
    this(new RangeLocationPlanBitmapIndex(hmapping.getCoordinateCount()), maxSize);
  }

  /**
   * Constructor.
   *
   * <p>The {@link RangeLocationPlanBitmapIndex} passed must be initialized using the same
   * hierarchical mapping as the one used to generate the plan {@link ILocation}.
   *
   * @param index The {@link RangeLocationPlanBitmapIndex index} to use.
   * @param maxSize Max size
   */
  protected RangeLocationPlan(
      final RangeLocationPlanBitmapIndex index,
      final int maxSize) {
    super();
    this.index = index;
    this.maxSize = maxSize;
  }

  /**
   * Tests whether the coordinates of the location are all mapped.
   *
   * @param scope Location to test
   * @return True if all the coordinates are mapped, false otherwise.
   */
  private boolean ensureMappedCoordinates(final IScopeLocation scope) {
    final int[] point = scope.getPoint();
    if (point == null) {
      // Not supported.
      return false;
    }

    final IHierarchicalMapping mapping = scope.getHierarchicalMapping();
    final int[] rangeCoords = scope.getRangeCoordinates();
    for (final int rangeCoord : rangeCoords) {
      final int hierarchy = mapping.getHierarchyIndex(rangeCoord);
      final int level = mapping.getLevelIndex(rangeCoord);
      final Collection<?> coord = (Collection<?>) scope.getCoordinate(hierarchy - 1, level);
      if (coord != null && ensureMappedLevelCoordinates(scope, rangeCoord, coord, mapping)) {
        return false;
      }
    }

    return true;
  }

  private static boolean ensureMappedLevelCoordinates(
      IScopeLocation scope,
      int rangeCoord,
      Collection<?> coordinates,
      IHierarchicalMapping mapping) {
    if (!coordinates.isEmpty()) {
      final IDictionary<Object> dic = mapping.getDictionaries()[rangeCoord];
      for (final Object c : coordinates) {
        final int coord = dic.getPosition(c);
        if (coord < 0) {
          LOGGER.fine(
              () ->
                  "Unknown coordinate "
                      + c
                      + " for level "
                      + mapping.getLevelInfo(rangeCoord)
                      + " in location "
                      + scope);
          // Unknown coordinate, not supported.
          return true;
        }
      }
    } else {
      LOGGER.fine(
          () ->
              "Empty collection coordinate "
                  + " for level "
                  + mapping.getLevelInfo(rangeCoord)
                  + " in location "
                  + scope);
      // Not supported.
      return true;
    }
    return false;
  }

  private ILocation cleanseLocation(final IScopeLocation scope) {
    final ILocation location = scope.getCleansedLocation();
    final IHierarchicalMapping mapping = scope.getHierarchicalMapping();

    Object[][] arrayLocation = null;
    final int numHierarchies = location.getHierarchyCount();
    for (int h = 0; h < numHierarchies; ++h) {
      // If a hierarchy is fully aggregated, remove all its levels as the content of its any level is
      // always the same, except for the virtual "All" level, which must be kept to distinguish the
      // case "All was selected" from "no level was selected", due to the cleansing applied in
      // AScopeLocation.getCleansedLocation()
      if (location.getLevelDepth(h) == 0 && mapping.hierarchyHasAll(h + 1)) {
        if (arrayLocation == null) {
          arrayLocation = location.arrayCopy();
        }
        arrayLocation[h] = LocationUtil.ALLMEMBER_PATH;
      }
    }

    return arrayLocation == null ? location : new Location(arrayLocation);
  }

  /**
   * Adds a {@link IScopeLocation} to this plan. Returns <code>false</code> if the plan did not
   * accept this {@link IScopeLocation}.
   */
  public boolean contribute(final IScopeLocation location) {
    final int prevSize = this.locations.size();

    if (prevSize >= this.maxSize) {
      // Maximum number of allowed locations reached
      return false;
    }

    if (!ensureMappedCoordinates(location)) {
      return false;
    }

    final int locId = this.locations.map(cleanseLocation(location));

    if (locId < prevSize) {
      // We already know that location
      return true;
    } else {
      // Store the scope location for this new position of the index
      this.scopeLocations.ensureCapacity(locId + 1);
      this.scopeLocations.write(locId, location);
    }

    // Add the location in the index
    final int numExpressedCoords = this.index.append(location);
    if (numExpressedCoords < 0) {
      // Unable to record this location
      return false;
    }

    // Update the identifiers of the locations having the same number of exprimed coordinates
    getOrCreateExpressedCoordinatesBitmap(numExpressedCoords).set(locId);

    return true;
  }

  /**
   * Retrieve the covering locations of a {@link IScopeLocation} as a {@link QfsBitmap}.
   *
   * <p>Multiple methods can be used to retrieve the set of covering locations, because depending on
   * the number of covering locations, one could be more performant than another.
   *
   * <p>See {@link #getCoveringLocations}: if the covering locations are to be browsed by index, it
   * could be more perfomant, once the need QfsBitmap of covering locations is built, to directly
   * iterate over the content of this QfsBitmap instead of going from the index to the bitmap and
   * then back to the scope location using an {@link IColumn IColumn}.
   */
  private QfsBitmap getCoveringLocationsBitmap(final IScopeLocation location) {
    if (!ensureMappedCoordinates(location)) {
      // Not supported.
      return null;
    }

    final int locId = this.locations.getPosition(cleanseLocation(location));

    final List<Candidate> filters = this.index.createFiltersForLocation(location, locId);
    if (filters.isEmpty()) {
      // Nothing to find
      return null;
    }

    // Apply the filters to the bitmaps of the locations with the same number of expressed
    // coordinates
    final List<QfsBitmap> bitmapFilters = new ArrayList<>(filters.size());

    for (final Candidate f : filters) {
      final QfsBitmap coordsBitmap = getExpressedCoordinatesBitmap(f.numExpressed);
      if (coordsBitmap == null || coordsBitmap.isEmpty()) {
        // No locations with this number of exprimed coordinates
        continue;
      } else {
        final QfsBitmap result = this.index.bitmapPool.acquire();
        f.filter.and(coordsBitmap, result);
        if (!result.isEmpty()) {
          bitmapFilters.add(result);
        }
        index.bitmapPool.release(f.filter);
      }
    }

    final QfsBitmap coveringResult = FastLogicalQfsBitmap.or(bitmapFilters);
    bitmapFilters.forEach(this.index.bitmapPool::release);

    return coveringResult;
  }

  /**
   * Retrieve all {@link IScopeLocation} that cover the provided location.
   *
   * @param location base location
   * @return covering {@link IScopeLocation scope locations}
   */
  public List<? extends IScopeLocation> getCoveringLocations(final IScopeLocation location) {
    final QfsBitmap coveringLocationsBitmap = getCoveringLocationsBitmap(location);
    if (coveringLocationsBitmap == null) {
      return Collections.emptyList();
    } else {
      final CollectAllLocationsProcedure proc =
          new CollectAllLocationsProcedure(this.scopeLocations);
      coveringLocationsBitmap.forEachBit(proc);
      return proc.resultLocations;
    }
  }

  /**
   * Retrieve all nearest {@link IScopeLocation}s that cover the provided location.
   *
   * @param location location for which to find the nearest covering locations
   * @return list of nearest covering locations or empty list of no covering locations exist
   */
  public List<? extends IScopeLocation> getNearestCoveringLocations(
      final IScopeLocation location) {
    if (this.locations.size() == 0) {
      return List.of();
    } else {
      final QfsBitmap coveringLocationsBitmap = getCoveringLocationsBitmap(location);
      if (coveringLocationsBitmap == null || coveringLocationsBitmap.isEmpty()) {
        return List.of();
      } else {
        final CollectNearestLocationsProcedure proc =
            new CollectNearestLocationsProcedure(this.scopeLocations);
        coveringLocationsBitmap.forEachBit(proc);
        return proc.resultLocations;
      }
    }
  }

  /** Procedure that collects all the matching locations. */
  protected static final class CollectAllLocationsProcedure implements IMatchProcedure {
    /** The list of locations. */
    protected final List<IScopeLocation> resultLocations = new ArrayList<>();

    /** Column to the available locations. */
    protected final IColumn<IScopeLocation> availableLocations;

    /**
     * Constructor.
     *
     * @param availableLocations locations to retrieve
     */
    public CollectAllLocationsProcedure(final IColumn<IScopeLocation> availableLocations) {
      this.availableLocations = availableLocations;
    }

    @Override
    public boolean match(int row) {
      this.resultLocations.add(this.availableLocations.read(row));
      return true;
    }
  }

  /** Procedure that collects all the matching locations that have the smaller number of wildcards. */
  protected static final class CollectNearestLocationsProcedure implements IMatchProcedure {
    /** The list of nearest locations. */
    protected final List<IScopeLocation> resultLocations = new ArrayList<>();

    /** Column to the available locations. */
    protected final IColumn<IScopeLocation> availableLocations;

    /** The smaller count of wildcards found. */
    int minWcCount = Integer.MAX_VALUE;

    /**
     * Constructor.
     *
     * @param availableLocations locations to retrieve
     */
    public CollectNearestLocationsProcedure(final IColumn<IScopeLocation> availableLocations) {
      this.availableLocations = availableLocations;
    }

    @Override
    public boolean match(int row) {
      final IScopeLocation loc = this.availableLocations.read(row);
      final int wcCount = loc.getRangeCoordinates() != null ? loc.getRangeCoordinates().length : 0;
      if (wcCount < this.minWcCount) {
        // Ensure to keep only the new sub set of location
        this.resultLocations.clear();
        this.resultLocations.add(loc);
        this.minWcCount = wcCount;
      } else if (wcCount == this.minWcCount) {
        // Add this location to the sub set of result location
        this.resultLocations.add(loc);
      }
      return true;
    }
  }

  /**
   * Gets the {@link QfsBitmap} of locations with the given number of expressed coordinates,
   * creating it if necessary.
   */
  protected IBitmap getOrCreateExpressedCoordinatesBitmap(final int numExpressedCoords) {
    if (numExpressedCoords >= this.expressedCoordinatesIdx.size()) {
      this.expressedCoordinatesIdx.addAll(
          Collections.nCopies(numExpressedCoords - this.expressedCoordinatesIdx.size() + 1, null));
    }

    QfsBitmap bitmap = this.expressedCoordinatesIdx.get(numExpressedCoords);
    if (this.expressedCoordinatesIdx.get(numExpressedCoords) == null) {
      bitmap = this.index.createBitmap();
      this.expressedCoordinatesIdx.set(numExpressedCoords, bitmap);
    }
    return bitmap;
  }

  /** Gets the {@link QfsBitmap} of locations with the given number of expressed coordinates. */
  protected QfsBitmap getExpressedCoordinatesBitmap(final int numExpressedCoords) {
    final List<QfsBitmap> currentExpressedCoordinatesIdx = this.expressedCoordinatesIdx;

    if (numExpressedCoords < currentExpressedCoordinatesIdx.size()) {
      return currentExpressedCoordinatesIdx.get(numExpressedCoords);
    } else {
      return null;
    }
  }

  /** Returns the index size. */
  public int getIndexSize() {
    return this.index.size();
  }

  /** Bitmap index over the coordinates of a set of {@link IScopeLocation scope locations}. */
  static sealed class RangeLocationPlanBitmapIndex extends QfsBitmapIndex
      permits PrimitiveRangeLocationPlan.PrimitiveRangeLocationPlanBitmapIndex {

    /** Pool of {@link QfsBitmap}. */
    private final BitmapPool bitmapPool = new BitmapPool();

    /**
     * Constructor.
     *
     * @param levels Number of levels
     */
    public RangeLocationPlanBitmapIndex(final int levels) {
      super(levels);
    }

    @Override
    protected LevelBitmapIndexWithWildcards createLevelIndex(final int level) {
      return new LevelBitmapIndexWithWildcards();
    }

    /** Gets the index at a given level. */
    protected LevelBitmapIndexWithWildcards getLevelIndex(int level) {
      return (LevelBitmapIndexWithWildcards) this.index[level];
    }

    /**
     * Appends a new scope location to the index.
     *
     * <p>For each level, the ordinal in its dictionary of the coordinate is extracted. This ordinal
     * value is then associated to the position of the new {@link IScopeLocation location} in the
     * bitmap of the level index at the ordinal value.
     *
     * <p>The returned value is the number of expressed levels: those for which the point is a
     * coordinate or a collection of coordinates.
     *
     * @param scope Scope location
     * @return The number of levels with known coordinates in the transformed scope, or a negative
     *     number if this location cannot be recorded by this index
     */
    int append(final IScopeLocation scope) {
      final IHierarchicalMapping mapping = scope.getHierarchicalMapping();

      final int[] point = scope.getPoint();
      final int pointBitIdx = this.size;
      int numExpressedCoords = 0;
      final int levels = this.index.length;
      // For all levels, find the coordinate in the dictionary
      for (int m = 0; m < levels; ++m) {
        final int v = point[m];
        if (v >= 0) {
          // Directly update the index
          recordLevelCoordinate(m, v, pointBitIdx);
          ++numExpressedCoords;
        } else if (v < -1) {
          // Compute the level infos to access its data easily
          final int hierarchy = mapping.getHierarchyIndex(m);
          final int level = mapping.getLevelIndex(m);
          final Collection<?> coordinate = (Collection<?>) scope.getCoordinate(hierarchy - 1, level);
          if (coordinate == null) {
            // Wildcard
            getLevelIndex(m).setWildcard(pointBitIdx);
          } else {
            // Array of values
            recordLevelCollectionCoordinate(coordinate, mapping, m, pointBitIdx);
            ++numExpressedCoords;
          }
        }
      }

      this.size += 1;

      return numExpressedCoords;
    }

    private void recordLevelCoordinate(final int m, final int v, final int pointBitIdx) {
      final QfsBitmap bitmap = getOrCreateBitmap(m, v);
      bitmap.set(pointBitIdx);
    }

    private void recordLevelCollectionCoordinate(
        final Collection<?> collection,
        final IHierarchicalMapping mapping,
        final int m,
        final int pointBitIdx) {
      final IDictionary<Object> dic = mapping.getDictionaries()[m];
      for (final Object coordinate : collection) {
        final int coordVal = dic.getPosition(coordinate);
        if (coordVal >= 0) {
          recordLevelCoordinate(m, coordVal, pointBitIdx);
        } else {
          throw new IxdaRoRuntimeException(
              "Unknown coordinate "
                  + coordinate
                  + " for level "
                  + mapping.getLevelInfo(m));
        }
      }
    }

    /**
     * Creates the list of filters to {@link #getCoveringLocations find locations that have drill
     * down coverage on the input one.}.
     *
     * <p>The algorithm must also be aware of the number of coordinate expressed in each level to
     * exclude the ones with a lower number.
     *
     * <p>A {@link Collection Collection} coordinate counts as one single expressed coordinate.
     */
    private List<Candidate> createFiltersForLocation(final IScopeLocation location, final int locId) {
      // Add filter to remove current location
      final QfsBitmap allButLocBitmap = createAllButOneBitmap(locId);
      final Candidate filter = new Candidate(0, allButLocBitmap);
      final List<Candidate> filters = new ArrayList<>();
      filters.add(filter);
      populateFiltersForLocation(location, filters);
      return filters;
    }

    /** Populates the list of filters for the input location. */
    protected void populateFiltersForLocation(
        final IScopeLocation location,
        final List<Candidate> filters) {
      final IHierarchicalMapping mapping = location.getHierarchicalMapping();
      final int[] point = location.getPoint();

      final int numLevels = this.index.length;
      for (int m = 0; m < numLevels && !filters.isEmpty(); ++m) {
        populateLevelFilter(location, filters, point, m, mapping);
      }
    }

    private void populateLevelFilter(
        final IScopeLocation location,
        final List<Candidate> filters,
        final int[] point,
        final int m,
        final IHierarchicalMapping mapping) {
      final int v = point[m];
      if (v >= 0) {
        final int numFilters = filters.size();
        // A known value. Still need to add wildcards for finding
        // less general concrete coordinates on point coordinates
        andWildcardFilter(getWildcardIndex(m), filters, numFilters);
        // Now add an expressed coordinate to concrete coordinates filters
        andCoordinateFilter(getBitmap(m, v), filters, numFilters, true);
      } else if (v < -1) {
        // Compute the level infos to access its data easily
        final int hierarchy = mapping.getHierarchyIndex(m);
        final int level = mapping.getLevelIndex(m);

        final Collection<?> coordinate = (Collection<?>) location.getCoordinate(hierarchy - 1, level);
        if (coordinate == null) {
          // A wildcard. Only add the wildcard to concrete coordinates filters
          andCoordinateFilter(getWildcardIndex(m), filters, filters.size(), false);
        } else {
          andCollectionCoordinateFilter(filters, m, mapping, coordinate);
        }
      }
      // Otherwise, this was an unset coordinate.
      // Do nothing.
    }

    private void andCollectionCoordinateFilter(
        final List<Candidate> filters,
        final int m,
        final IHierarchicalMapping mapping,
        final Collection<?> coordinate) {
      int numFilters = filters.size();

      // An array of coordinates. First add wildcards for
      // not expressed levels
      andWildcardFilter(getWildcardIndex(m), filters, numFilters);
      // The number of candidates appended correspond to
      // candidates with wildcard on this level.
      final int numAddedWildcards = filters.size() - numFilters;

      // Now, add the expressed coordinates filters
      final IDictionary<Object> dic = mapping.getDictionaries()[m];

      increaseExpressedCoordinatesCount(filters, numFilters);

      for (final Object c : coordinate) {
        if (numFilters == 0) {
          break; // Not possible to find other candidates
        }

        final int coordinateId = dic.getPosition(c);
        if (coordinateId >= 0) {
          // Apply the filter only on existing candidates have been added
          // so that in case of wildcard on this level, they are kept.
          andCoordinateFilter(getBitmap(m, coordinateId), filters, numFilters, false);
          numFilters = filters.size() - numAddedWildcards;
        } else {
          throw new IxdaRoRuntimeException(
              "Unknown coordinate "
                  + c
                  + " for level "
                  + mapping.getLevelInfo(m));
        }
      }
    }

    /**
     * Creates a new {@link QfsBitmap} with ones everywhere as the coordinates in the index except
     * at the specified bit position.
     */
    protected QfsBitmap createAllButOneBitmap(final int bit) {
      if (bit >= 0) {
        final QfsBitmap result = createBitmap();
        result.set(bit);
        result.not(this.size());
        return result;
      } else {
        return QfsBitmap.createOnesBitmap(this.size());
      }
    }

    /**
     * Applies a filter corresponding to a given {@link QfsBitmap} to a list of candidates.
     *
     * <p>Modifies the current filters in-place (to avoid wasting time reallocating new filters
     * lists), and removes filters that become empty.
     */
    protected void andCoordinateFilter(
        final QfsBitmap bitmap,
        final List<Candidate> currentFilters,
        final int numFilters,
        final boolean increaseExpressedCoordinatesCount) {
      if (bitmap == null || bitmap.isEmpty()) {
        // No coordinate. Remove the candidates
        removeCandidates(currentFilters, numFilters);
      } else {
        createNewCandidates(bitmap, currentFilters, numFilters, increaseExpressedCoordinatesCount);
      }
    }

    private void createNewCandidates(
        final QfsBitmap bitmap,
        final List<Candidate> currentFilters,
        final int numFilters,
        final boolean increaseExpressedCoordinatesCount) {
      for (int i = numFilters - 1; i >= 0; --i) {
        final Candidate f = currentFilters.get(i);

        final QfsBitmap resultBitmap = this.bitmapPool.acquire();
        bitmap.and(f.filter, resultBitmap);
        this.bitmapPool.release(f.filter);
        if (resultBitmap.isEmpty()) {
          // Impossible location. Remove the candidate
          this.bitmapPool.release(resultBitmap);
          currentFilters.remove(i);
        } else {
          f.filter = resultBitmap;
          if (increaseExpressedCoordinatesCount) {
            f.numExpressed += 1;
          }
        }
      }
    }

    private void removeCandidates(final List<Candidate> currentFilters, final int numFilters) {
      for (int i = 0; i < numFilters; ++i) {
        final Candidate f = currentFilters.get(i);
        this.bitmapPool.release(f.filter);
        f.filter = null;
      }
      currentFilters.subList(0, numFilters).clear();
    }

    /**
     * Increments the counter of the number expressed coordinates for the first {@code numFilters}
     * candidates.
     */
    protected void increaseExpressedCoordinatesCount(
        final List<Candidate> currentFilters,
        final int numFilters) {
      for (int i = 0; i < numFilters; ++i) {
        final Candidate f = currentFilters.get(i);
        f.numExpressed += 1;
      }
    }

    /**
     * Applies a filter corresponding to a {@link QfsBitmap} representing the wildcard coordinate of
     * a level to a list of candidates.
     *
     * <p>Only adds to the list of filters, to incorporate the effect of wildcards in the intersect
     * QfsBitmap operation, for example: when intersecting QfsBitmap Bb and Bx (b and x in 1 to N ),
     * where b corresponds to base coordinate without wildcard and x corresponds to wildcards coming
     * from a mdx query, Bb and Bx have no intersection although Bb is included in Bx
     */
    protected void andWildcardFilter(
        final QfsBitmap wcBitmap,
        final List<Candidate> filters,
        final int numFilters) {
      // Apply the filter only on existing candidates have been added
      // so that in case of wildcard on this level, they are kept.
      if (!wcBitmap.isEmpty()) {
        for (int i = 0; i < numFilters; ++i) {
          final Candidate f = filters.get(i);
          final QfsBitmap resultBitmap = this.bitmapPool.acquire();
          wcBitmap.and(f.filter, resultBitmap);
          if (resultBitmap.isEmpty()) {
            this.bitmapPool.release(resultBitmap);
          } else {
            filters.add(new Candidate(f.numExpressed, resultBitmap));
          }
        }
      }
    }

    /**
     * Retrieve the {@link QfsBitmap} representing all the entries that should be counted in
     * aggregates as a wildcard on this level.
     *
     * @return The {@link QfsBitmap} containing all the entries being a wildcard for this level.
     */
    protected QfsBitmap getWildcardIndex(final int level) {
      return getLevelIndex(level).wildcardIndex;
    }

    /** Level index extension allowing the registration of wildcards on this level. */
    protected final class LevelBitmapIndexWithWildcards
        extends ABitmapIndex<QfsBitmap>.LevelBitmapIndex {
      private static final long serialVersionUID = 1L;

      /** List of wildcard coordinates. */
      protected final QfsBitmap wildcardIndex = RangeLocationPlanBitmapIndex.this.createBitmap();

      protected LevelBitmapIndexWithWildcards() {
        super();
      }

      /** Adds a wildcard at row <code>i</code>. */
      protected void setWildcard(final int i) {
        this.wildcardIndex.set(i);
      }
    }
  }

  /**
   * A candidate filter together with the number of expressed coordinates of the locations it
   * looks for, which is the way locations are grouped in {@link #expressedCoordinatesIdx}.
   */
  protected static class Candidate {
    /** Corresponds to the number of expressed coordinates in a location. */
    private int numExpressed;

    /** A {@link QfsBitmap} to filter on the set of location to retrieve their coordinates. */
    private QfsBitmap filter;

    /**
     * Constructor.
     *
     * @param numExpressed Number of expressed coordinates in a location
     * @param filter {@link QfsBitmap} to filter on the set of location to
     *     retrieve their coordinates
     */
    @Generated
    public Candidate(int numExpressed, QfsBitmap filter) {
      this.numExpressed = numExpressed;
      this.filter = filter;
    }
  }

  /**
   * Tests if the parent location covers the child {@link IScopeLocation location}. If the
   * locations have different mappings, they are not compatible. Otherwise they are compatible if
   * for all the coordinates of the child, one of the following rules holds: <ol> <li>The child
   * coordinate is all. <li>The parent and child coordinates are equal. <li>The parent is a
   * collection and:<ol> <li>The child is an element of the collection. <li>The child is a
   * collection and a subset of the parent collection.</ol> <li>The parent is not significant on
   * that level.</ol>
   *
   * @param parent The parent location to test.
   * @param child The child location to test.
   * @return <code>true</code> if the parent and child locations are compatible, <code>false</code>
   *     otherwise.
   */
  public static boolean coversScope(
      final IScopeLocation parent,
      final IScopeLocation child) {

    if(parent == null) {
      throw new UnsupportedOperationException("The parent location cannot be null");
    }

    if(child == null) {
      throw new UnsupportedOperationException("The location to test cannot be null");
    }

    final IHierarchicalMapping mapping = parent.getHierarchicalMapping();

    // If one of the locations is at all on a different scope, they are incompatible
    if(mapping != child.getHierarchicalMapping()) {
      return false;
    }

    final int[] pparent = parent.getPoint();
    final int[] pchild = child.getPoint();
    final int numCoords = mapping.getCoordinateCount();

    for(int c = 0; c < numCoords; c++) {
      final boolean levelCovered = testCoverageOnPoint(mapping, pparent, parent, pchild, child, c);
      if(!levelCovered) {
        return false;
      }
    }

    return true;
  }

  /** Tests whether the parent location covers the child location on the coordinate {@code c}. */
  private static boolean testCoverageOnPoint(
      final IHierarchicalMapping mapping,
      final int[] pparent,
      final IScopeLocation parent,
      final int[] pchild,
      final IScopeLocation child,
      final int c) {

    // Child has "all" on this coordinate so all passes.
    final int ochild = pchild[c];
    if(ochild == -1) {
      return true;
    }

    // Parent is "all" but not child
    final int oparent = pparent[c];
    if(oparent == -1) {
      return false;
    }

    // Easy case when the coordinate has been written down
    if(oparent >= 0) {
      return ochild == oparent;
    }

    final int h = mapping.getHierarchyIndex(c) - 1;
    final int l = mapping.getLevelIndex(c);

    final Object parentObjectCoordinate = parent.getCleansedLocation().getCoordinate(h, l);

    // the parent is non significant on that level.
    if(parentObjectCoordinate == null) {
      return true;
    }

    // coordinate is a collection
    final Collection<?> parentCollectionCoordinate = (Collection<?>) parentObjectCoordinate;

    // check the child
    final Object childObjectCoordinate = child.getCleansedLocation().getCoordinate(h, l);

    // the child is not significant on that level, this is incompatible with the parent collection
    if(childObjectCoordinate == null) {
      return false;
    }

    // check the child coordinate, its value must be inside the parent coordinate.
    if(childObjectCoordinate instanceof Collection<?> childCollectionCoordinate) {
      return parentCollectionCoordinate == childCollectionCoordinate
          || parentCollectionCoordinate.containsAll(childCollectionCoordinate);
    }
    return parentCollectionCoordinate.contains(childObjectCoordinate);
  }

  private static final class BitmapPool {
    private final ArrayList<QfsBitmap> pool = new ArrayList<>();
    public QfsBitmap acquire() {
      if(pool.isEmpty()) {
        return new QfsBitmap();
      } else {
        QfsBitmap bitmap = pool.removeLast();
        bitmap.clear();
        return bitmap;
      }
    }
    public void release(QfsBitmap resource) {
      pool.add(resource);
    }
  }
}
