/*
 * Turns query parameters keyed by level names or level identifiers into an ILocation over the
 * attached pivot version's hierarchies. Each key other than the epoch and branch levels is
 * resolved to a pair of hierarchy ordinal and level ordinal. getLocation then puts each value at
 * that position in a per-hierarchy array whose first slot holds the All member marker or null.
 * When default members are requested, the ordinals of the hierarchies named in the parameters are
 * collected and handed to InternalLocationUtil.fillDefaultMembers together with the built
 * location.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownOlapElementRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Localisation converter implementation. All doc can be found in
 * {@link ILocationConverter}.
 */
public class LocationConverter implements ILocationConverter {

  /** Ignored levels */
  protected static final Collection<String> IGNORED_LOCATIONS  = new HashSet<String>();
  static {
    // Epoch and branch level names in the three spellings a key may take: bare level,
    // level@hierarchy and level@hierarchy@dimension. Matching is exact, so any other spelling is
    // not ignored.
    IGNORED_LOCATIONS.add("Epoch");
    IGNORED_LOCATIONS.add("Branch");
    IGNORED_LOCATIONS
    .add("Epoch@" + IHierarchy.EPOCH_HIERARCHY_NAME);
    IGNORED_LOCATIONS
    .add("Branch@" + IHierarchy.EPOCH_HIERARCHY_NAME);
    IGNORED_LOCATIONS
    .add(
        "Epoch@"
        + IHierarchy.EPOCH_HIERARCHY_NAME
        + "@"
        + IDimension.EPOCH_DIMENSION_NAME);
    IGNORED_LOCATIONS
    .add(
        "Branch@"
        + IHierarchy.EPOCH_HIERARCHY_NAME
        + "@"
        + IDimension.EPOCH_DIMENSION_NAME);

  }

  /** Attached pivot */
  final IActivePivotVersion pivot;

  /**
   * Main constructor
   *
   * @param pivot
   */
  public LocationConverter(final IActivePivotVersion pivot) {
    this.pivot = pivot;
  }

  @Override
  public ILocation convert(final Map<LevelIdentifier, ?> queryParameters, boolean useDefaultMembers) {
    // The set records every hierarchy that a parameter touched and is passed to
    // fillDefaultMembers. Without default members, a hierarchy that is not named keeps only its
    // All member marker or null at depth 0.
    if (useDefaultMembers) {
      Set<Integer> hierarchiesOrdinals = new HashSet<>(queryParameters.size());
      final ILocation stringLocWithWildCards = computeLocationFromIdentifier(queryParameters, hierarchiesOrdinals);
      return InternalLocationUtil.fillDefaultMembers(pivot.getHierarchies(), stringLocWithWildCards, hierarchiesOrdinals);
    } else {
      return computeLocationFromIdentifier(queryParameters, null);
    }
  }

  private ILocation computeLocationFromIdentifier(final Map<LevelIdentifier, ?> queryParametersFromIdentifier, Set<Integer> hierarchiesOrdinals) {
    // create the location from parameters
    final List<IPair<int[], Object>> ordinalsToDiscriminator = new ArrayList<>();

    for (final Map.Entry<LevelIdentifier, ?> entry : queryParametersFromIdentifier.entrySet()) {
      LevelIdentifier key = entry.getKey();
      // Identifiers are matched against IGNORED_LOCATIONS through their textual description, so
      // the description must use one of the stored spellings to be skipped.
      if (shouldIgnore(key.toDescription())) {
        continue;
      }
      final int[] ordinals = retrieveLevelOrdinals(key);
      if (ordinals == null) {
        throw new IllegalArgumentException(key + " does not match any existing level.");
      }

      ordinalsToDiscriminator.add(new Pair<>(ordinals, entry.getValue()));
      if (hierarchiesOrdinals != null) {
        // Index 0 is the hierarchy ordinal; several levels of the same hierarchy add it only once
        // because it is a set.
        hierarchiesOrdinals.add(ordinals[0]);
      }
    }
    return getLocation(ordinalsToDiscriminator);
  }

  @Override
  public ILocation computeLocation(final Map<String, ?> queryParameters, boolean useDefaultMembers) {
    if (useDefaultMembers) {
      Set<Integer> hierarchiesOrdinals = new HashSet<>(queryParameters.size());
      final ILocation stringLocWithWildCards = computeLocation(queryParameters, hierarchiesOrdinals);
      return InternalLocationUtil.fillDefaultMembers(pivot.getHierarchies(), stringLocWithWildCards, hierarchiesOrdinals);
    } else {
      return computeLocation(queryParameters, null);
    }
  }

  private ILocation computeLocation(final Map<String, ?> queryParameters, Set<Integer> hierarchiesOrdinals) {
    // create the location from parameters
    final List<IPair<int[], Object>> ordinalsToDiscriminator = new ArrayList<>();

    for (final Map.Entry<String, ?> entry : queryParameters.entrySet()) {
      String key = entry.getKey();
      // Epoch and branch keys are dropped before lookup, so they never reach the location and
      // never count as a specified hierarchy.
      if (shouldIgnore(key)) {
        continue;
      }
      final int[] ordinals = retrieveLevelOrdinals(key);
      if (ordinals == null) {
        throw new IllegalArgumentException(key + " does not match any existing level.");
      }

      ordinalsToDiscriminator.add(new Pair<>(ordinals, entry.getValue()));
      if (hierarchiesOrdinals != null) {
        hierarchiesOrdinals.add(ordinals[0]);
      }
    }
    return getLocation(ordinalsToDiscriminator);
  }

  /**
   * Builds one member path per hierarchy except ordinal 0, so slot i holds hierarchy ordinal i +
   * 1. Every pair is checked against every slot; if two pairs hit the same level, the later one in
   * list order wins.
   */
  private Location getLocation(List<IPair<int[], Object>> ordinalsToDiscriminator) {
    // create array of array for location constructor
    // don't forget to expand in depth as needed
    Object[][] arrayLocation = new Object[this.pivot.getHierarchies().size() - 1][];
    int arrayHierarchyOrdinal,
        ordinal;
    for (int i = 0; i < arrayLocation.length; ++i) {
      // get the discriminator and add it in array at the right position
      ordinal = i + 1; // Eliminate measures
      // Depth 0 starts as the All member marker; a parameter on level 0 overwrites it.
      arrayLocation[i] = new Object[] { this.getAllMember(i) };
      for (final IPair<int[], Object> pair : ordinalsToDiscriminator) {
        arrayHierarchyOrdinal = pair.getLeft()[0];
        if (ordinal == arrayHierarchyOrdinal) {
          int lvlOrdinal = pair.getLeft()[1];
          Object[] loc = arrayLocation[i];
          // A path only grows, never shrinks. Example: a value for level 2 on a path of length 1
          // grows it to length 3, giving [All marker, null, value], and the skipped level 1 stays
          // null.
          if (lvlOrdinal >= loc.length) {
            Object[] newLoc = new Object[lvlOrdinal + 1];
            System.arraycopy(loc, 0, newLoc, 0, loc.length);
            arrayLocation[i] = newLoc;
          }
          Object qualifier = pair.getRight();
          // The wildcard constant is stored as null, the same value left in gaps created by
          // growing the path.
          if (ILocation.WILDCARD.equals(qualifier)) {
            arrayLocation[i][lvlOrdinal] = null;
          } else {
            arrayLocation[i][lvlOrdinal] = qualifier;
          }
        }
      }
    }

    return new Location(arrayLocation);
  }

  /**
   * Indicates whether a location is to be ignored while computed.
   *
   * @param levelName
   *          A location.
   * @return <code>true</code> if the location is to be ignored.
   */
  public static boolean shouldIgnore(final String levelName) {
    return IGNORED_LOCATIONS.contains(levelName);
  }

  /**
   * Retrieve the discriminator for ALL_Members.
   *
   * @return the discriminator for ALL_Members
   */
  public Object getAllMember(int hierarchyIndex) {
    // hierarchyIndex is a location slot, so the hierarchy is read at index + 1 to step over
    // ordinal 0. Returns the string AllMember only when that hierarchy has an All member,
    // otherwise null.
    return HierarchiesUtil.isAllMember((IHierarchy) pivot.getHierarchies().get(hierarchyIndex + 1)) ? "AllMember" : null;
  }

  public int[] retrieveLevelOrdinals(final String levelName) throws UnknownOlapElementRuntimeException {
    return retrieveLevelOrdinals(pivot, levelName);
  }

  public int[] retrieveLevelOrdinals(LevelIdentifier levelIdentifier) {
    return retrieveLevelOrdinals(pivot, levelIdentifier);
  }

  public static int[] retrieveLevelOrdinals(final IActivePivotVersion pivot,
          final String levelName) throws UnknownOlapElementRuntimeException {
    // Only the level name is given; the two other lookup arguments are null.
    final ILevelInfo levelInfo = HierarchiesUtil.getLevel(pivot, null, null, levelName);
    return retrieveLevelOrdinals(levelInfo);
  }

  public static int[] retrieveLevelOrdinals(final IActivePivotVersion pivot, final LevelIdentifier level) {
    final ILevelInfo levelInfo = HierarchiesUtil.getLevel(pivot, level);
    return retrieveLevelOrdinals(levelInfo);
  }

  private static int[] retrieveLevelOrdinals(final ILevelInfo levelInfo)
      throws UnknownOlapElementRuntimeException {
    // Returns {hierarchy ordinal, level ordinal}. getLocation matches index 0 to slot + 1 and uses
    // index 1 as the depth within that hierarchy's path.
    return new int[] { levelInfo.getHierarchyInfo().getOrdinal(), levelInfo.getOrdinal() };
  }

}
