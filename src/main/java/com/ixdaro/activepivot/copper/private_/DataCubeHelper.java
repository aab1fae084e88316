package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.store.JoinKey;
import com.ixdaro.activepivot.copper.private_.util.ACubeHelper;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.description.impl.AxisLevelDescription;
import com.ixdaro.activepivot.core.impl.internal.copper.agg.AJoinAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasuresDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.HierarchyInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helper giving access to the levels and hierarchies of the cube description.
 *
 * @see HierarchyPublisher
 */
public class DataCubeHelper extends ACubeHelper {

  /** Default level comparator. */
  public static final IComparator<Object> DEFAULT_LEVEL_COMPARATOR = new NaturalOrderComparator();

  /** object used to retrieve information about levels */
  protected final LevelInformationRetriever levelRetriever = new LevelInformationRetriever();

  /** object used to retrieve information about hierarchies */
  protected final DataCubeHelper.HierarchyInformationRetriever hierarchyRetriever =
      new HierarchyInformationRetriever();

  /**
   * Resolves selection field names to types for levels that have no store and field path
   * properties, and for non-joined analysis levels.
   */
  protected final DatabaseSelectionHelper dsSelectionHelper;

  /**
   * Shared cube context; its published levels are searched before the cube description, so Copper
   * levels shadow nothing but are always considered.
   */
  protected final DataCubeContext context;

  /**
   * Constructor.
   *
   * @param dsSelectionHelper DatabaseSelectionHelper
   * @param pivotDescription description of the cube to create.
   * @param context context of the cube shared for all copper elements.
   */
  public DataCubeHelper(
      DatabaseSelectionHelper dsSelectionHelper,
      IActivePivotDescription pivotDescription,
      DataCubeContext context) {
    super(pivotDescription);
    this.dsSelectionHelper = dsSelectionHelper;
    this.context = context;
  }

  @Override
  public LevelInformation getLevelInformation(LevelIdentifier level) {
    return this.levelRetriever.getLevelInformation(level);
  }

  /**
   * Fetches information about a hierarchy.
   *
   * @param hierarchy identifier of the hierarchy
   * @return the information relative to the given hierarchy
   */
  public HierarchyInformation getHierarchyInformation(HierarchyIdentifier hierarchy) {
    return this.hierarchyRetriever.getHierarchyInformation(hierarchy);
  }

  /**
   * @param hierarchy identifier of the hierarchy
   * @return <code>true</code> if a hierarchy with given identifier already exists in cube
   */
  public boolean alreadyExistsInCube(HierarchyIdentifier hierarchy) {
    // Only regular cube hierarchies are checked here, so a hierarchy published by Copper alone
    // does not count as already existing.
    return null != this.hierarchyRetriever.findRegularHierarchyInformation(hierarchy, false);
  }

  /**
   * @param hierarchy the copper hierarchy
   * @return true if the hierarchy is already published
   */
  public boolean hasBeenPublished(HierarchyIdentifier hierarchy) {
    // Unlike alreadyExistsInCube, this also looks at levels published through the context, so a
    // Copper hierarchy published earlier is found.
    return null != this.hierarchyRetriever.findHierarchyInformation(hierarchy, false);
  }

  public IMeasuresDescription getMeasuresDescription() {
    return this.pivotDescription.getMeasuresDescription();
  }

  /**
   * Returns the type declared by the post-processor's output type property, or the object type
   * when there are no properties or no such property.
   */
  public static int getPostProcessorOutputType(IPostProcessorDescription description) {
    final Properties properties = description.getProperties();
    if (properties != null) {
      final ILiteralType outputTypeProperty =
          AAdvancedPostProcessor.getOutputTypeFromProperties(properties);
      if (outputTypeProperty != null) {
        return AAdvancedPostProcessor.getTypeFromLiteralType(outputTypeProperty);
      }
    }

    // Default is object type.
    return Types.TYPE_OBJECT;
  }

  /**
   * @return existing analysis aggregation procedure based on the joined dimension
   */
  public IAnalysisAggregationProcedureDescription
      getExistingJoinAnalysisAggregationProcedure(JoinKey joinKey) {

    // Only procedures with a join plugin key are considered; if several carry an equal join key,
    // any one of them may be returned, and null when none does.
    return this.pivotDescription.getAggregationProcedures().stream()
        .filter(proc -> AJoinAnalysisAggregationProcedure.JOIN_KEYS.contains(proc.getPluginKey()))
        .filter(proc -> joinKey.equals(getJoinKey(proc)))
        .findAny()
        .orElse(null);
  }

  private JoinKey getJoinKey(IAnalysisAggregationProcedureDescription proc) {
    final Properties props = proc.getProperties();
    // The join key is read from the "joinKey" property and cast; a non-JoinKey value there fails
    // with a ClassCastException.
    return props != null ? (JoinKey) props.get("joinKey") : null;
  }

  /** Fetches information about levels, may add ALL level if not provided */
  protected class LevelInformationRetriever {

    /**
     * Mapping of levelIdentifier -> information about the level. Maintained for two reasons.
     *
     * <p><a>Cache the results</a><br>
     * Fetching the level information is not a cheap operation. It involves looking for the level
     * within the pivot description of the cube. Because of that, we need a cache.
     *
     * <p><a>Share the description of the levels</a><br>
     * Along with the cache above, the objects returned are guaranteed to be the same
     * (thanks to {@link Map#computeIfAbsent(Object, java.util.function.Function)}). This is crucial
     * for dimension & hierarchy description unicity check.
     */
    protected final Map<LevelIdentifier, LevelInformation> infoByLevelIdentifier = new HashMap<>();

    /**
     * Fetches the information about a level.<br>
     * Given level could be an analysis one or not.
     *
     * @param level identifier of the level
     * @return the information relative to the given level
     */
    public LevelInformation getLevelInformation(LevelIdentifier level) {
      // The cached lookup always includes published levels; a failed lookup throws, so nothing is
      // stored for an unknown level and it is searched again next time.
      return this.infoByLevelIdentifier.computeIfAbsent(
          level, __ -> findLevelInformation(level, false));
    }

    /**
     * Find the information about a level at the level of a cube.
     *
     * @param level identifier of the level
     * @param onlyRegularLevels whether only regular, non-analysis levels should be returned
     * @return the information relative to the given regular level
     */
    protected LevelInformation findLevelInformation(
        LevelIdentifier level, boolean onlyRegularLevels) {

      List<LevelInformation> matchingLevels = new ArrayList<>();

      if (!onlyRegularLevels) {
        // Published Copper levels are collected first, so when exactly one identifier matches, the
        // published instance is the one returned.
        context.getPublishedLevels().stream()
            .filter(lvlInfo -> lvlInfo.getIdentifier().equals(level))
            .forEach(matchingLevels::add);
      }

      final String levelName = level.getLevelName();
      final String hierName = level.getHierarchyName();
      final String dimName = level.getDimensionName();
      // Only the first dimension with the given name and the first hierarchy with the given name
      // in it are kept, so at most one hierarchy matches.
      final List<HierarchyInformation> matchingHierarchies =
          pivotDescription.getAxisDimensions().getValues().stream()
              .filter(d -> dimName.equals(d.getName()))
              .limit(1)
              .flatMap(
                  d ->
                      d.getHierarchies().stream()
                          .filter(h -> hierName.equals(h.getName()))
                          .limit(1)
                          .map(h -> new HierarchyInformation(d, h)))
              .toList();
      matchingLevels.addAll(getRegularLevels(levelName, matchingHierarchies));
      matchingLevels.addAll(getAnalysisLevels(levelName, matchingHierarchies));

      // Matches are counted by identifier, not by object, so the same level found both as
      // published and in the description is not an ambiguity.
      final Set<LevelIdentifier> uniqueLevels =
          matchingLevels.stream().map(LevelInformation::getIdentifier).collect(Collectors.toSet());

      if (uniqueLevels.size() == 1) {
        return matchingLevels.get(0);
      } else if (uniqueLevels.size() > 1) {
        // This case cannot happen unless someone publishes another level with the exact same level
        // identifier as the level named levelName, and that other level is in an analysis hierarchy
        throw new UserErrorException(
            "The Copper level "
                + level
                + " matches with more than one cube level: "
                + uniqueLevels);
      } else if (IHierarchy.ALL_LEVEL.equals(levelName)
          && matchingHierarchies.size() == 1
          && matchingHierarchies.get(0).hierarchyDescription.isAllMembersEnabled()) {

        // this is the "All" level fabricated
        return new AllLevelInformation(matchingHierarchies.get(0));
      }
      // Reached when nothing matched and the All level cannot be fabricated.
      throw new UserErrorException(
          "The level "
              + level
              + " cannot be found in the cube. If the level belongs to a non-Copper analysis"
              + " hierarchy, try setting the IAxisLevelDescription.ANALYSIS_LEVEL_TYPE_PROPERTY"
              + " property and ensure that its value is correct.");
    }

    protected List<LevelInformation> getRegularLevels(
        String levelName, List<HierarchyInformation> matchingHierarchies) {

      return matchingHierarchies.stream()
          .filter(hierInfo -> !hierInfo.hierarchyDescription.isAnalysisHierarchyDescription())
          .flatMap(
              hierInfo -> {
                final IHierarchyDescription h = hierInfo.hierarchyDescription;
                return h.getLevels().stream()
                    .filter(l -> levelName.equals(l.getLevelName()))
                    .map(l -> new LevelInformation(hierInfo, l, this.getLevelType(h, l)));
              })
          .collect(Collectors.toList());
    }

    protected List<LevelInformation> getAnalysisLevels(
        String levelName, List<HierarchyInformation> matchingHierarchies) {

      // Analysis hierarchies with the "Axis" plugin key get their type from the store or
      // selection, like regular levels.
      final Stream<LevelInformation> fromJoinedLevels =
          matchingHierarchies.stream()
              .filter(hierInfo -> hierInfo.hierarchyDescription.isAnalysisHierarchyDescription())
              .filter(
                  h ->
                      "Axis".equals(
                          ((IAnalysisHierarchyDescription) h.hierarchyDescription).getPluginKey()))
              .flatMap(
                  hierInfo -> {
                    final IHierarchyDescription h = hierInfo.hierarchyDescription;
                    return h.getLevels().stream()
                        .filter(l -> levelName.equals(l.getLevelName()))
                        .map(l -> new LevelInformation(hierInfo, l, this.getLevelType(h, l)));
                  });

      // Other analysis hierarchies need either a selection field or the analysis_level_type
      // property, otherwise the lookup fails with a user error.
      final Stream<LevelInformation> fromNonJoinedLevels =
          matchingHierarchies.stream()
              .filter(hierInfo -> hierInfo.hierarchyDescription.isAnalysisHierarchyDescription())
              .filter(
                  h ->
                      !"Axis".equals(
                          ((IAnalysisHierarchyDescription) h.hierarchyDescription).getPluginKey()))
              .flatMap(
                  h -> {
                    final IHierarchyDescription hierarchy = h.hierarchyDescription;
                    return hierarchy.getLevels().stream()
                        .filter(l -> levelName.equals(l.getLevelName()))
                        .filter(
                            level -> {
                              boolean levelTypeExists =
                                  level.getSelectionField() != null
                                      || (level.getProperties() != null
                                          && level.getProperties()
                                                  .getProperty("analysis_level_type")
                                              != null);

                              if (!levelTypeExists) {
                                throw new UserErrorException(
                                    " Trying to process the description of the "
                                        + levelName
                                        + " level of the "
                                        + hierarchy.getName()
                                        + " analysis hierarchy without the "
                                        + "IAxisLevelDescription.ANALYSIS_LEVEL_TYPE_PROPERTY property being set.");
                              }
                              return true;
                            })
                        .map(
                            levelDescription -> {
                              // A selection field takes precedence over the property; the property
                              // must hold an integer type code, else parseInt throws
                              // NumberFormatException.
                              final int type =
                                  levelDescription.getSelectionField() == null
                                      ? Integer.parseInt(
                                          levelDescription
                                              .getProperties()
                                              .getProperty("analysis_level_type"))
                                      : dsSelectionHelper.getType(
                                          levelDescription.getSelectionField());

                              return new LevelInformation(h, levelDescription, type);
                            });
                  });

      return Stream.concat(fromJoinedLevels, fromNonJoinedLevels).collect(Collectors.toList());
    }

    protected int getLevelType(
        IHierarchyDescription hierarchyDescription, IAxisLevelDescription levelDescription) {
      final Properties hierarchyProperties = hierarchyDescription.getProperties();
      final Properties levelProperties = levelDescription.getProperties();
      // The store and field path are used only when both properties are present; otherwise the
      // level's selection field is resolved through the selection.
      if (null != hierarchyProperties
          && null != levelProperties
          && hierarchyProperties.containsKey("storeName")
          && levelProperties.containsKey("fieldPath")) {
        final String store = hierarchyProperties.getProperty("storeName");
        final FieldPath fieldPath = (FieldPath) levelProperties.get("fieldPath");
        return context.dbHelper().getType(new ReachableField(store, fieldPath));
      } else {
        final String selectionField = levelDescription.getSelectionField();
        return dsSelectionHelper.getType(selectionField);
      }
    }
  }

  /** Fetches information about hierarchies. */
  protected class HierarchyInformationRetriever {

    /**
     * Mapping of hierarchyIdentifier -> information about the hierarchy.
     *
     * @see DataCubeHelper.LevelInformationRetriever#infoByLevelIdentifier
     */
    protected final Map<HierarchyIdentifier, HierarchyInformation> infoByHierarchyCoordinate =
        new HashMap<>();

    /**
     * Fetches the information about a hierarchy.<br>
     *
     * @param hierarchy identifier of the hierarchy
     * @return the information relative to the given hierarchy
     */
    public HierarchyInformation getHierarchyInformation(HierarchyIdentifier hierarchy) {
      // Unlike the level cache, this lookup throws on a missing hierarchy, so nothing null is ever
      // cached.
      return this.infoByHierarchyCoordinate.computeIfAbsent(
          hierarchy, __ -> findHierarchyInformation(hierarchy, true));
    }

    /**
     * Find the information about a hierarchy, among the published ones first, then among the
     * regular ones.
     *
     * @param hierarchy identifier of the hierarchy
     * @param throwIfNotFound if true, raise a {@link UserErrorException} if the hierarchy is not
     *     found. Otherwise, return null.
     * @return the information relative to the given hierarchy
     */
    protected HierarchyInformation findHierarchyInformation(
        HierarchyIdentifier hierarchy, boolean throwIfNotFound) {

      // Published Copper hierarchies win over hierarchies of the cube description with the same
      // identifier.
      Optional<HierarchyInformation> matching =
          context.getPublishedLevels().stream()
              .map(lvl -> lvl.hierarchyInformation)
              .filter(hierarchyInfo -> hierarchyInfo.getIdentifier().equals(hierarchy))
              .findAny();

      if (matching.isPresent()) {
        return matching.get();
      }

      return findRegularHierarchyInformation(hierarchy, throwIfNotFound);
    }

    /**
     * Find the information about a regular hierarchy.
     *
     * @param hierarchy identifier of the hierarchy
     * @param throwIfNotFound if true, raise a {@link UserErrorException} if the hierarchy is not
     *     found. Otherwise, return null.
     * @return the information relative to the given regular hierarchy
     */
    protected HierarchyInformation findRegularHierarchyInformation(
        HierarchyIdentifier hierarchy, boolean throwIfNotFound) {

      final String hierName = hierarchy.getHierarchyName();
      final String dimName = hierarchy.getDimensionName();
      // All dimensions of that name are searched and the first matching hierarchy is taken.
      Optional<HierarchyInformation> matching =
          pivotDescription.getAxisDimensions().getValues().stream()
              .filter(d -> dimName.equals(d.getName()))
              .flatMap(
                  d ->
                      d.getHierarchies().stream()
                          .filter(h -> hierName.equals(h.getName()))
                          .map(h -> new HierarchyInformation(d, h)))
              .findFirst();

      if (matching.isPresent()) {
        return matching.get();
      } else if (throwIfNotFound) {
        throw new UserErrorException(
            "The hierarchy " + hierarchy.getHierarchyName() + " cannot be found in the cube");
      }
      // Only reached when throwIfNotFound is false.
      return null;
    }
  }

  /**
   * Stands for the fabricated All level of a hierarchy; its members are typed as strings.
   */
  private static final class AllLevelInformation extends LevelInformation {

    private AllLevelInformation(HierarchyInformation hierarchyDescription) {
      super(
          hierarchyDescription,
          new AxisLevelDescription(IHierarchy.ALL_LEVEL),
          /* type= */ Types.TYPE_STRING);
    }
  }
}
