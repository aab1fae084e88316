package com.ixdaro.activepivot.core.impl.internal.location;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.impl.private_.impl.LocationFormatter;
import com.ixdaro.activepivot.core.impl.private_.impl.SubLocation;
import com.ixdaro.activepivot.core.impl.private_.location.HybridLocationExpandingIterator;
import com.ixdaro.activepivot.core.impl.private_.location.LocationExpandingIteratorWithHierarchies;
import com.ixdaro.activepivot.core.impl.private_.location.LocationExpandingIteratorWithProcedure;
import com.ixdaro.activepivot.core.impl.private_.query.missing.impl.UnresolvedPath;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.filter.CubeRestrictionUtil;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationFormatter;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IUnresolvedPath;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.function.BiIntPredicate;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Generated;

public final class InternalLocationUtil {

  static final Logger logger = MessagesCore.getLogger(LocationUtil.class);

  private static final ILocationFormatter FALLBACK_LOCATION_FORMATTER =
      new LocationFormatter();
  private static final ConcurrentMap<String, CubeInfo> PIVOT_CUBE_INFO = new ConcurrentHashMap<>();

  /**
   * Builds a location from its string representation. This works only for single member locations
   * (as opposed to range locations)
   *
   * @param stringLocation String representation of a location
   * @return Corresponding Location
   */
  public static Location stringLoc(final String stringLocation) {
    return new Location(InternalLocationUtil.stringToArrayLocation(stringLocation));
  }


  /**
   * Updates the cube structure cache. This is useful in case of pivot modification.
   *
   * @param cubeInfo the updated pivot structure information
   */
  public static void updateCubeStructure(final CubeInfo cubeInfo) {
    // Update the structure cache
    PIVOT_CUBE_INFO.put(cubeInfo.getCubeId(), cubeInfo);
  }

  /**
   * Removes the cube structure cache. This is useful in case of pivot removal.
   *
   * @param cubeId the pivot identifier
   */
  public static void removeCubeStructure(final String cubeId) {
    PIVOT_CUBE_INFO.remove(cubeId);
  }

  /**
   * Returns a guaranteed cleansed location.
   *
   * @param location ILocation to cleanse
   * @return the cleansed location.
   */
  public static ILocation getCleansedLocation(
      ILocation location,
      IHierarchicalMapping mapping
  ) {
    return (location instanceof IScopeLocation scopeLocation)
        ? scopeLocation.getCleansedLocation()
        : cleanseLocation(location, mapping, false);
  }

  /** String location into array location. */
  public static String[][] stringToArrayLocation(final String stringLocation) {
    final String[] levels = stringLocation.split(
        Pattern.quote(ILocation.HIERARCHY_SEPARATOR),
        -1);
    final String[][] results = new String[levels.length][];
    for (int i = 0; i < levels.length; i++) {
      final String[] members = levels[i].split(
          Pattern.quote(ILocation.LEVEL_SEPARATOR),
          -1);
      results[i] = new String[members.length];
      for (int j = 0; j < members.length; j++) {
        if (members[j].equals(ILocation.WILDCARD)) {
          results[i][j] = null;
        } else {
          results[i][j] = members[j];
        }
      }
    }
    return results;
  }

  public static void writeExternal(
      final ILocation location, final ObjectOutput out)
      throws IOException {
    final int numHierarchies = location.getHierarchyCount();
    out.writeInt(numHierarchies);
    for (int h = 0; h < numHierarchies; h++) {
      final int numLevels = location.getLevelDepth(h);
      out.writeInt(numLevels);
      for (int l = 0; l < numLevels; l++) {
        out.writeObject(location.getCoordinate(h, l));
      }
    }
  }

  public static ILocation readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException {
    final int numHierarchies = in.readInt();
    final Object[][] locArray = new Object[numHierarchies][];

    for (int h = 0; h < numHierarchies; h++) {
      final int numLevels = in.readInt();
      final Object[] lvlArray = locArray[h] = new Object[numLevels];

      for (int l = 0; l < numLevels; l++) {
        lvlArray[l] = in.readObject();
      }
    }

    return new Location(locArray);
  }

  public static int hashMix(final int hierarchyIndex, final int levelIndex) {
    return (hierarchyIndex + 1) ^ ((levelIndex + 1) << 24);
  }

  public static int coordinateHashCode(final Object coordinate) {
    return coordinate == null ? 0xDEAD_BEEF : coordinate.hashCode();
  }

  public static boolean equals(final ILocation loc1, final ILocation loc2) {
    final int hierarchyCount = loc1.getHierarchyCount();
    if (hierarchyCount != loc2.getHierarchyCount()) {
      return false;
    }

    for (int d = 0; d < hierarchyCount; d++) {
      if (loc1.getLevelDepth(d) != loc2.getLevelDepth(d)) {
        return false;
      }
    }

    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth = loc1.getLevelDepth(d);

      for (int l = 0; l < levelDepth; l++) {
        final Object coordinate1 = loc1.getCoordinate(d, l);
        final Object coordinate2 = loc2.getCoordinate(d, l);

        if ((coordinate1 == null && coordinate2 != null)
            || (coordinate1 != null && !coordinate1.equals(coordinate2))) {
          return false;
        }
      }
    }

    return true;
  }

  @SuppressWarnings("unchecked")
  public static int compare(final ILocation loc1, final ILocation loc2) {
    final int hierarchyCount = loc1.getHierarchyCount();
    final int hierarchyCount2 = loc2.getHierarchyCount();

    if (hierarchyCount != hierarchyCount2) {
      return hierarchyCount - hierarchyCount2;
    }

    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth1 = loc1.getLevelDepth(d);
      final int levelDepth2 = loc2.getLevelDepth(d);
      if (levelDepth1 != levelDepth2) {
        return levelDepth1 - levelDepth2;
      }
    }

    final IComparator<Object> comparator = new NaturalOrderComparator();
    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth = loc1.getLevelDepth(d);

      for (int l = 0; l < levelDepth; l++) {
        final Object coordinate1 = loc1.getCoordinate(d, l);
        final Object coordinate2 = loc2.getCoordinate(d, l);

        if (coordinate1 == null && coordinate2 != null) {
          return -1;
        } else if (coordinate1 != null && coordinate2 == null) {
          return 1;
        } else if (coordinate1 != null) {
          final int diff = comparator.compare(coordinate1, coordinate2);
          if (diff != 0) {
            return diff;
          } else if (!coordinate1.equals(coordinate2)) {
            throw new IxdaRoRuntimeException(
                "The following 2 members are not equal but have the same natural ordering ["
                    + coordinate1
                    + "]  ["
                    + coordinate2
                    + "]");
          }
        }
      }
    }

    return 0;
  }

  /**
   * Cleans location from patterns and malformed ALL levels.
   */
  public static ILocation cleanseLocation(
      final ILocation location,
      final IHierarchicalMapping mapping,
      final boolean cleanseAnalysisLevels
  ) {
    return cleanseLocation(
        location,
        mapping,
        cleanseAnalysisLevels,
        __ -> true,
        false);
  }

  /**
   * @param location                  An {@link ILocation}
   * @param mapping                   An {@link IHierarchicalMapping}
   * @param cleanseAnalysisLevels     If <code>true</code>, remove analysis level coordinates
   * @param indexHandler              To limit cleansing to a sub set of hierarchies
   * @param isIndicesTheTargetsToKeep Defines what to do for the given index handler
   * @return the cleansed location
   */
  public static ILocation cleanseLocation(
      final ILocation location,
      final IHierarchicalMapping mapping,
      final boolean cleanseAnalysisLevels,
      @Nonnull final IntPredicate indexHandler,
      final boolean isIndicesTheTargetsToKeep
  ) {
    final IntPredicate shouldHierarchyIndexBeCleared =
        isIndicesTheTargetsToKeep
            ? h -> indexHandler.test(h) ? !isIndicesTheTargetsToKeep : isIndicesTheTargetsToKeep
            : h -> indexHandler.test(h) ? !isIndicesTheTargetsToKeep : isIndicesTheTargetsToKeep;

    if (!location.isRange() && !cleanseAnalysisLevels) {
      // No cleansing is needed
      return location;
    }

    Object[][] arrayLocation = null;
    final int numHierarchies = location.getHierarchyCount();
    for (int h = 0; h < numHierarchies; ++h) {

      if (shouldHierarchyIndexBeCleared.test(h)) {
        final List<? extends ILevelInfo> levels = mapping.getLevels(h + 1);
        final int depth = location.getLevelDepth(h);

        if (depth > levels.size()) {
          throw new IxdaRoRuntimeException(
              "The path on hierarchy " + mapping.getHierarchy(h + 1).getName()
                  + " is too deep: " + location);
        }

        l1:
        for (int l = 0; l < depth; ++l) {
          switch (levels.get(l).getClassificationType()) {
            case ALL: {
              final Object value = location.getCoordinate(h, l);
              if (!"AllMember".equals(value)) {
                if (!LocationUtil.doesCoordinateBelongToScope(value, "AllMember")) {
                  throw new IxdaRoRuntimeException(
                      "Only a null or AllMember coordinate is allowed for the ALL level of hierarchy "
                          + mapping.getHierarchy(h + 1).getName()
                          + ": "
                          + location);
                } else {
                  if (arrayLocation == null) {
                    arrayLocation = location.arrayCopy();
                  }
                  arrayLocation[h][l] = "AllMember";
                }
              }
              break;
            }
            case NO_CLASSIFICATION:
            case FACTLESS_ON_ISOLATED_STORE:
              if (cleanseAnalysisLevels) {
                if (arrayLocation == null) {
                  arrayLocation = location.arrayCopy();
                }
                arrayLocation[h] = Arrays.copyOf(arrayLocation[h], l);
                break l1;
              }
              break;
            case STANDARD:
              final Object coord = location.getCoordinate(h, l);
              if (coord instanceof final Collection<?> collectionCoord
                  && !collectionCoord.isEmpty()) {
                final Iterator<?> it = collectionCoord.iterator();
                final Object firstVal = it.next();
                if (!it.hasNext()) {
                  if (arrayLocation == null) {
                    arrayLocation = location.arrayCopy();
                  }
                  arrayLocation[h][l] = firstVal;
                }
              }
              break;
            default:
              // We cannot preserve the cleanness of the location as we don't know how
              // to deal with this case.
              throw new IxdaRoRuntimeException(
                  "Unknown level type for " + String.valueOf(levels.get(l)));
          }
        }
      }
    }
    return arrayLocation == null ? location : new Location(arrayLocation);
  }

  /**
   * Computes the {@link ILevelInfo} of the levels for which coordinates are RangeMember of the
   * location.
   *
   * @param location              the {@link ILocation location} to evaluate.
   * @param hierarchies           the hierarchies of the cube, including the fake measure
   *                              hierarchy.
   * @param filter                A filtering predicate for selecting the levels/hierarchies to
   *                              check.
   * @param rangeLevelsListSupplier The supplier of the collection which will be returned or
   *                              <code>null</code> if there is no range levels.
   * @return the ordered collection
   */
  public static <T extends Collection<ILevelInfo>> T computeRangeLevels(
      final ILocation location,
      final List<? extends IHierarchy> hierarchies,
      final BiIntPredicate filter,
      final Supplier<? extends T> rangeLevelsListSupplier) {

    if (!location.isRange()) {
      return null;
    }

    // Stays null until a range level is met
    T rangeLevels = null;

    // For each hierarchy and level depth (if the given filter doesn't exclude them),
    // examine the coordinate and add the corresponding level (if the given filter doesn't exclude
    // it) to the returned collection if it is a range.
    for (int hierIdx = 0, hierarchyCount = location.getHierarchyCount();
         hierIdx < hierarchyCount;
         ++hierIdx) {
      if (filter == null || filter.test(hierIdx, -1)) {
        for (int lvlIdx = 0, levelDepth = location.getLevelDepth(hierIdx);
             lvlIdx < levelDepth;
             ++lvlIdx) {
          if (LocationUtil.isRangeMember(location.getCoordinate(hierIdx, lvlIdx))
              && (filter == null || filter.test(hierIdx, lvlIdx))) {
            if (rangeLevels == null) {
              rangeLevels = rangeLevelsListSupplier.get();
            }
            final ILevelInfo levelInfo = hierarchies
                .get(hierIdx + 1)
                .getLevels()
                .get(lvlIdx);

            if (!rangeLevels.contains(levelInfo)) {
              rangeLevels.add(levelInfo);
            }
          }
        }
      }
    }

    return rangeLevels;
  }

  /**
   * Given a scope, extracts the array of dictionarized values of the wildcards matching the given
   * location.
   *
   * @param scope                the scope to consider
   * @param location             the location to manage
   * @param mapUnknownCoordinate If <code>true</code> unknown coordinate met will be mapped in the
   *                             dictionary thanks to a {@link IWritableDictionary}. Otherwise
   *                             causes the method to return <code>null</code> as soon as a
   *                             mismatching coordinate is met.
   * @return the array, or <code>null</code> if the scope does not match the location (or contains
   * unknown coordinates and <code>mapUnknownCoordinate</code> is <code>false</code>).
   */
  public static int[] extractDictionarizedValues(
      final IScopeLocation scope,
      final ILocation location,
      final boolean mapUnknownCoordinate) {

    final IPointLocationPattern scopePattern = scope.getPointLocationPattern();
    if (scopePattern != null) {
      return extractDictionarizedValues(
          scopePattern,
          location,
          scope.getHierarchicalMapping(),
          scope.getRangeCoordinates(),
          mapUnknownCoordinate);
    } else {
      final ILocation cleanScope = scope.getCleansedLocation();
      if (cleanScope == location || cleanScope.equals(location)) {
        return new int[0];
      }
      return null;
    }
  }

  /**
   * Given a scope, extracts the array of dictionarized values of the wildcards matching the given
   * location.
   *
   * @param pattern                the scope to consider
   * @param location             the location to manage
   * @param mapUnknownCoordinate If <code>true</code> unknown coordinate met will be mapped in the
   *                             dictionary thanks to a {@link IWritableDictionary}. Otherwise
   *                             causes the method to return <code>null</code> as soon as a
   *                             mismatching coordinate is met.
   * @param mapping              the mapping giving the dictionaries of the coordinates
   * @return the array, or <code>null</code> if the scope does not match the location (or contains
   * unknown coordinates and <code>mapUnknownCoordinate</code> is <code>false</code>).
   */
  public static int[] extractDictionarizedValues(
      final IPointLocationPattern pattern,
      final ILocation location,
      final IHierarchicalMapping mapping,
      final int[] patternRangeCoords,
      final boolean mapUnknownCoordinate) {

    if (location instanceof final IPointLocationReader subLoc) {
      final IPointLocationPattern locBuilder = subLoc.getPointLocationPattern();
      if (pattern == locBuilder || pattern.equals(locBuilder)) {
        return subLoc.getExpressedValues();
      }
    }

    if (!pattern.contains(location)) {
      return null;
    }

    final int[] expressedValues = new int[patternRangeCoords.length];
    if (location instanceof final IPointLocationReader pointLoc) {
      // Easy case when the location can directly give its dictionarized coordinates
      for (int i = 0, numRangeCoords = patternRangeCoords.length; i < numRangeCoords; ++i) {
        expressedValues[i] = pointLoc.getDictionarizedCoordinate(patternRangeCoords[i]);
      }
    } else {
      // If the location is not a point one, we extract the values on the fly:
      for (int i = 0, numWc = patternRangeCoords.length; i < numWc; ++i) {
        final int mappingCoord = patternRangeCoords[i];
        final Object coord =
            location.getCoordinate(
                mapping.getHierarchyIndex(mappingCoord) - 1,
                mapping.getLevelIndex(mappingCoord));

        @SuppressWarnings("unchecked")
        final IDictionary<Object> dic =
            mapping.getDictionaries()[mappingCoord];

        expressedValues[i] = dic.getPosition(coord);

        if (expressedValues[i] < 0) {
          if (!mapUnknownCoordinate) {
            return null;
          }

          // Unknown coordinate met!
          expressedValues[i] = ((IWritableDictionary<Object>) dic).map(coord);
        }
      }
    }

    return expressedValues;
  }

  /**
   * Extracts the coordinates of given hierarchies after given paths for these hierarchies.
   *
   * @param location             the location to read
   * @param depthsPerHierarchies a map Hierarchy->Depth
   * @param hierarchies          the hierarchies
   * @return a copy of the paths of interest
   */
  public static Object[][] extractRestrictedPaths(
      final ILocation location,
      final TIntIntMap depthsPerHierarchies,
      final int[] hierarchies) {
    final Object[][] paths = new Object[depthsPerHierarchies.size()][];
    for (int i = 0; i < hierarchies.length; ++i) {
      paths[i] =
          LocationUtil.copyPath(
              location, hierarchies[i], depthsPerHierarchies.get(hierarchies[i]));
    }
    return paths;
  }

  /**
   * Returns an unknown coordinate from a location according to a mapping.
   *
   * @param location the location to check
   * @param mapping  the mapping to consult
   * @return the first met coordinate that does not exist in the dictionaries of the mapping, or
   * <code>null</code> if all found.
   */
  public static Object getUnknownCoordinate(
      final ILocation location,
      final IHierarchicalMapping mapping) {
    assert !location.isRange();
    final int numHierarchies = location.getHierarchyCount();
    for (int h = 0; h < numHierarchies; ++h) {
      final boolean hierHasAll = mapping.hierarchyHasAll(h + 1);
      for (int l = hierHasAll ? 1 : 0, numLevels = location.getLevelDepth(h);
           l < numLevels;
           ++l) {

        final Object coord = location.getCoordinate(h, l);

        @SuppressWarnings("unchecked")
        final IDictionary<Object> dic =
                mapping.getDictionaries()[mapping.getCoordinate(h + 1, l)];

        if (dic.getPosition(coord) < 0) {
          return coord;
        }
      }
    }

    return null;
  }

  /**
   * Converts a location, using a list of hierarchies to use member discriminators when possible
   *
   * @param hierarchies    {@link IHierarchy} from an {@link IActivePivot}
   * @param stringLocation {@link ILocation} to convert
   * @return The converted location or null if any string member is not found the hierarchy
   */
  public static ILocation convertLocation(
      final List<? extends IHierarchy> hierarchies,
      final ILocation stringLocation) {
    return convertLocation(hierarchies, stringLocation, null);
  }

  @SuppressWarnings("unchecked")
  private static ILocation convertLocation(
      final List<? extends IHierarchy> hierarchies,
      final ILocation stringLocation,
      final ConvertLocationsResult accumulateResults) {
    final int hierarchyCount = stringLocation.getHierarchyCount();
    final Object[][] arrayLocation = new Object[hierarchyCount][];
    boolean hasUnresolvedPath = false;
    for (int hierarchyIndex = 0; hierarchyIndex < hierarchyCount; hierarchyIndex++) {
      final int levelDepth = stringLocation.getLevelDepth(hierarchyIndex);
      Object[] path = new String[levelDepth];
      boolean isStringPath = true;
      int firstNonStringLevel = -1;
      for (int currentLevel = 0; currentLevel < levelDepth; currentLevel++) {
        final Object currentDiscriminator = convertDiscriminator(
            stringLocation,
            hierarchyIndex,
            currentLevel);

        if (isStringPath && currentDiscriminator != null && !(currentDiscriminator instanceof String)) {
          isStringPath = false;
          firstNonStringLevel = currentLevel;

          final Object[] objectPath = new Object[levelDepth];

          System.arraycopy(path, 0, objectPath, 0, currentLevel);

          path = objectPath;
        }
        path[currentLevel] = currentDiscriminator;
      }

      List<? extends IAxisMember> axisMembers;
      boolean isPathResolved;

      final IAxisHierarchy hierarchy = (IAxisHierarchy) hierarchies.get(hierarchyIndex + 1);
      if (isValidWildcardPath(path, hierarchy)) {
        arrayLocation[hierarchyIndex] = new Object[path.length];
        System.arraycopy(path, 0, arrayLocation[hierarchyIndex], 0, path.length);
        isPathResolved = true;
      } else {
        if (isStringPath) {
           axisMembers = hierarchy.retrieveMembers(((String[]) path));
        } else {
          final List<? extends IAxisMember> parentMembers;
          if (firstNonStringLevel == 0) {
            parentMembers = Collections.emptyList();
          } else {
            final String[] parentPath = new String[firstNonStringLevel];
            System.arraycopy(path, 0, parentPath, 0, firstNonStringLevel);
            parentMembers = hierarchy.retrieveMembers(parentPath);
          }

          axisMembers = retrieveMembers(hierarchy, path, firstNonStringLevel, parentMembers);
        }
        if (!axisMembers.isEmpty()) {
          isPathResolved = true;
          arrayLocation[hierarchyIndex] = convertToLocationArray(axisMembers, path);
        } else {
          isPathResolved = false;
        }
      }
      if (!isPathResolved) {
        if (accumulateResults == null) {
          return null;
        } else {
          hasUnresolvedPath = true;
          registerUnresolvedPath(accumulateResults, stringLocation, hierarchy, path);
        }
      }
    }

    if (hasUnresolvedPath) {
      return null;
    }

    final Location location = new Location(arrayLocation);
    if (accumulateResults != null) {
      accumulateResults.addConvertedLocation(location);
    }
    return location;
  }

  private static boolean isValidWildcardPath(final Object[] path, final IAxisHierarchy hierarchy) {
    final int levelCount = hierarchy.getLevels().size();

    final boolean isSlicingHierarchy = HierarchiesUtil.isSlicing(hierarchy);

    if (path.length > levelCount) {
      return false;
    }
    final int beginCheckNulls;
    if (isSlicingHierarchy) {
      // If the hierarchy is slicing, we accept a path of length 0,
      // but we will not accept,
      // any kind of path with a non-empty AXIS level, .e.g. ["Europe", "France", null, null...]
      beginCheckNulls = 0;
    } else {
      // If the hierarchy is axis we need to check that the fist level is ALl an accept only paths of the form
      // [AllMember, null, null...]
      if (path.length == 0 || !"AllMember".equals(path[0])) {
        return false;
      }
      beginCheckNulls = 1;
    }
    for (int i = beginCheckNulls; i < path.length; i++) {
      if (path[i] != null) {
        return false;
      }
    }
    return true;
  }

  public static ConvertLocationsResult convertLocations(
      final List<? extends IHierarchy> hierarchies,
      final Collection<ILocation> stringLocations) {
    final ConvertLocationsResult result = new ConvertLocationsResult();
    for (final ILocation stringLocation : stringLocations) {
      convertLocation(hierarchies, stringLocation, result);
    }
    return result;
  }

  private static Object convertDiscriminator(
      final ILocation stringLocation,
      final int hierarchyIndex,
      final int levelIndex) {
    Object discriminatorEventuallyAsString = stringLocation.getCoordinate(
        hierarchyIndex,
        levelIndex);
    if (discriminatorEventuallyAsString == null) {
      return null;
    } else if (discriminatorEventuallyAsString instanceof String strValue) {
      if (strValue.equals(ILocation.WILDCARD)) {
        return null;
      } else if (strValue.charAt(0) == '[' && strValue.charAt(strValue.length() - 1) == ']') {
        // the format of the collection is [mem1, mem2, ...], we want to get [mem1, mem2 , ...]
        // we assume that the comma is always followed by a space, otherwise the result is wrong
        strValue = strValue.substring(1, strValue.length() - 1);
        final String[] disc = strValue.split(", ");
        return Arrays.asList(((Object[]) disc));
      } else {
        discriminatorEventuallyAsString = strValue;
      }
    }
    return discriminatorEventuallyAsString;
  }

  /**
   * Retrieve the axis members of the <code>path</code> in the <code>hierarchy</code> passing
   * through the <code>parentMembers</code>.
   *
   * @param hierarchy     the hierarchy
   * @param path          the path to resolve
   * @param startIndex    the index where the path will start to be explored
   * @param parentMembers the members of the path right before <code>startIndex</code>.
   * @return the axis members found
   */
  private static List<IAxisMember> retrieveMembers(
      final IAxisHierarchy hierarchy,
      final Object[] path,
      final int startIndex,
      final List<? extends IAxisMember> parentMembers) {

    if (parentMembers.isEmpty() && startIndex != 0) {
      // Means that the parent members could not be retrieved
      return Collections.emptyList();
    }
    final List<IAxisMember> currentMembers = new ArrayList<>();
    final Object discriminator = path[startIndex];
    if (startIndex == 0) {
      assert parentMembers.isEmpty();
      fillListWithFirstLevelMembers(currentMembers, hierarchy, discriminator);
    } else {
      for (final IAxisMember axisMember : parentMembers) {
        addChildren(currentMembers, hierarchy, axisMember, discriminator);
      }
    }
    if (path.length == startIndex + 1) {
      return currentMembers;
    }
    return retrieveMembers(hierarchy, path, startIndex + 1, currentMembers);
  }

  private static void fillListWithFirstLevelMembers(
      final List<IAxisMember> listToFill,
      final IAxisHierarchy hierarchy,
      final Object discriminator) {
    if (discriminator instanceof final Collection<?> col) {
      for (final Object disc : col) {
        final Collection<? extends IAxisMember> firstLevelMembers =
            retrieveFirstLevelMembers(hierarchy, disc);

        listToFill.addAll(firstLevelMembers);
      }
    } else {
      final Collection<? extends IAxisMember> firstLevelMembers =
          retrieveFirstLevelMembers(hierarchy, discriminator);

      listToFill.addAll(firstLevelMembers);
    }
  }

  private static Collection<? extends IAxisMember> retrieveFirstLevelMembers(IAxisHierarchy hierarchy, Object disc) {
    final Collection<? extends IAxisMember> firstLevelMembers;

    if (disc instanceof String strDisc) {
      firstLevelMembers = hierarchy.retrieveMembers(new String[] {strDisc});
    } else {
      firstLevelMembers = hierarchy.retrieveMembers(new Object[] {disc});
    }
    return firstLevelMembers;
  }

  private static void addChildren(
      final List<IAxisMember> listToFill,
      final IAxisHierarchy hierarchy,
      final IAxisMember parentMember,
      final Object discriminator) {
    if (discriminator == null) {
      // every child
      listToFill.addAll(hierarchy.getChildren(parentMember));
    } else if (discriminator instanceof final Collection<?> col) {
      // only those which are in the collection
      final List<? extends IAxisMember> children = hierarchy.getChildren(parentMember);
      // we check for a match with name or discriminator
      final LinkedList<?> notFoundDiscriminators = new LinkedList<>(col);
      for (final IAxisMember childMember : children) {
        final Iterator<?> discIter = notFoundDiscriminators.iterator();
        while (discIter.hasNext()) {
          final Object disc = discIter.next();
          if (childMember.getDiscriminator().equals(disc) || childMember.getName().equals(disc)) {
            listToFill.add(childMember);
            discIter.remove();
          }
          if (notFoundDiscriminators.isEmpty()) {
            break;
          }
        }
      }
    } else if (discriminator instanceof final String strDiscriminator) {
      final IAxisMember child = hierarchy.retrieveChild(parentMember, strDiscriminator);
      if (child != null) {
        listToFill.add(child);
      }
    } else {
      // there is only one possible child (or none)
      final IAxisMember child = hierarchy.getChild(parentMember, discriminator);
      if (child != null) {
        listToFill.add(child);
      }
    }
  }

  private static void registerUnresolvedPath(
      final ConvertLocationsResult accumulateResults,
      final ILocation stringLocation,
      final IAxisHierarchy hierarchy,
      final Object[] path) {
    final String[] strPath = new String[path.length];
    for (int j = 0; j < path.length; j++) {
      strPath[j] = String.valueOf(path[j]);
    }
    accumulateResults.addUnresolvedPath(stringLocation, hierarchy.getOrdinal(), strPath);
  }

  @SuppressWarnings("unchecked")
  private static Object[] convertToLocationArray(
      final List<? extends IAxisMember> axisMembers,
      final Object[] initialPath) {
    final Object[] memberPath = axisMembers.get(0).getObjectPath();
    List<Object[]> allPaths = null;
    final Object[] result = new Object[memberPath.length];
    for (int j = 0; j < memberPath.length; j++) {
      if (initialPath[j] == null) {
        result[j] = null;
      } else if (initialPath[j] instanceof Collection) {
        final Set<Object> discriminators = new HashSet<>(axisMembers.size());

        if (allPaths == null) {
          allPaths = new ArrayList<>(axisMembers.size());
          for (final IAxisMember axisMember : axisMembers) {
            final Object[] axisMemberObjectPath = axisMember.getObjectPath();
            allPaths.add(axisMemberObjectPath);
            discriminators.add(axisMemberObjectPath[j]);
          }
        } else {
          for (final Object[] newMemberPath : allPaths) {
            discriminators.add(newMemberPath[j]);
          }
        }
        result[j] = discriminators;
      } else {
        result[j] = memberPath[j];
      }
    }
    return result;
  }

  /**
   * Fills the unspecified hierarchies with default members found in the cube structure.
   *
   * @param hierarchies                the hierarchies in the cube structure, including the
   *                                   measures hierarchy
   * @param stringLocation             the location to fill
   * @param nonDefaultMembersOrdinals  the ordinal of the hierarchies that should not be completed
   *                                   with a default member
   * @return the filled location or null if no default member was found for a hierarchy to fill
   */
  public static ILocation fillDefaultMembers(
      final List<? extends IHierarchy> hierarchies,
      final ILocation stringLocation,
      final Set<Integer> nonDefaultMembersOrdinals) {
    if (stringLocation == null) {
      return null;
    }
    final Object[][] arrayLocation = stringLocation.arrayCopy();
    for (final IHierarchy hierarchy : hierarchies) {
      if (!HierarchiesUtil.isMeasureHierarchy(hierarchy)
          && !nonDefaultMembersOrdinals.contains(hierarchy.getOrdinal())) {
        final Object[] levelCoordinates = arrayLocation[hierarchy.getOrdinal() - 1];
        // We replace null coordinates with the default member discriminator.
        if (levelCoordinates.length == 1) {
          final Object coordinate = levelCoordinates[0];
          if (coordinate == null) {
            final IAxisMember m = ((IAxisHierarchy) hierarchy).getDefaultMember();
            if (null != m) {
              assert m.getDepth() == 0 : m;
              levelCoordinates[0] = m.getDiscriminator();
            } else {
              // No default member to use
              return null;
            }
          }
        }
      }
    }
    return new Location(arrayLocation);
  }

  public enum HasAnalysisLevelCoordinatesResult {
    NO,
    TOP_LEVEL, // <Analysis hierarchies> = All
    DEEP      // <Analysis hierarchies> != All
  }

  /** Evaluates if there are analysis level coordinates in the location. */
  public static HasAnalysisLevelCoordinatesResult hasAnalysisLevelCoordinates(
      final ILocation location,
      final IHierarchicalMapping mapping) {
    HasAnalysisLevelCoordinatesResult result = HasAnalysisLevelCoordinatesResult.NO;
    for (int c = mapping.getCoordinateCount() - 1; c >= mapping.getStandardCoordinateCount(); --c) {
      final int h = mapping.getHierarchyIndex(c) - 1;
      final int l = mapping.getLevelIndex(c);

      if (location.getLevelDepth(h) > l) {
        if (l != 0) {
          result = HasAnalysisLevelCoordinatesResult.DEEP;
          break;
        } else {
          result = HasAnalysisLevelCoordinatesResult.TOP_LEVEL;
        }
      }
    }
    return result;
  }

  /**
   * Evaluates for each Analysis hierarchy the maximum level of depth expressed in the location.
   */
  public static TIntObjectMap<HasAnalysisLevelCoordinatesResult> collectExpressedAnalysisHierarchies(
      final ILocation location,
      final IHierarchicalMapping mapping) {
    return collectExpressedAnalysisHierarchies(location, null, null, mapping);
  }

  /**
   * Evaluates for each Analysis hierarchy the maximum level of depth expressed in the given
   * {@link ILocation}, the given {@link ISubCubeProperties} and the given {@link ICubeRestriction}.
   */
  public static TIntObjectMap<HasAnalysisLevelCoordinatesResult> collectExpressedAnalysisHierarchies(
      final ILocation location,
      final ISubCubeProperties subCube,
      final ICubeRestriction restriction,
      final IHierarchicalMapping mapping) {
    final TIntObjectMap<HasAnalysisLevelCoordinatesResult> definedHierarchies =
        new TIntObjectHashMap<>();

    final Set<HierarchyIdentifier> expressedHierarchies =
        CubeRestrictionUtil.getExpressedHierarchies(restriction);
    for (int c = mapping.getCoordinateCount() - 1; c >= mapping.getStandardCoordinateCount(); --c) {
      final int h = mapping.getHierarchyIndex(c);
      final int l = mapping.getLevelIndex(c);

      final HierarchyIdentifier hierarchy = mapping.getHierarchy(h).getIdentifier();

      int maxDepth = location.getLevelDepth(h - 1) - 1;

      if (subCube != null) {
        maxDepth = Math.max(maxDepth, subCube.isHierarchyRestricted(hierarchy));
      }

      if (expressedHierarchies.contains(hierarchy)) {
        // If this hierarchy is restricted in the filter
        // the maxDepth is the maximum depth of the hierarchy
        maxDepth = Math.max(maxDepth, mapping.getLevels(h).size());
      }

      if (maxDepth >= l) {
        final HasAnalysisLevelCoordinatesResult value =
            l == 0 ? HasAnalysisLevelCoordinatesResult.TOP_LEVEL
                : HasAnalysisLevelCoordinatesResult.DEEP;

        final HasAnalysisLevelCoordinatesResult previous = definedHierarchies.put(h, value);
        if (previous != null && previous.compareTo(value) > 0) {
          definedHierarchies.put(h, previous);
        }
      }
    }
    return definedHierarchies;
  }

  /**
   * Resolves the ranges of a location into the members that they represent.
   *
   * @param hierarchies       the hierarchies of the cube, including the fake measure hierarchy
   * @param location          the location to resolve
   * @param levelsToResolve   the filter indicating which levels should be resolved within the given
   *                          location
   * @return the resolved location
   */
  public static ILocation resolveRanges(
      final List<? extends IHierarchy> hierarchies,
      final ILocation location,
      final boolean[][] levelsToResolve) {

    if (location == null) {
      return null;
    }

    final int hierCount = location.getHierarchyCount();
    if (hierarchies == null || hierarchies.size() - 1 != hierCount) {
      logger.log(
          Level.SEVERE,
          "The hierarchies parameters must be of same size than the range location.");
      return null;
    }

    if (levelsToResolve != null && levelsToResolve.length < hierCount) {
      logger.log(
          Level.SEVERE,
          "The expand array must be at least of length {0} to be properly processed.",
          hierCount);
      return null;
    }

    if (!location.isRange()) {
      return location;
    }

    Object[][] copyArrayLocation = null;

    for (int i = 0; i < hierCount; i++) {
      final int lDepth = location.getLevelDepth(i);
      if (lDepth >= 0) {
        final IHierarchy hierarchy = hierarchies.get(i + 1);
        final boolean[] expandsTheseLevels = levelsToResolve == null ? null : levelsToResolve[i];
        for (int j = 0; j < lDepth; j++) {

          if (expandsTheseLevels != null) {
            if (expandsTheseLevels.length < j) {
              break;
            } else if (!(expandsTheseLevels.length > j && expandsTheseLevels[j])) {
              continue;
            }
          }

          if (copyArrayLocation == null) {
            copyArrayLocation = location.arrayCopy();
          }

          if (hierarchy != null) {
            copyArrayLocation[i][j] = resolveRange(copyArrayLocation, hierarchy, i, j);
          }
        }
      }
    }

    if (copyArrayLocation != null) {
      return new Location(copyArrayLocation);
    } else {
      return location;
    }
  }

  /**
   * Resolves a RangeMember at the given position in order to replace it by a List of members or a
   * single member if there is only one resolved member.
   *
   * @param arrayLocation the location, as an array of paths
   * @param hierarchy the hierarchy in which members are resolved
   * @param i index of the hierarchy in the given arrayLocation
   * @param j index of the level in the given arrayLocation
   * @return the list of resolved Axis member, or the resolved member if there is only one or an
   * empty list if nothing could be resolved.
   */
  private static Object resolveRange(
      final Object[][] arrayLocation,
      final IHierarchy hierarchy,
      final int i,
      final int j) {
    // Reconstruct the location limited through the current RangeMember
    // because some members are dependent on others.
    final Object[] path = new Object[j + 1];
    System.arraycopy(arrayLocation[i], 0, path, 0, j + 1);

    @SuppressWarnings("unchecked")
    final List<? extends IAxisMember> retrievedMembers =
        (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);

    if (retrievedMembers.isEmpty()) {
      // There is no member corresponding to the range,
      // replace by an empty set as an empty list wouldn't make if possible to know the level of the
      // range member.
      return Collections.emptySet();
    } else if (retrievedMembers.size() == 1) {
      // if there is only one member returned, it does not need to be a set.
      return retrievedMembers.get(0).getDiscriminator();
    } else {
      final Collection<Object> range = new HashSet<>();
      for (final IAxisMember retrievedMember : retrievedMembers) {
        range.add(retrievedMember.getDiscriminator());
      }
      return range;
    }
  }

  /**
   * Creates a range location from a list of hierarchy and levels to expand on. The resulting range
   * locations have values for each expanded level.
   *
   * @param hierarchies      the hierarchies of the cube, including the fake measure hierarchy
   * @param hierInfos        the hierarchy infos from the filtered location hierarchies to expand
   * @param levelInfos       optional: the corresponding levels to expand (null = next level below
   *                         coordinates of original location)
   * @param originalLocation the location to expand
   * @return a range location expanding the given hierarchies and levels.
   */
  public static ILocation createRangeLocation(
      final List<? extends IHierarchy> hierarchies,
      final List<IHierarchyInfo> hierInfos,
      final List<ILevelInfo> levelInfos,
      final ILocation originalLocation) {
    if (hierInfos.size() != levelInfos.size()) {
      throw new IllegalArgumentException("Hierarchy and level infos must be aligned.");
    }

    final int num = levelInfos.size();
    final Map<Integer, Integer> hierToDeepestLevelOrdinal = new HashMap<>();

    for (int i = 0; i < num; i++) {
      final IHierarchyInfo hierInfo = hierInfos.get(i);
      if (hierInfo == null) {
        throw new IllegalArgumentException("Illegal hierarchy to expand on: null");
      }
      final int hierarchyOrdinal = hierInfo.getOrdinal();
      if (hierarchyOrdinal <= 0 || hierarchyOrdinal > originalLocation.getHierarchyCount()) {
        throw new IllegalArgumentException(
            "Illegal hierarchy ordinal: " + hierarchyOrdinal + " for location " + originalLocation);
      }
      final int levelOrdinal =
          levelInfos.get(i) != null
              ? levelInfos.get(i).getOrdinal()
              : originalLocation.getLevelDepth(hierarchyOrdinal - 1) - 1;
      if (levelOrdinal > hierarchies.get(hierarchyOrdinal).getLevels().size()) {
        throw new IllegalArgumentException(
            "Illegal level ordinal " + levelOrdinal + " for location " + originalLocation);
      }
      hierToDeepestLevelOrdinal.compute(
          hierarchyOrdinal, (k, v) -> (v != null && v >= levelOrdinal) ? v : levelOrdinal);
    }

    return createRangelocation(originalLocation, hierToDeepestLevelOrdinal);
  }

  /**
   * Creates a range location from a list of hierarchy and levels to expand on. The resulting range
   * locations have values for each expanded level.
   */
  public static ILocation createRangelocation(final ILocation originalLocation,
      final Map<Integer, Integer> hierToLevelDepth) {
    Object[][] arrayLocation = null;
    // Set all ranges
    for (final Map.Entry<Integer, Integer> ordinals : hierToLevelDepth.entrySet()) {
      final int hierarchyOrdinal = ordinals.getKey();
      final int deepestLevelOrdinal = ordinals.getValue();
      final int partialLocationLength = originalLocation.getLevelDepth(hierarchyOrdinal - 1);
      if (deepestLevelOrdinal < partialLocationLength) {
        continue;
      }
      if (arrayLocation == null) {
        arrayLocation = originalLocation.arrayCopy();
      }
      arrayLocation[hierarchyOrdinal - 1] = arrayLocation[hierarchyOrdinal - 1] == null
          ? new Object[deepestLevelOrdinal + 1]
          : Arrays.copyOf(
              arrayLocation[hierarchyOrdinal - 1],
              deepestLevelOrdinal + 1);
    }

    return (arrayLocation == null) ? originalLocation : new Location(arrayLocation);
  }

  /**
   * Returns a simple String representation of a location.
   *
   * @param location the location to convert
   * @return the String representation of the location
   */
  public static String locationToString(ILocation location) {
    return FALLBACK_LOCATION_FORMATTER.format(location);
  }

  /**
   * Returns a String representation of a location containing the member names instead of the
   * discriminators.
   *
   * @param location the location to convert
   * @return the String representation of the location
   */
  public static String locationToString(final ILocation location, String pivotId) {
    try {
      final CubeInfo cubeInfo = PIVOT_CUBE_INFO.get(pivotId);
      if (location.getHierarchyCount() != (cubeInfo.getHierarchies().size() - 1)) {
        throw new IllegalArgumentException(
            "Location hierarchy count ("
                + location.getHierarchyCount()
                + ") does not match cube info hierarchy count ("
                + (cubeInfo.getHierarchies().size() - 1)
                + ")");
      }

      return printLocation(location, cubeInfo);
    } catch (final Exception e) {
      final String finalPivotId = pivotId;
      logger.log(
          Level.INFO,
          e,
          () -> "Exception while getting cube info for pivot "
              + finalPivotId
              + ", falling back to default location formatter.");
      return locationToString(location);
    }
  }

  public static Collection<String> locationsToStrings(
      Collection<ILocation> locations, String pivotId) {
    return locationsToStrings(locations, pivotId, -1);
  }

  @SuppressWarnings("squid:S3864")
  public static Collection<String> locationsToStrings(
      final Collection<ILocation> locations,
      final String pivotId,
      final int maxLocationsToLog) {
    return locations.stream()
        .limit(maxLocationsToLog <= 0 ? Long.MAX_VALUE : maxLocationsToLog)
        .map(location -> locationToString(location, pivotId))
        .toList();
  }

  private static String printLocation(final ILocation location, final CubeInfo cubeInfo) {
    return printLocation(
            new StringBuilder(),
            location,
            cubeInfo.getHierarchies().stream()
                .filter(h -> !HierarchiesUtil.isMeasureHierarchy(cubeInfo.getHierarchy(h)))
                .map(h -> new HierarchyAndLevelInfo(cubeInfo.getHierarchy(h), cubeInfo.getLevels(h)))
                .toList(),
            IHierarchyInfo::getOrdinal)
        .toString();
  }

  /**
   * Prints a location by prefixing its paths with the members' names.
   *
   * @param sb            the string builder in which the content will be printed
   * @param location      the location to convert
   * @param hierarchiesAndLevels the hierarchies, with their levels, to print
   * @param hierarchyOrdinalGetter the way to get the hierarchy ordinal to request a coordinate in
   *                      the structure. Using an {@link ToIntFunction} helps to use a wrapper
   *                      around the location to print
   * @return {@code sb}
   */
  public static StringBuilder printLocation(
      final StringBuilder sb,
      final ILocation location,
      final Collection<? extends IHierarchyAndLevelInfo> hierarchiesAndLevels,
      final ToIntFunction<IHierarchyInfo> hierarchyOrdinalGetter
  ) {
    final int startLen = sb.length();
    for (final IHierarchyAndLevelInfo hierarchyAndLevels : hierarchiesAndLevels) {
      if (!HierarchiesUtil.isMeasureHierarchy(hierarchyAndLevels.getHierarchyInfo())
          && printHierarchyOfLocation(
          sb,
          location,
          hierarchyAndLevels,
          hierarchyOrdinalGetter.applyAsInt(hierarchyAndLevels.getHierarchyInfo()) - 1)) {
        sb.append(',');
      }
    }
    if (sb.length() == startLen) {
      sb.append("GRAND TOTAL");
    } else /* remove the last , */ {
      sb.setLength(sb.length() - 1);
    }
    return sb;
  }

  private static boolean printHierarchyOfLocation(
      final StringBuilder sb,
      final ILocation location,
      final IHierarchyAndLevelInfo hierarchyAndLevels,
      final int hierarchyIndex) {
    final List<ILevelInfo> levels = hierarchyAndLevels.getLevels();
    if (levels.isEmpty()) {
      return false;
    }

    final int startLevel =
        levels.getFirst().getClassificationType() == ILevelInfo.ClassificationType.ALL
            ? 1
            : 0;
    final long maxElement = (long) location.getLevelDepth(hierarchyIndex) - startLevel;
    if (maxElement <= 0) {
      return false;
    }

    sb.append(hierarchyAndLevels.getHierarchyInfo().getIdentifier().toDescription());
    sb.append(':');
    sb.append(
        levels.stream()
            .skip(startLevel)
            .limit(maxElement)
            .map(IOlapElement::getName)
            .collect(Collectors.joining("\\")));
    sb.append('=');
    sb.append(
        levels.stream()
            .skip(startLevel)
            .limit(maxElement)
            .map(level -> getCoordinateStringRepresentation(
                location.getCoordinate(hierarchyIndex, level.getOrdinal())))
            .collect(Collectors.joining("\\")));

    return true;
  }

  private static String getCoordinateStringRepresentation(final Object coord) {
    return coord == null ? "[*]" : coord.toString();
  }

  /**
   * Returns an ILocationExpandingIterator that generate all the combinations of coordinates
   * matching for this input location on these hierarchies and levels.
   *
   * @param location           the location to expand.
   * @param mapping            a mapping.
   * @param levelsToExpand     the list of levels where the locations should be expanded.
   * @param hierarchies        the hierarchies of the cube, including the fake measure hierarchy
   * @return the locations.
   */
  public static ILocationExpandingIterator expand(
      final ILocation location,
      final IHierarchicalMapping mapping,
      final List<? extends ILevelInfo> levelsToExpand,
      final List<? extends IHierarchy> hierarchies) {
    return new LocationExpandingIteratorWithHierarchies(location, mapping, levelsToExpand, hierarchies);
  }

  /**
   * Returns an ILocationExpandingIterator that generate all the combinations of coordinates
   * matching for this input location on these hierarchies and levels.
   *
   * @param location           the location to expand.
   * @param mapping            a mapping.
   * @param procedure          the procedure used to generate the expansion.
   * @return the locations.
   */
  public static ILocationExpandingIterator expand(
      ILocation location,
      IHierarchicalMapping mapping,
      ILocationExpansionProcedure procedure) {
    return new LocationExpandingIteratorWithProcedure(location, mapping, procedure);
  }

  /**
   * Returns an ILocationExpandingIterator that generate all the combinations of coordinates
   * matching for this input location on these hierarchies and levels.
   *
   * @param location              the location to expand.
   * @param mapping               a mapping.
   * @param procedure             the procedure used to generate the expansion.
   * @param additionalLevels      the additionalLevels to set in the location.
   * @param hierarchies           the hierarchies of the cube, including the fake measure hierarchy
   * @return the locations.
   */
  public static ILocationExpandingIterator expand(
      final ILocation location,
      final IHierarchicalMapping mapping,
      final ILocationExpansionProcedure procedure,
      final List<? extends ILevelInfo> additionalLevels,
      final List<? extends IHierarchy> hierarchies) {
    if (procedure == null) {
      return expand(location, mapping, additionalLevels, hierarchies);
    } else if (additionalLevels == null || additionalLevels.isEmpty()) {
      return expand(location, mapping, procedure);
    } else {
      return new HybridLocationExpandingIterator(location, mapping, procedure, additionalLevels,
          hierarchies);
    }
  }

  /**
   * Returns a set containing the coordinates of a clean Location that are at the specified
   * ordinals.
   *
   * @param location      the location to scan
   * @param levelOrdinal  the ordinal of the level that should be tested
   * @param hierarchyOrdinal  the ordinal of the hierarchy in which the level is expected
   * @return a set containing the coordinate(s), or null if the level is not expressed by the given
   * location in the given ordinals.
   */
  @Nullable
  public static Set<Object> getLocationCleanCoordinates(
      final ILocation location,
      final int hierarchyOrdinal,
      final int levelOrdinal
  ) {
    if (location.getLevelDepth(hierarchyOrdinal - 1) > levelOrdinal) {
      final Object locationCoords = location.getCoordinate(hierarchyOrdinal - 1, levelOrdinal);
      if (locationCoords == null) {
        return null;
      } else if (locationCoords instanceof Collection<?> range) {
        return Set.copyOf(range);
      } else {
        return Set.of(locationCoords);
      }
    } else {
      return null;
    }
  }

  public static final class ConvertLocationsResult {

    public static final Set<ILocation> EMPTY_SET = Collections.emptySet();
    public static final Map<ILocation, List<IUnresolvedPath>> EMPTY_MAP = Collections.emptyMap();

    private Set<ILocation> convertedLocations = EMPTY_SET;
    private Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = EMPTY_MAP;

    private void addConvertedLocation(final ILocation location) {
      if (this.convertedLocations == EMPTY_SET) {
        this.convertedLocations = new HashSet<>();
      }
      this.convertedLocations.add(location);
    }

    private void addUnresolvedPath(
        final ILocation strLocation,
        final int hierarchyOrdinal,
        final String[] path) {
      if (this.unresolvedLocations == EMPTY_MAP) {
        this.unresolvedLocations = new HashMap<>();
      }
      final List<IUnresolvedPath> unresolvedPaths = unresolvedLocations.computeIfAbsent(
          strLocation,
          k -> new ArrayList<>());

      unresolvedPaths.add(new UnresolvedPath(hierarchyOrdinal, path));
    }

    public Set<ILocation> getConvertedLocations() {
      return convertedLocations;
    }

    public Map<ILocation, List<IUnresolvedPath>> getUnresolvedLocations() {
      return unresolvedLocations;
    }
  }

  public static class Expander implements Iterator<ILocation> {

    protected boolean finishedLocGeneration;
    protected ILocation generatedLocation;
    protected boolean generatedLocationExists;
    protected ILocationPattern locationPattern;
    protected List<List<Object[]>> coordinatesPerHier;
    protected int[] currPos;  // current position for each hierarchy...
    protected int[] maxPos;   // max position for each hierarchy
    protected int combinedCoordinatesSize = 0;

    public Expander(final IActivePivot pivot, ILocationPattern givenLocationPattern) {
      this.finishedLocGeneration = false;
      this.generatedLocation = null;
      this.generatedLocationExists = false;
      this.locationPattern = givenLocationPattern;

      if (givenLocationPattern.getPatternCount() == 0) {
        generatedLocation = givenLocationPattern.getReference();
        generatedLocationExists = true;
        finishedLocGeneration = true;
        return;
      }

      // Aggregate the patterns per hierarchy:
      final TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx =
          groupPatternIdxPerHierarchyIdx(givenLocationPattern);
      coordinatesPerHier = new ArrayList<>();

      if (patternIdxPerHierIdx.isEmpty()) {
        finishedLocGeneration = true;
        return;
      }

      // Ensure that there are no OR / ON filtering on the hierarchies on which we work
      AllFilters.ensureNoOrOn(
          pivot.getContext(),
          pivot
              .getHierarchies()
              .stream()
              .filter(h -> patternIdxPerHierIdx.get(h.getOrdinal() - 1) != null)
              .map(h -> h.getHierarchyInfo().getIdentifier())
              .toArray(HierarchyIdentifier[]::new));

      // For each hierarchy, calculates all possible coordinates
      // (e.g. AllMember/Paris/1, AllMember/Paris/2, ...)
      int missingPatterns = locationPattern.getPatternCount();
      long interruptCheckCount = 0;
      for (IHierarchy hierarchy : pivot.getHierarchies()) {
        List<Object[]> coordinates = new ArrayList<>();

        int hierarchyIndex = hierarchy.getOrdinal() - 1;
        TIntArrayList patternIdxList = patternIdxPerHierIdx.get(hierarchyIndex);

        if (null == patternIdxList) {
          continue;
        }

        missingPatterns -= patternIdxList.size();
        boolean lastPass = missingPatterns <= 0;

        // path to current REF location
        Object[] path = createPath(
            patternIdxList,
            givenLocationPattern,
            hierarchyIndex);

        // Retrieve Axis Members found at the referential location path
        List<? extends IAxisMember> axisMembers = (List<? extends IAxisMember>) hierarchy.retrieveMembers(path);

        // If axisMembers could not be retrieved
        if (axisMembers == null || axisMembers.isEmpty()) {
          finishedLocGeneration = true;
          return;
        }

        // Calculate the coordinates for the considered hierarchy.
        interruptCheckCount = fillCoordinates(
            givenLocationPattern,
            axisMembers,
            interruptCheckCount,
            patternIdxList,
            coordinates);

        // Add the coordinates for the considered hierarchy to the global collection coordinatesPerHier.
        coordinatesPerHier.add(coordinates);

        if (lastPass) {
          break;
        }
      }

      this.currPos = new int[coordinatesPerHier.size()];
      this.maxPos = new int[currPos.length];
      currPos[currPos.length - 1] = -1;

      for (int i = 0; i < maxPos.length; i++) {
        maxPos[i] = coordinatesPerHier.get(i).size() - 1;
      }

      for (List<Object[]> objects : coordinatesPerHier) {
        this.combinedCoordinatesSize += objects.get(0).length;
      }
    }

    private static long fillCoordinates(
        final ILocationPattern givenLocationPattern,
        final List<? extends IAxisMember> axisMembers,
        long interruptCheckCount,
        final TIntArrayList patternIdxList,
        final List<Object[]> coordinates
    ) {
      long currentInterruptCheckCount = interruptCheckCount;
      for (final IAxisMember axisMember : axisMembers) {
        if (currentInterruptCheckCount++ % 100 == 0) {
          InterruptionUtil.checkInterruption();
        }

        final Object[] wildCardSolvingDiscriminators = new Object[patternIdxList.size()];
        IAxisMember current = axisMember;

        for (int j = patternIdxList.size() - 1; j >= 0; j--) {
          int patternIdx = patternIdxList.getQuick(j);
          int patternLevel = givenLocationPattern.getLevel(patternIdx);

          // Go up to the ancestor at the pattern level
          while (current.getDepth() > patternLevel) {
            current = current.getParent();
          }

          wildCardSolvingDiscriminators[j] = current.getDiscriminator();
        }

        coordinates.add(wildCardSolvingDiscriminators);
      }

      return currentInterruptCheckCount;
    }

    @Override
    public boolean hasNext() {
      if (generatedLocationExists) {
        return true;
      } else if (finishedLocGeneration) {
        return false;
      }

      for (int i = currPos.length - 1; i >= 0; i--) {
        if (currPos[i] < maxPos[i]) {
          currPos[i] = currPos[i] + 1;

          // Reset all the following indices to zero, i.e. i < j < currPos.length
          for (int j = currPos.length - 1; j > i; j--) {
            currPos[j] = 0;
          }

          Object[] combinedCoordinates = new Object[combinedCoordinatesSize];
          int combinedCoordinatesPos = 0;
          for (int j = 0; j < currPos.length; j++) {
            Object[] arrayToAdd = coordinatesPerHier.get(j).get(currPos[j]);
            System.arraycopy(
                arrayToAdd,
                0,
                combinedCoordinates,
                combinedCoordinatesPos,
                arrayToAdd.length);
            combinedCoordinatesPos += arrayToAdd.length;
          }

          this.generatedLocation = locationPattern.generate(combinedCoordinates);
          this.generatedLocationExists = true;

          return true;
        }
      }

      this.finishedLocGeneration = true;
      return false;
    }

    @Override
    public ILocation next() {
      if (finishedLocGeneration && !generatedLocationExists) {
        throw new NoSuchElementException("The maximum position has been reached");
      }
      this.generatedLocationExists = false;
      return this.generatedLocation;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Groups the pattern indexes by hierarchy index.
     *
     * @param locationPattern the given location pattern
     * @return a map for which the values correspond to all the index of the dependencies related to
     * a specific hierarchy index.
     */
    @SuppressWarnings("squid:S3864")
    private static TIntObjectHashMap<TIntArrayList> groupPatternIdxPerHierarchyIdx(
        final ILocationPattern locationPattern) {
      TIntObjectHashMap<TIntArrayList> patternIdxPerHierIdx = new TIntObjectHashMap<>();
      for (int i = 0; i < locationPattern.getPatternCount(); ++i) {
        final int d = locationPattern.getHierarchy(i);
        TIntArrayList patternIdxList = patternIdxPerHierIdx.get(d);
        if (patternIdxList == null) {
          patternIdxList = new TIntArrayList();
          patternIdxPerHierIdx.put(d, patternIdxList);
        }
        patternIdxList.add(i);
      }
      return patternIdxPerHierIdx;
    }

    private static Object[] createPath(
        final TIntArrayList patternIdxList,
        ILocationPattern locationPattern,
        final int hierarchyIndex) {
      final int lastPatternIdx = patternIdxList.getQuick(patternIdxList.size() - 1);
      final int lastPatternLevel = locationPattern.getLevel(lastPatternIdx);

      // Go back from the location level to find out the last non-range or pattern level
      int indexOfLastNonRangeOrPatternLevel =
          locationPattern.getReference().getLevelDepth(hierarchyIndex) - 1;
      while (indexOfLastNonRangeOrPatternLevel > lastPatternLevel) {
        Object discriminator =
            locationPattern.getReference().getCoordinate(hierarchyIndex,
                indexOfLastNonRangeOrPatternLevel);
        if (discriminator == null || discriminator instanceof Collection) {
          indexOfLastNonRangeOrPatternLevel--;
        } else {
          break;
        }
      }

      // path to current REF location
      Object[] path = new Object[indexOfLastNonRangeOrPatternLevel + 1];
      for (int i = 0; i <= indexOfLastNonRangeOrPatternLevel; i++) {
        path[i] = locationPattern.getReference().getCoordinate(hierarchyIndex, i);
      }
      return path;
    }
  }

  /**
   * Iterator on a range location
   *
   * <p>
   * Example: consider the following {@link ILocation}:
   * <p>
   * (Europe, France, Paris, Range 0, Range 1.1)
   * <p>
   * The first 3 levels of the hierarchy are not a range and are fixed.
   * <p>
   * The next generator will generate in each of the following {@link ILocation} each range in order
   * <p>
   * (Europe, France, Paris, 0, 1.1);
   * (Europe, France, Paris, 1, 1.1);
   * (Europe, France, Paris, 2, 1.1)
   * (Etc..)
   */
  public static class RangeLocationExpander implements Iterator<ILocation> {

    protected final ILocationPattern locationPattern;
    protected final List<Object>[] coordinatesPerPosition;
    protected final int[] maxPos;

    /**
     * Is the generation finished.
     */
    protected boolean finishedLocGeneration;

    /**
     * Current generated location.
     */

    protected ILocation generatedLocation;

    /**
     * Indicate that the {@link #generatedLocation} exists.
     */
    protected boolean generatedLocationExists;
    /**
     * current position for each hierarchy position.
     */
    protected int[] currPos;

    public RangeLocationExpander(final ILocation locationToExpand) {
      // Trivial case, location is a point
      if (!locationToExpand.isRange()) {
        generatedLocation = locationToExpand;
        generatedLocationExists = true;
        finishedLocGeneration = true;
        this.locationPattern = null;
        this.coordinatesPerPosition = null;
        this.maxPos = null;
        return;
      }

      if (LocationUtil.hasWildcard(locationToExpand)) {
        throw new IxdaRoRuntimeException(
            "Invalid input location {0}. Wildcards are not allowed",
            locationToExpand.toString());
      }
      if (locationToExpand instanceof final SubLocation rangeLocation) {
        this.locationPattern = rangeLocation.getLocationPattern();
      } else {
        this.locationPattern = new LocationPattern(locationToExpand);
      }

      final Object[] rangeCoordinates = locationPattern.extractValues(locationToExpand);

      @SuppressWarnings("unchecked")
      final List<Object>[] arr = new ArrayList[rangeCoordinates.length];
      this.coordinatesPerPosition = arr;
      for (int i = 0; i < rangeCoordinates.length; i++) {

        Object rangeCoord = rangeCoordinates[i];
        if (!(rangeCoord instanceof final Collection<?> values)) {
          throw new IxdaRoRuntimeException(
              "Invalid class for range coordinate {0}. Actual class {1} is not a Collection",
              rangeCoord,
              rangeCoord.getClass());
        }
        if (values.isEmpty()) {
          generatedLocationExists = false;
          finishedLocGeneration = true;
          this.maxPos = null;
          return;
        } else {
          coordinatesPerPosition[i] = new ArrayList<>(
              values);
        }
      }
      this.maxPos = new int[coordinatesPerPosition.length];
      for (int i = 0; i < maxPos.length; i++) {
        maxPos[i] = coordinatesPerPosition[i].size() - 1;
      }
      this.currPos = new int[coordinatesPerPosition.length];
      currPos[currPos.length - 1] = -1;

      this.finishedLocGeneration = false;
      this.generatedLocationExists = false;
    }

    @Override
    public boolean hasNext() {
      if (generatedLocationExists) {
        return true;
      }

      if (finishedLocGeneration) {
        return false;
      }

      for (int i = currPos.length - 1; i >= 0; i--) {
        if (currPos[i] < maxPos[i]) {
          currPos[i] = currPos[i] + 1;

          // Reset all the following indices to zero, i.e. i < j < currPos.length
          for (int j = currPos.length - 1; j > i; j--) {
            currPos[j] = 0;
          }

          Object[] combinedCoordinates = new Object[currPos.length];
          for (int j = 0; j < currPos.length; j++) {
            combinedCoordinates[j] = coordinatesPerPosition[j].get(currPos[j]);
          }

          this.generatedLocation = locationPattern.generate(combinedCoordinates);
          this.generatedLocationExists = true;

          return true;
        }
      }

      this.finishedLocGeneration = true;
      return false;
    }

    @Override
    public ILocation next() {
      // A point location is still returned once although the generation is already finished
      if (finishedLocGeneration && !generatedLocationExists) {
        throw new NoSuchElementException("The maximum position has been reached");
      }
      this.generatedLocationExists = false;
      return this.generatedLocation;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public static String toMdxString(Map<LevelIdentifier, Object> tuplesMap,
      final IMultiVersionActivePivot pivot) {

    final StringBuilder sb = new StringBuilder();

    final Map<HierarchyIdentifier, Map<String, Object>> subMapMap = tuplesMap.entrySet()
        .stream()
        .collect(Collectors.toMap(
            e -> e.getKey().getHierarchy(),
            e -> {
              final Map<String, Object> subMap = new HashMap<>();
              subMap.put(e.getKey().getLevelName(), e.getValue());
              return subMap;
            },
            // Several levels of the same hierarchy are gathered in one map
            (subMap1, subMap2) -> {
              subMap1.putAll(subMap2);
              return subMap1;
            }));

    // First process each HierInfo because, not restricting some levels for some hierarchies does not mean that
    // these hierarchies are not restricted in the location.
    // e.g. consider a 4 levels hierarchy : [(All) Country, Region, Department, City] with only last levels
    // City is not restricted. It is represented by a simple member tuple [City].[A-dDictrictOfCity]
    // Then we crossjoin all the simple member tuples.
    final List<String> partialLocationsAsMdx = new ArrayList<>();
    for (Map.Entry<HierarchyIdentifier, Map<String, Object>> entry : subMapMap.entrySet()) {
      // process for each hierarchy
      final String partialMdx = processHierarchyEntry(pivot, entry);
      partialLocationsAsMdx.add(partialMdx);
    }

    // Concatenate hierarchies location (again, TupleSets and SimpleMemberLocations)
    if (partialLocationsAsMdx.size() == 1) {
      return partialLocationsAsMdx.get(0);
    } else {
      sb.append("Crossjoin(").append(String.join(",", partialLocationsAsMdx)).append(")");
      return sb.toString();
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static String processHierarchyEntry(
      final IMultiVersionActivePivot pivot,
      final Map.Entry<HierarchyIdentifier, Map<String, Object>> entry) {
    final StringBuilder partialSb = new StringBuilder();
    HierarchyIdentifier hierId = entry.getKey();

    final Map<String, Object> subMap = entry.getValue();
    final IHierarchy hier = HierarchiesUtil.getHierarchy(pivot.getHead(), hierId);

    // 1. Get existing ranges
    // we use a map to keep the order of levels defined in hierarchy, when iterating on the hierarchy levels
    final Map<Integer, Object> orderedMap = new TreeMap<>(Comparator.naturalOrder());
    for (final ILevelInfo lvlInfo : hier.getLevels()) {
      final String lvlName = lvlInfo.getName();
      if (subMap.containsKey(lvlName)) {
        final Object lvlDiscriminator = subMap.get(lvlName);
        if (lvlDiscriminator == null) {
          orderedMap.put(lvlInfo.getOrdinal(), null);
        } else if (lvlDiscriminator instanceof Iterable) {
          orderedMap.put(lvlInfo.getOrdinal(), ((Iterable) lvlDiscriminator).iterator());
        } else {
          orderedMap.put(lvlInfo.getOrdinal(), lvlDiscriminator);
        }
      }
    }

    // 2. If necessary, replace ranges in location.
    // there maybe no ranges.
    final List<Iterator<Object>> rangeEntries = orderedMap.entrySet()
        .stream()
        .filter(hierarchyEntry -> hierarchyEntry.getValue() instanceof Iterator)
        .map(e -> (Iterator<Object>) e.getValue())
        .toList();

    // All ranges are represented with a list of discriminators
    final Iterable<Object[]> expandedSetOfRangeCoordinates = rangeEntries.isEmpty()
        ? new ArrayList<>()
        : ArrayUtil.crossJoinObjects(
            rangeEntries
                .stream()
                .<List<Object>>map(iter -> {
                  final List<Object> list = new ArrayList<>();
                  iter.forEachRemaining(list::add);
                  return list;
                })
                // we manage basic list resolved for a range in a crossjoin to catch all the resolvable locations.
                .<Object[]>map(List::toArray)
                // Create the set of all combinations.
                .toList());

    // 3. Print by hierarchy
    final Iterator<Object[]> rangeCoordinatesIter = expandedSetOfRangeCoordinates.iterator();
    if (rangeCoordinatesIter.hasNext()) {
      partialSb.append("{");

      while (rangeCoordinatesIter.hasNext()) {
        final Object[] member = rangeCoordinatesIter.next();

        appendTuple(hier, partialSb, orderedMap, member);

        if (rangeCoordinatesIter.hasNext()) {
          partialSb.append(",");
        }
      }
      partialSb.append("}");
    } else { // no ranges : simple simple location.
      appendTuple(hier, partialSb, orderedMap, new Object[]{});
    }
    return partialSb.toString();
  }

  private static void appendTuple(
      final IHierarchy hierarchy,
      final StringBuilder partialSb,
      final Map<Integer, Object> orderedMembersMap,
      final Object[] resolvedRangeMember) {
    partialSb.append("[")
        .append(hierarchy.getHierarchyInfo().getIdentifier().getDimensionName())
        .append("]");
    partialSb.append(".");
    partialSb.append("[")
        .append(hierarchy.getHierarchyInfo().getIdentifier().getHierarchyName())
        .append("]");

    final ILevelInfo firstRestrictedLevel = orderedMembersMap
        .entrySet()
        .stream()
        .filter(e -> null != e.getValue()) // even null member is a restriction!
        .map(e -> hierarchy
            .getLevels()
            .get(e.getKey()))
        .findFirst()
        .orElse(null);

    if (null == firstRestrictedLevel) {
      // we append the last level of the restricted hierarchy
      // if the location doesn't contain restrictions
      final List<ILevelInfo> expressedLevels = orderedMembersMap.entrySet()
          .stream()
          .map(e -> hierarchy.getLevels().get(e.getKey()))
          .toList();

      final String deepestExpressedLevel = expressedLevels.get(expressedLevels.size() - 1)
          .getName();
      partialSb.append(".[").append(deepestExpressedLevel).append("]").append(".Members");
    } else {
      // Cross join only needs to know restricted levels in the hierarchies.
      final int firstRestrictedLevelOrdinal = firstRestrictedLevel.getOrdinal();
      final AtomicInteger posInRanges = new AtomicInteger();
      orderedMembersMap.entrySet()
          .stream()
          .filter(e -> e.getKey() >= firstRestrictedLevelOrdinal)
          .forEach(e -> {
            if (e.getValue() == null) {
              partialSb.append(".[").append("*").append("]");
            } else if (e.getValue() instanceof Iterator) {
              // i.e. current hierarchy is a range representation so the current level member is
              // resolved into a member of this level of this hierarchy
              partialSb.append(".[")
                  .append(resolvedRangeMember[posInRanges.getAndIncrement()])
                  .append("]");
            } else {
              partialSb.append(".[").append(e.getValue()).append("]");
            }
          });
    }
  }

  @Generated
  private InternalLocationUtil() {
  }
}
