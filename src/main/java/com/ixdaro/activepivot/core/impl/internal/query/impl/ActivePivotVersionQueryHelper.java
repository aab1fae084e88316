package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.impl.LocationConverter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownOlapElementRuntimeException;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class provides useful methods to retrieve information from one {@link IActivePivotVersion}.
 * Those queries must be done synchronously (as opposed to using
 * {@link com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncUtils ActivePivot Sync Utils}).
 * This class is intended to be instantiated once per version, and call all the queries on the same
 * version.
 */
public class ActivePivotVersionQueryHelper {

  /** The pivot version for which this helper can query data. */
  protected final IActivePivotVersion pivot;

  /** {@link TObjectIntMap map} of hierarchies full names to their ordinals. */
  protected final TObjectIntMap<String> hierarchyOrdinalsCache;

  /** Set of non-unique hierarchies names. */
  protected final HashSet<String> nonUniqueHierarchies = new HashSet<>();

  /** Value returned when no element were found */
  public static final int NO_ENTRY = -1;

  /**
   * Creates an {@link ActivePivotVersionQueryHelper} for the provided pivot.
   *
   * @param pivot The pivot version on which this query helper will run queries.
   */
  public ActivePivotVersionQueryHelper(final IActivePivotVersion pivot) {
    final List<? extends IHierarchy> hierarchies = pivot.getHierarchies();

    final int hierarchyCount = hierarchies.size();
    // Map sized to the hierarchy count; lookups of unknown names return NO_ENTRY (-1).
    this.hierarchyOrdinalsCache = new QObjectIntMap<>(NO_ENTRY, hierarchyCount);

    for (int d = 0; d < hierarchyCount; ++d) {
      final IHierarchy hierarchy = hierarchies.get(d);
      final String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
      // The full name "Hierarchy@Dimension" is always registered, so it stays usable even when the
      // short name is ambiguous.
      this.hierarchyOrdinalsCache.put(
          hierarchy.getName() + "@" + dimensionName,
          hierarchy.getOrdinal());
      // A short name seen a second time keeps its first ordinal in the map and is marked
      // ambiguous, which makes short-name lookups throw.
      if (this.hierarchyOrdinalsCache.containsKey(hierarchy.getName())) {
        this.nonUniqueHierarchies.add(hierarchy.getName());
      } else {
        this.hierarchyOrdinalsCache.put(hierarchy.getName(), hierarchy.getOrdinal());
      }
    }

    this.pivot = pivot;
  }

  /**
   * Retrieves the aggregates of the given measures at the location described by a {@link Map} of
   * level names to values.
   *
   * @param queryParameters Map of couples (levelName -> value} that represents the location which
   *     state is requested.
   * @param measures List of measures names to query.
   * @return The cell set of the measures for the given location.
   */
  public ICellSet getAggregates(
          final Map<String, Object> queryParameters,
          final Collection<String> measures)
          throws QueryException, IllegalArgumentException {
    final ILocation location = computeLocation(queryParameters);
    return pivot.execute(
            GetAggregatesQuery.builder()
                    .pivotId(pivot.getId())
                    .locations(List.of(location))
                    .measureSelections(measures)
                    .build()
    );
  }

  /**
   * Retrieves the aggregates of the given measures at the location described by a {@link Map} of
   * level identifiers to values.
   *
   * @param measures List of measures names to query.
   * @param queryParameters Map of couples (LevelIdentifier -> value} that represents the location
   *     which state is requested.
   * @return The cell set of the measures for the given location.
   */
  public ICellSet getAggregates(
          final Collection<String> measures,
          final Map<LevelIdentifier, Object> queryParameters)
          throws QueryException, IllegalArgumentException {
    final ILocation location = convertToLocation(queryParameters);
    return pivot.execute(
            GetAggregatesQuery.builder()
                    .pivotId(pivot.getId())
                    .locations(List.of(location))
                    .measureSelections(measures)
                    .build()
    );
  }

  /**
   * Computes a location from a query parameters map.
   *
   * @param queryParameters The map coordinating each level known by its name, with its actual value.
   * @return The corresponding location.
   * @throws IllegalArgumentException if a level name is found in several hierarchies, i.e. the
   *     hierarchy is necessary to discriminate.
   */
  public ILocation computeLocation(final Map<String, ?> queryParameters)
      throws IllegalArgumentException {
    // Resolves the location by level names.
    return this.pivot.getLocationConverter().computeLocation(queryParameters, false);
  }

  /**
   * Construct an {@link ILocation} using a level coordinate and its associated value.
   *
   * @param queryParameters A {@link Map} (level identifier -> value)
   * @return the {@link ILocation} of a point.
   */
  public ILocation convertToLocation(
          final Map<LevelIdentifier, ?> queryParameters) {
    return this.pivot.getLocationConverter().convert(queryParameters, false);
  }

  /**
   * Construct an {@link ILocation} using a level coordinate and its associated value.
   *
   * @param queryParameters A {@link Map} (level identifier -> value). Values as {@link String} must
   *     be {@code non null}.
   * @return the {@link ILocation} of a point, or {@code null} if none could be converted.
   */
  public ILocation computeLocationWithString(
          final Map<LevelIdentifier, String> queryParameters) {
    // String values are converted to the hierarchies' member types only when the converter
    // returned a location.
    final ILocation location = this.pivot.getLocationConverter().convert(queryParameters, false);
    return location != null
        ? InternalLocationUtil.convertLocation(this.pivot.getHierarchies(), location)
        : null;
  }

  /**
   * Gets the default content of the all member ('<i>AllMember</i>').
   *
   * @param hierarchyIndex Index of the hierarchy of which the wildcard member content is requested.
   * @return The content of the 'All' member for the hierarchy with provided index.
   */
  @SuppressWarnings("unused")
  public Object getAllMember(final int hierarchyIndex) {
    // Looks up hierarchyIndex + 1 and returns the literal "AllMember" or null.
    return HierarchiesUtil.isAllMember(this.pivot.getHierarchies().get(hierarchyIndex + 1))
        ? "AllMember"
        : null;
  }

  /**
   * Retrieves a hierarchy ordinal using its full name (ie. 'Hierarchy@Dimension') or its short
   * name.
   *
   * @param hierarchyName The full or short hierarchy name.
   * @return The hierarchy ordinal, or {@link #NO_ENTRY} if not found.
   * @throws IllegalArgumentException if trying to retrieve a hierarchy by its short name, and the
   *     latter is found in several dimensions.
   */
  public int retrieveHierarchyOrdinal(final String hierarchyName) throws IllegalArgumentException {
    // The ambiguity check runs before the lookup, because the map still holds the first ordinal
    // for an ambiguous short name.
    if (this.nonUniqueHierarchies.contains(hierarchyName)) {
      throw new IllegalArgumentException(
          hierarchyName
              + " is not an unique identifier for a hierarchy: several hierarchies have this name in the cube.");
    }
    return this.hierarchyOrdinalsCache.get(hierarchyName);
  }

  /**
   * Retrieves a hierarchy using its full name (ie. 'Hierarchy@Dimension') or its short name.
   *
   * @param hierarchyName The full or short hierarchy name.
   * @return The hierarchy, or {@code null} if not found.
   * @throws IllegalArgumentException if trying to retrieve a hierarchy by its short name, and the
   *     latter is found in several dimensions.
   */
  public IHierarchy retrieveHierarchy(final String hierarchyName) throws IllegalArgumentException {
    final int ordinal = retrieveHierarchyOrdinal(hierarchyName);
    // Unknown names yield null instead of an index error.
    if (ordinal == NO_ENTRY) {
      return null;
    } else {
      return this.pivot.getHierarchies().get(ordinal);
    }
  }

  /**
   * Retrieves the couple of ordinals for a given level unique name.
   * {@link #retrieveLevelOrdinals(LevelIdentifier)} should be preferred, as it is more precise.
   *
   * @param levelFullName The level unique name, or short name.
   * @return The couple (hierarchyOrdinal + 1, levelOrdinal), or {@code null} if the provided name
   *     does not match any level.
   * @throws UnknownOlapElementRuntimeException if the provided level short name is ambiguous, i.e.
   *     matches several hierarchies.
   */
  public int[] retrieveLevelOrdinals(
          final String levelFullName) throws UnknownOlapElementRuntimeException {
    return LocationConverter.retrieveLevelOrdinals(this.pivot, levelFullName);
  }

  /**
   * Retrieves a couple of ordinals for a given level.
   *
   * @param level The level identifier.
   * @return The couple (hierarchyOrdinal + 1, levelOrdinal), or {@code null} if the provided level
   *     does not match any level.
   * @throws IllegalArgumentException if the provided level has a short dimension or hierarchy name.
   */
  public int[] retrieveLevelOrdinals(
          final LevelIdentifier level) throws IllegalArgumentException {
    return LocationConverter.retrieveLevelOrdinals(this.pivot, level);
  }

  /**
   * Retrieves the value of a level for a given location.
   *
   * @param levelName The level unique name.
   * @param location The location.
   * @return The location coordinate at the given level.
   * @throws IllegalArgumentException if the level does not match any existing level
   */
  public Object retrieveValue(final String levelName, final ILocation location) {
    final int[] ordinals = retrieveLevelOrdinals(levelName);
    if (ordinals == null) {
      throw new IllegalArgumentException(levelName + " does not match any existing level.");
    }
    // The first ordinal is stored as hierarchy ordinal + 1, so 1 is subtracted; for example, (3,
    // 2) reads hierarchy 2, level 2.
    return location.getCoordinate(ordinals[0] - 1, ordinals[1]);
  }

  /**
   * Retrieves the value of a level for a given location.
   *
   * @param level The level identifier.
   * @param location The location.
   * @return The location coordinate at the given level.
   * @throws IllegalArgumentException if the level does not match any existing level
   */
  public Object retrieveValue(final LevelIdentifier level, final ILocation location) {
    final int[] ordinals = retrieveLevelOrdinals(level);
    if (ordinals == null) {
      throw new IllegalArgumentException(level + " does not match any existing level.");
    }
    // Same +1 offset on the hierarchy ordinal as the name-based lookup.
    return location.getCoordinate(ordinals[0] - 1, ordinals[1]);
  }
}
