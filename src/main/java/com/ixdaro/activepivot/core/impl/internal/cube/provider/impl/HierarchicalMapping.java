package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.RestrictedHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mapping of the dictionarized coordinates and hierarchies.
 */
public class HierarchicalMapping implements IInternalHierarchicalMapping {

  /** Serial version UID */
  private static final long serialVersionUID = 51_100L;

  /** Description of the hierarchies (without {@link ILevelInfo}). */
  protected final List<? extends IHierarchyInfo> hierarchies;

  /**
   * The measure that corresponds to an aggregated measure, with no postprocessing.
   *
   * @see #getAggregatedMeasureMembers()
   */
  protected final List<? extends IAggregatedMeasure> aggregatedMeasureMembers;

  /** The queried levels grouped by hierarchy. */
  protected final List<ILevelInfo>[] levels;

  /**
   * Number of hierarchies including the Measures hierarchy at index 0, so per-hierarchy arrays
   * have hierarchyCount - 1 entries.
   */
  protected final int hierarchyCount;

  /** Maps a coordinate to a pair of hierarchy and level ordinal. */
  protected final int[] coordinateMap;

  /** Maps hierarchy and level ordinals to a coordinate. */
  protected final int[][] levelsMap;

  /**
   * The number of levels in the mapping that are associated to a real level ({@link
   * ILevelInfo.ClassificationType#STANDARD}).
   */
  protected final int numStdLevels;

  /** The total number of levels in the mapping, included the *pseudo* levels. */
  protected final int levelCount;

  /** For a given hierarchy index, indicates whether the {@code ALL} level exists or not. */
  protected final boolean[] hasAll;

  /** Selection fields used in the mapping. */
  protected final List<FieldFromSelection> fieldsFromSelection;

  /** The dictionaries associated to the {@link #levels}. */
  protected final IDictionary<Object>[] dictionaries;

  /** Constructor from already computed mapping data. */
  protected HierarchicalMapping(
      List<? extends IHierarchyInfo> hierarchies,
      List<ILevelInfo>[] levels,
      boolean[] hasAll,
      int[] coordinateMap,
      int[][] levelsMap,
      List<FieldFromSelection> fieldsFromSelection,
      IDictionary<Object>[] dictionaries,
      int numStdLevels,
      int levelCount,
      List<? extends IAggregatedMeasure> aggregatedMeasureMembers) {
    // No validation or copying happens here; callers must pass arrays already consistent with one
    // another, as restrictMapping builds them.
    this.hierarchies = hierarchies;
    this.levels = levels;
    this.hierarchyCount = hierarchies.size();
    this.hasAll = hasAll;
    this.coordinateMap = coordinateMap;
    this.levelsMap = levelsMap;
    this.fieldsFromSelection = fieldsFromSelection;
    this.dictionaries = dictionaries;
    this.numStdLevels = numStdLevels;
    this.levelCount = levelCount;
    this.aggregatedMeasureMembers = aggregatedMeasureMembers;
  }

  /**
   * Constructor.
   *
   * @param hierarchies The hierarchies of interest (including the Measures hierarchy).
   * @param factFieldMapping A mapping between the selection field names of the levels and the
   *     selection fields used to define the fact table.
   * @param pivotDictionaryProvider The dictionary provider.
   */
  public HierarchicalMapping(
      final List<? extends IHierarchy> hierarchies,
      final Map<String, FieldFromSelection> factFieldMapping,
      IDomainDictionaryProvider pivotDictionaryProvider) {
    // An empty list is rejected because index 0 must hold the Measures hierarchy.
    if (null == hierarchies || hierarchies.isEmpty()) {
      throw new IllegalArgumentException(
          "Cannot build a " + this.getClass().getSimpleName() + " without any hierarchy.");
    }
    final IHierarchy measureHierarchy = hierarchies.get(0);
    if (!HierarchiesUtil.isMeasureHierarchy(measureHierarchy)) {
      throw new IllegalArgumentException(
          "Cannot build a "
              + this.getClass().getSimpleName()
              + " without passing the "
              + IMeasureHierarchy.class.getSimpleName()
              + " as the first hierarchy of the list. Got: "
              + hierarchies);
    }

    this.hierarchyCount = hierarchies.size();
    // Sized hierarchyCount - 1 because the Measures hierarchy has no levels or coordinates here.
    this.hasAll = new boolean[this.hierarchyCount - 1];
    this.levels = new List[this.hierarchyCount - 1];
    Arrays.fill(this.hasAll, false);

    // First pass only counts non-ALL levels so every coordinate array can be sized exactly before
    // the second pass assigns slots.
    int currentLevelCount = 0;
    for (int h = 1; h < this.hierarchyCount; ++h) {
      final IHierarchy hierarchy = hierarchies.get(h);
      final List<ILevelInfo> hierarchyLevels = hierarchy.getLevels();
      final List<ILevelInfo> infos = new ArrayList<>(hierarchyLevels.size());
      this.levels[h - 1] = infos;
      for (final ILevelInfo level : hierarchyLevels) {
        infos.add(level);
        if (ILevelInfo.ClassificationType.ALL != level.getClassificationType()) {
          ++currentLevelCount;
        } else {
          this.hasAll[h - 1] = true;
        }
      }
    }

    // Indexed by coordinate; only standard levels are ever set, and entries past numStdLevels stay
    // null and are cut off below.
    final FieldFromSelection[] fieldsFromSelectionCandidate =
        new FieldFromSelection[currentLevelCount];
    this.dictionaries = new IDictionary[currentLevelCount];
    // Two ints per coordinate: hierarchy ordinal at 2c and level ordinal at 2c+1.
    this.coordinateMap = new int[2 * currentLevelCount];
    this.levelCount = currentLevelCount;
    this.levelsMap = new int[this.hierarchyCount - 1][];

    // Because hierarchy 0 is the measure hierarchy, hierarchy h is at index h-1 in the
    // arrays used for the other hierarchies.

    int stdLvlIdx = 0;
    // Standard levels fill coordinates upward from 0 while other levels fill downward from the
    // end, so standard coordinates always come first. With 3 standard and 2 other levels, standard
    // get 0,1,2 and the others get 4 then 3.
    int anlLvlIdx = currentLevelCount;

    for (int h = 1; h < this.hierarchyCount; ++h) {
      final IHierarchy hierarchy = hierarchies.get(h);
      final List<ILevelInfo> hierarchyLevels = hierarchy.getLevels();

      this.levelsMap[h - 1] = new int[hierarchyLevels.size()];
      // ALL levels keep -1, which getCoordinate reports as "no mapping coordinate".
      Arrays.fill(this.levelsMap[h - 1], -1);
      final int numLevels = hierarchyLevels.size();
      for (int l = 0; l < numLevels; ++l) {
        final ILevelInfo levelInfo = hierarchyLevels.get(l);
        boolean analysisHier = false;

        final int coord;
        switch (levelInfo.getClassificationType()) {
          case ALL:
            // no coordinate
            continue;

          case STANDARD:
            coord = stdLvlIdx++;
            setLevelDictionary(levelInfo, coord, pivotDictionaryProvider);
            break;

          case FACTLESS_ON_ISOLATED_STORE:
            // Fallthrough
          case NO_CLASSIFICATION:
            // The NO_CLASSIFICATION levels are pushed at the end.
            coord = --anlLvlIdx;
            analysisHier = true;
            setLevelDictionary(levelInfo, coord, pivotDictionaryProvider);
            break;

          default:
            throw new IllegalStateException(
                "Unknown level type: " + levelInfo.getClassificationType());
        }

        // Analysis levels never get a fact selection field, even when a mapping exists for their
        // field.
        if (!analysisHier
            && levelInfo.getSelectionField() != null
            && factFieldMapping.get(levelInfo.getSelectionField()) != null) {
          fieldsFromSelectionCandidate[coord] = factFieldMapping.get(levelInfo.getSelectionField());
        }

        // Bidirectional map
        this.coordinateMap[2 * coord] = h;
        this.coordinateMap[2 * coord + 1] = l;
        this.levelsMap[h - 1][l] = coord;
      }
    }
    // Both counters meet only when every counted level took exactly one slot; if this fails, some
    // coordinate is unassigned.
    assert stdLvlIdx == anlLvlIdx;
    this.numStdLevels = stdLvlIdx;
    // Keeps only the standard coordinates, so the list index equals the coordinate for c <
    // numStdLevels.
    this.fieldsFromSelection =
        Stream.of(fieldsFromSelectionCandidate)
            .limit(numStdLevels)
            .collect(Collectors.toCollection(ArrayList::new));
    this.hierarchies =
        Collections.unmodifiableList(InternalHierarchiesUtil.getHierarchyInfo(hierarchies));
    final IMeasureHierarchy mh = (IMeasureHierarchy) hierarchies.get(0);
    this.aggregatedMeasureMembers =
        new ArrayList<>(MeasuresUtil.getAggregatedMeasures(mh.retrieveMembers()));
  }

  /**
   * Fails at construction if the provider has no dictionary for the level, rather than later when
   * a point is decoded.
   */
  private void setLevelDictionary(
      ILevelInfo levelInfo, int coord, IDomainDictionaryProvider pivotDictionaryProvider) {
    this.dictionaries[coord] =
        (IDictionary)
            pivotDictionaryProvider
                .getDictionary(LevelDomainDictionaryKey.of(levelInfo.getIdentifier()))
                .orElseThrow(
                    () ->
                        new IllegalStateException(
                            "The dictionary for the level "
                                + levelInfo.getIdentifier()
                                + " should have been created at pivot creation."));
  }

  /**
   * Creates a new {@link HierarchicalMapping} from the hierarchies and a query session.
   *
   * @param hierarchies The hierarchies to create the mapping for. See {@link
   *     #HierarchicalMapping(List, Map, IDomainDictionaryProvider)} for more information on the
   *     expected hierarchies.
   * @param session The active query session
   * @param pivotDicoProvider The {@link IDomainDictionaryProvider dictionaries} to use to encode
   *     the coordinates.
   * @return The created mapping.
   */
  public static IInternalHierarchicalMapping fromSession(
      final List<? extends IMultiVersionHierarchy> hierarchies,
      final IPivotSelectionSession session,
      final IDomainDictionaryProvider pivotDicoProvider) {
    // A null session yields an empty field mapping, so no level gets a fact selection field.
    // Collectors.toMap throws on duplicate aliases.
    return new HierarchicalMapping(
        hierarchies,
        session == null
            ? Map.of()
            : session
                .getCubeSelection()
                .getFields()
                .stream()
                .collect(
                    Collectors.toMap(
                        AliasedField::getAlias,
                        selectionField -> session.findFieldByAlias(selectionField.getAlias()))),
        pivotDicoProvider);
  }

  @Override
  public List<? extends IHierarchyInfo> getHierarchies() {
    return this.hierarchies;
  }

  @Override
  public List<? extends IAggregatedMeasure> getAggregatedMeasureMembers() {
    return this.aggregatedMeasureMembers;
  }

  @Override
  public IHierarchyInfo getHierarchy(int hierarchyOrdinal) {
    return this.hierarchies.get(hierarchyOrdinal);
  }

  /**
   * Takes an ordinal counted with Measures at 0; passing 0 reads index -1 and throws.
   */
  @Override
  public List<? extends ILevelInfo> getLevels(int hierarchyOrdinal) {
    return this.levels[hierarchyOrdinal - 1];
  }

  @Override
  public int getCoordinateCount() {
    return this.levelCount;
  }

  @Override
  public int getStandardCoordinateCount() {
    return this.numStdLevels;
  }

  @Override
  public int getHierarchyCount() {
    return this.hierarchies.size();
  }

  @Override
  public List<FieldFromSelection> getFactSelectionFields() {
    return this.fieldsFromSelection;
  }

  @Override
  public IDictionary<Object>[] getDictionaries() {
    return this.dictionaries;
  }

  @Override
  public int getHierarchyOrdinal(IHierarchyInfo hierarchy) {
    return hierarchy.getOrdinal();
  }

  @Override
  public boolean isAnalysisLevel(int coordinate) {
    // Negative coordinates are not checked here; they are reported as standard.
    if (coordinate >= this.levelCount) {
      throw new IllegalArgumentException("Queried level doesn't exist: " + coordinate);
    }
    return coordinate >= this.numStdLevels;
  }

  @Override
  public int getHierarchyIndex(int coordinate) {
    return this.coordinateMap[2 * coordinate];
  }

  @Override
  public int getLevelIndex(int coordinate) {
    return this.coordinateMap[2 * coordinate + 1];
  }

  @Override
  public ILevelInfo getLevelInfo(int coordinate) {
    // coordinate << 1 is the same slot as 2 * coordinate used elsewhere.
    final int h = this.coordinateMap[coordinate << 1];
    final int l = this.coordinateMap[(coordinate << 1) + 1];
    return this.levels[h - 1].get(l);
  }

  @Override
  public int getCoordinate(int hierarchyOrdinal, int levelOrdinal) {
    // Only the upper bound is checked; ordinal 0 (Measures) or negative values fail with an array
    // index exception instead.
    if (hierarchyOrdinal > this.levelsMap.length) {
      throw new IllegalArgumentException("Invalid hierarchy ordinal " + hierarchyOrdinal);
    }
    final int[] levelByOrdinal = this.levelsMap[hierarchyOrdinal - 1];
    if (levelOrdinal >= levelByOrdinal.length) {
      throw new IllegalArgumentException(
          "Invalid level index "
              + levelOrdinal
              + " for hierarchy "
              + getHierarchy(hierarchyOrdinal));
    }
    final int coord = levelByOrdinal[levelOrdinal];
    if (coord == -1) {
      // Level 0 of a hierarchy with ALL is the ALL level, which never gets a coordinate.
      if (levelOrdinal == 0 && hierarchyHasAll(hierarchyOrdinal)) {
        throw new IllegalArgumentException(
            "Asking for ALL level of hierarchy "
                + hierarchyOrdinal
                + " but ALL levels are not mapped");
      }
      throw new IllegalArgumentException(
          "Level index "
              + levelOrdinal
              + " for hierarchy "
              + hierarchyOrdinal
              + " does not have a mapping coordinate");
    }
    return coord;
  }

  @Override
  public boolean hierarchyHasAll(int hierarchyOrdinal) {
    // The Measures hierarchy (ordinal 0) is reported as having no ALL level without reading the
    // array, which has no slot for it.
    return hierarchyOrdinal != 0 && this.hasAll[hierarchyOrdinal - 1];
  }

  @Override
  public ILocation pointToLocation(final int[] point) {
    /* This array contains objects at the 'hierarchy index' and then 'level index'. */
    final Object[][] arrayLocation = new Object[this.hierarchyCount - 1][];
    // Walking coordinates from last to first makes standard hierarchies see their deepest level
    // before shallower ones, so the array is sized once by the deepest level. point.length must
    // not exceed the coordinate count.
    for (int i = point.length - 1; i >= 0; --i) {
      final int hierarchy = this.coordinateMap[2 * i];
      final int locationHierarchyIdx = hierarchy - 1;
      final int level = this.coordinateMap[2 * i + 1];

      final int keyIndex = point[i];
      // -1 marks a wildcard; that level stays null in the location.
      if (keyIndex != -1) {
        if (arrayLocation[locationHierarchyIdx] == null) {
          // Sized by the first level met for this hierarchy; a shallower level later fits inside
          // it.
          arrayLocation[locationHierarchyIdx] = new Object[level + 1];
          if (this.hasAll[locationHierarchyIdx]) {
            arrayLocation[locationHierarchyIdx][0] = "AllMember";
          }
        }
        final Object key = this.dictionaries[i].read(keyIndex);
        arrayLocation[locationHierarchyIdx][level] = key;
      } else if (this.hasAll[locationHierarchyIdx]
          && level == 1
          && arrayLocation[locationHierarchyIdx] == null) {
        // Coordinate 0 is dropped, but 1 should be ALL
        arrayLocation[locationHierarchyIdx] = new Object[] {"AllMember"};
      }
    }
    return new Location(arrayLocation);
  }

  /**
   * Converts a location to a point. If {@link ILocation#getCoordinate(int, int)} returns a null
   * object or a collection at a given hierarchy ordinal and level ordinal, the level is supposed to
   * be ALL. The corresponding coordinate of the point is then set to {@code -1}.
   *
   * @param location The location to convert
   * @param mapUnkownCoordinates Whether coordinates unknown to the dictionaries are added to them
   *     instead of making the conversion return {@code null}.
   * @param numCoords The number of coordinates in the result point.
   * @return The built point.
   */
  protected int[] locationToPoint(
      final ILocation location, final boolean mapUnkownCoordinates, final int numCoords) {
    // Only the first numCoords coordinates are converted, so passing numStdLevels skips the
    // analysis levels at the end.
    final int[] pattern = new int[numCoords];
    for (int c = 0; c < numCoords; c++) {
      final int h = this.coordinateMap[c << 1];
      final int l = this.coordinateMap[(c << 1) + 1];

      // A level deeper than the location's depth for that hierarchy is treated like a wildcard.
      final Object coord = (l < location.getLevelDepth(h - 1)) ? location.getCoordinate(h - 1, l) : null;

      if (coord == null || coord instanceof Collection) {
        pattern[c] = -1;
        continue;
      }
      int indexedValue = this.dictionaries[c].getPosition(coord);

      // A negative position means the value is absent from the dictionary.
      if (indexedValue < 0) {
        if (!mapUnkownCoordinates) {
          return null;
        }

        // Assumes the dictionary is writable whenever mapping is requested; otherwise the cast
        // throws.
        indexedValue = ((IWritableDictionary) this.dictionaries[c]).map(coord);
      }

      pattern[c] = indexedValue;
    }
    return pattern;
  }

  @Override
  public int[] locationToPoint(final ILocation location) {
    return locationToPoint(location, false, getCoordinateCount());
  }

  @Override
  public int[] locationToStandardPoint(final ILocation location) {
    return locationToPoint(location, false, getStandardCoordinateCount());
  }

  /**
   * Returns null as soon as one coordinate has no known member, so the location matches no point
   * at all.
   */
  protected int[][] locationToPoints(final ILocation location, final int numCoords) {
    final int[][] pattern = new int[numCoords][];

    for (int mappingIndex = 0; mappingIndex < numCoords; mappingIndex++) {
      final int[] dictionarizedValues = extractDictionarizedCoordinates(location, mappingIndex);
      if (dictionarizedValues == null) {
        return null;
      }
      pattern[mappingIndex] = dictionarizedValues;
    }
    return pattern;
  }

  @Override
  public int[][] locationToPoints(final ILocation location) {
    return locationToPoints(location, getCoordinateCount());
  }

  @Override
  public int[][] locationToStandardPoints(final ILocation location) {
    return locationToPoints(location, getStandardCoordinateCount());
  }

  @Override
  public int[] extractDictionarizedCoordinates(
      final ILocation location, final int mappingIndex) {
    final int hierarchy = this.coordinateMap[2 * mappingIndex];
    final int level = this.coordinateMap[2 * mappingIndex + 1];

    final int levelDepth = location.getLevelDepth(hierarchy - 1);
    Object key = null;
    if (level < levelDepth) {
      key = location.getCoordinate(hierarchy - 1, level);
    }

    // A missing or out-of-depth level becomes the single wildcard -1.
    if (key == null) {
      return new int[] {-1};
    } else if (key instanceof Collection) {
      final int keyCount = ((Collection) key).size();
      int[] result = new int[keyCount];
      int keyIndex = 0;
      for (Object actualKey : (Collection<?>) key) {
        int indexedValue = this.dictionaries[mappingIndex].getPosition(actualKey);
        // Unknown members of a collection are dropped; only an all-unknown collection makes the
        // result null.
        if (indexedValue >= 0) {
          result[keyIndex++] = indexedValue;
        }
      }
      if (keyIndex == 0) {
        return null;
      }
      // Trims to the members actually found. For 3 keys with 1 unknown, the result has length 2.
      return Arrays.copyOf(result, keyIndex);
    } else {
      int indexedValue = this.dictionaries[mappingIndex].getPosition(key);

      if (indexedValue < 0) {
        return null;
      }

      return new int[] {indexedValue};
    }
  }

  @Override
  public IInternalHierarchicalMapping restrictMapping(
      Map<String, Map<String, Integer>> restriction) {
    // restrictedHierarchyCount excludes Measures, hence the +1 capacity for the hierarchy list.
    final int restrictedHierarchyCount = InternalHierarchiesUtil.countHierarchies(restriction);
    final List<IHierarchyInfo> restrictedHierarchies = new ArrayList<>(restrictedHierarchyCount + 1);
    final List<ILevelInfo>[] restrictedLevels = new List[restrictedHierarchyCount];

    restrictedHierarchies.add(this.hierarchies.get(0)); // Add Measures hierarchy
    int restrictedCoordinateCount = 0;
    final Map<String, Integer> keptHierPerDimension = new HashMap<>();
    final TObjectIntMap<IHierarchyInfo> restrictionHierarchyToOrdinal = new TObjectIntHashMap<>(0);
    final boolean[] restrHierHasAllMember = new boolean[restrictedHierarchyCount];
    // Contains the mapping from restricted hierarchy index to restricted coordinate index
    final int[][] restrictedLevelsMap = new int[restrictedHierarchyCount][];
    final int[] restrictedCoordinateCounts = new int[restrictedHierarchyCount];

    // Contains the mapping from the old hierarchy indices to the restricted one
    // (-1) is used if there's no child hierarchy in the mapping
    final int[] parentToChild = new int[this.hierarchyCount - 1];
    Arrays.fill(parentToChild, -1);
    int parentHierIndex = 1;
    for (int restrHierIndex = 1; restrHierIndex < this.hierarchyCount; restrHierIndex++) {
      // Only add hierarchy to the mappings if they are present in the restriction
      final IHierarchyInfo parentHierarchy = this.hierarchies.get(restrHierIndex);
      final String hierarchyName = parentHierarchy.getName();
      final String dimensionName = parentHierarchy.getDimensionInfo().getName();
      final Map<String, Integer> hierRestrMapping = restriction.get(dimensionName);
      if (hierRestrMapping != null && hierRestrMapping.containsKey(hierarchyName)) {
        keptHierPerDimension.merge(dimensionName, 1, Integer::sum);
        final Integer maxDepth = hierRestrMapping.get(hierarchyName);

        // A null depth keeps every level of the hierarchy; otherwise levels 0..maxDepth are kept.
        final int restrDepth =
            maxDepth != null ? maxDepth : this.levels[restrHierIndex - 1].size() - 1;

        // Add levels in restrictedLevels
        restrictedLevels[parentHierIndex - 1] =
            this.levels[restrHierIndex - 1].subList(0, restrDepth + 1);

        // Update restrictedLevelsMap to map the restricted hierarchyIndex -> coordinates
        restrHierHasAllMember[parentHierIndex - 1] = this.hasAll[restrHierIndex - 1];
        restrictedLevelsMap[parentHierIndex - 1] = new int[restrDepth + 1];
        Arrays.fill(restrictedLevelsMap[parentHierIndex - 1], -1);

        // With an ALL level, the depth covers ALL at level 0, which takes no coordinate. Depth 2
        // with ALL gives 2 coordinates; without ALL it gives 3.
        restrictedCoordinateCounts[parentHierIndex - 1] =
            restrHierHasAllMember[parentHierIndex - 1] ? restrDepth : restrDepth + 1;
        restrictedCoordinateCount += restrictedCoordinateCounts[parentHierIndex - 1];

        // Add hierarchy in restrictedHierarchies.
        restrictedHierarchies.add(parentHierarchy);

        parentToChild[restrHierIndex - 1] = parentHierIndex - 1;
        restrictionHierarchyToOrdinal.put(parentHierarchy, parentHierIndex);

        parentHierIndex++;
      }
    }

    // Checks:
    restriction.forEach(
        (dimName, hierMapping) -> {
          // Every restricted dimension must match a kept hierarchy, and each named hierarchy must
          // exist, or the restriction is rejected.
          final Integer keptHierarchies = keptHierPerDimension.get(dimName);
          if (keptHierarchies == null) {
            throw new IllegalArgumentException(
                "Hierarchy restriction contains unknown dimension " + dimName);
          } else if (keptHierarchies != hierMapping.size()) {
            throw new IllegalArgumentException(
                "Hierarchy restriction contains unknown hierarchies within dimension "
                    + dimName
                    + " : "
                    + hierMapping.toString());
          }
        });

    @SuppressWarnings("unchecked")
    final IDictionary<Object>[] restrDictionaries =
        new IDictionary[restrictedCoordinateCount];
    final FieldFromSelection[] restFieldsFromSelection =
        new FieldFromSelection[restrictedCoordinateCount];
    // Maps a restricted coordinate to its hierarchy and level ordinals
    final int[] restCoordinateMap = new int[restrictedCoordinateCount << 1];

    int coord = 0;
    int restrNumStdLevels = 0; // new restricted numStdLevels

    // Fill the restricted coordinates
    for (int c = 0; c < getCoordinateCount(); c++) {
      final int H = this.coordinateMap[c << 1];

      // Unrestricted hierarchies map to -1, making parentHierIndex 0 here.
      parentHierIndex = 1 + parentToChild[H - 1];

      if (parentHierIndex != 0) {
        // the hierarchy is part of the restriction, compute the new local
        // coordinate mapping
        final int l = this.coordinateMap[(c << 1) + 1];
        final int numberRestrLevels = restrictedLevelsMap[parentHierIndex - 1].length;
        // Levels deeper than the restricted depth are dropped.
        if (l < numberRestrLevels) {
          // in restriction at level scope
          restFieldsFromSelection[coord] =
              (c < this.numStdLevels) ? this.fieldsFromSelection.get(c) : null; // Fields from selection
          restrDictionaries[coord] = this.dictionaries[c];
          // Bidirectional map
          restCoordinateMap[coord << 1] = parentHierIndex;
          restCoordinateMap[(coord << 1) + 1] = l;

          restrictedLevelsMap[parentHierIndex - 1][l] = coord;
          if (c < this.numStdLevels) {
            restrNumStdLevels++;
          }
          coord++;
        }
      }
    }

    return new RestrictedHierarchicalMapping(
        restrictedHierarchies,
        restrictedLevels,
        restrHierHasAllMember,
        restCoordinateMap,
        restrictedLevelsMap,
        Stream.of(restFieldsFromSelection)
            .limit(restrNumStdLevels)
            .collect(Collectors.toCollection(ArrayList::new)),
        restrDictionaries,
        restrNumStdLevels,
        restrictedCoordinateCount,
        this.aggregatedMeasureMembers,
        restrictionHierarchyToOrdinal);
  }
}
