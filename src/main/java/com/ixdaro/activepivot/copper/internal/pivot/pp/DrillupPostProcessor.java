package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ALocationShiftPostProcessor;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.impl.IntersectedSubCubeProperties;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.internal.context.filter.CubeRestrictionUtil;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This post processor allows the user to truncate one or several hierarchies' drill paths.
 *
 * This means that the user may decide to drill up by one or several levels.
 *
 * <p>This post processor does not shift the coordinates or execute any aggregated comparison, it
 * only truncates the coordinates received to make all the result come from a higher level.
 *
 * <p>There are two ways of specifying drilling:
 *
 * <ol>
 *   <li>through the {@link #PARENT_HIERARCHIES parentHierarchies}
 *       property - This property enables the user to explicitly name a set of hierarchies to drill
 *       up. Each hierarchy's drill path depth starts at 1, i.e. the lowest non-total level. The
 *       {@link #PARENT_HIERARCHIES parentHierarchies} property
 *       should be mapped to a Map<{@link HierarchyIdentifier}, Integer> with the name of the
 *       hierarchies mapped to the maximum number of levels to drill up for each hierarchy. This
 *       value is allowed to be greater than the remaining quantity of levels in the hierarchy.
 *   <li>through the {@link #MARGINALIZED_HIERARCHIES
 *       marginalizedHierarchies} property - This property enables the user to name hierarchies
 *       which are not to be drilled up. A set of these hierarchies should be mapped to the
 *       "marginalizedHierarchies" property name. This property is then transformed internally as a
 *       list of parent hierarchies made of all the other hierarchies, with a high drillup value
 *       (equal to {@link Integer#MAX_VALUE}), which means that the other hierarchies are fully
 *       drilled up (all their members except for "ALL member" will disappear).
 * </ol>
 *
 * In addition, the {@link #NULL_AT_TOP nullAtTopLevels}
 * property enables the user to define wether a coordinate sub-path should be given when its drill
 * path is too short. If set to <code>true</code>, the walking coordinate is affected
 * <code>null</code> whenever the drill path is too short, which means later walking coordinates are
 * also affected <code>null</code>. When set to <code>false</code>, this allows
 * for shrinking the drill path without having to affect <code>null</code> to a top coordinate.
 */
public class DrillupPostProcessor extends ALocationShiftPostProcessor
    implements IDistributedPostProcessor {

  /** Plugin key of this post-processor. */
  public static final String PLUGIN_KEY = "CopperII.Drillup";

  /**
   * property defining the mapping of hierarchies and the maximum depth required from retrieved
   * coordinates
   */
  public static final String PARENT_HIERARCHIES = "parentHierarchies";

  /**
   * property defining a set of hierarchies which are not drilled up, all the other hierarchies
   * being fully drilled up
   */
  public static final String MARGINALIZED_HIERARCHIES = "marginalizedHierarchies";

  /**
   * property defining if a deficiently drilled path should receive <code>null</code> at its top
   * coordinates completing the path.
   */
  public static final String NULL_AT_TOP = "nullAtTopLevels";

  /** setting defining if the top coordinate of truncated hierarchies should receive null */
  protected boolean nullAtTop;

  /**
   * Array contains tuples of hierarchy index (hierarchy ordinal - 1) and number of levels to drill
   * up. Note that the array only contains pairs for hierarchies that are resulting from the post
   * process.
   */
  protected int[][] hierarchiesAndDrillups;

  /**
   * Constructor.
   *
   * @param name Plugin key for this post processor
   * @param creationContext Context
   */
  public DrillupPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // super.init runs first, and hierarchiesAndDrillups is still null until initParentHierarchies
    // returns. Nothing reached from super.init may read that field.
    super.init(properties);
    initParentHierarchies(properties);
  }

  @Override
  protected TIntIntMap registerAnalysisLevelsToExpand(Properties properties)
      throws PostProcessorInitializationException {
    // If analysis levels are defined, just use them, else we should compute
    // them by this post processor.
    if (properties.containsKey("analysisLevels")) {
      return super.registerAnalysisLevelsToExpand(properties);
    }
    // drilled up hierarchies
    final Map<HierarchyIdentifier, Integer> parentHierarchies =
        retrieveParentHierarchiesFromProperties(properties);
    final List<LevelIdentifier> analysisLevels = new ArrayList<>();

    // the hierarchies which are also used as aggregation procedures
    final Set<HierarchyIdentifier> aggProcHiers =
        getActivePivot().getDescription().getAggregationProcedures().stream()
            .flatMap(proc -> proc.getHandledHierarchies().stream())
            .collect(Collectors.toSet());

    for (final Entry<HierarchyIdentifier, Integer> hierarchyDescription :
        parentHierarchies.entrySet()) {
      final IHierarchy parentHierarchy =
          HierarchiesUtil.getHierarchy(getActivePivot(), hierarchyDescription.getKey());

      // for the hierarchies, we want to know explicitly the analysis levels to
      // avoid retrieving too much
      // but for the hierarchies which are also APs, we directly rely on the
      // location detection mechanism
      if (aggProcHiers.contains(hierarchyDescription.getKey())) {
        continue;
      }
      // Find the analysis level which must be expanded.
      parentHierarchy
          .getLevels()
          .stream()
          .filter(level -> level.getClassificationType().isAnalysis())
          .filter(level -> level.getOrdinal() == hierarchyDescription.getValue())
          .findFirst()
          .ifPresent(level -> analysisLevels.add(level.getIdentifier()));
    }
    // The key is written only when at least one level was found, so the parent never sees an empty
    // "analysisLevels" list.
    if (!analysisLevels.isEmpty()) {
      properties.put("analysisLevels", analysisLevels);
    }
    return super.registerAnalysisLevelsToExpand(properties);
  }

  @Override
  protected boolean supportsAnalysisLevels() {
    return true;
  }

  /**
   * Initializes the truncated parent hierarchies.
   *
   * @param properties Properties
   * @throws IxdaRoException if initializing the parent hierarchies fails
   */
  protected void initParentHierarchies(final Properties properties) throws IxdaRoException {
    // NULL_AT_TOP may hold a Boolean or a String. An absent value is read as false.
    this.nullAtTop = Boolean.parseBoolean(String.valueOf(properties.get(NULL_AT_TOP)));
    final Map<HierarchyIdentifier, Integer> parentHierarchies =
        retrieveParentHierarchiesFromProperties(properties);
    // One row per drilled hierarchy: [hierarchy index, drillup]. An empty map gives an empty
    // array, and no hierarchy is drilled.
    this.hierarchiesAndDrillups = new int[parentHierarchies.size()][2];
    int i = 0;
    for (final Entry<HierarchyIdentifier, Integer> hierarchyDescription :
        parentHierarchies.entrySet()) {
      final IHierarchy parentHierarchy =
          HierarchiesUtil.getHierarchy(this.pivot, hierarchyDescription.getKey());
      // The index is the ordinal minus one. For example, ordinal 3 gives index 2. Every reader
      // maps it back with getHierarchies().get(index + 1), and location depths are read with the
      // index itself.
      this.hierarchiesAndDrillups[i][0] = parentHierarchy.getHierarchyInfo().getOrdinal() - 1;
      this.hierarchiesAndDrillups[i][1] = hierarchyDescription.getValue();
      i++;
    }
  }

  /**
   * Builds the map of truncated hierarchies for each truncated hierarchy mapped to its depth.
   *
   * <p>
   *
   * <p>This maps uses either the {@link #PARENT_HIERARCHIES} or the {@link
   * #MARGINALIZED_HIERARCHIES} property to create the map:
   *
   * <ol>
   *   <li>{@link #PARENT_HIERARCHIES} is mapped directly to the output
   *   <li>{@link #MARGINALIZED_HIERARCHIES} is first mapped to empty coordinates with a high level
   *       depth to completely truncate it, then the actual output is mapped
   * </ol>
   *
   * @param properties the Properties object in which to retrieve either {@link #PARENT_HIERARCHIES}
   *     or {@link #MARGINALIZED_HIERARCHIES} as a set of hierarchy identifiers
   * @return A collection of the identifier of the hierarchies to truncate mapped to the maximum
   *     level depth necessary for this hierarchy (or "Infinite" if they should be completely
   *     truncated, i.e. only contain the top total level).
   * @throws PostProcessorInitializationException if neither {@link #PARENT_HIERARCHIES} nor {@link
   *     #MARGINALIZED_HIERARCHIES} are properly set in the {@link Properties} of this PP
   */
  private Map<HierarchyIdentifier, Integer> retrieveParentHierarchiesFromProperties(
      final Properties properties) throws PostProcessorInitializationException {
    final Map<HierarchyIdentifier, Integer> parentHierarchies;
    // If both keys are set, PARENT_HIERARCHIES takes precedence and MARGINALIZED_HIERARCHIES is
    // ignored.
    if (properties.containsKey(PARENT_HIERARCHIES)) {

      // The hierarchies defined in the {@link #PARENT_HIERARCHIES} property
      // should be included as-is
      parentHierarchies =
          (Map<HierarchyIdentifier, Integer>) properties.get(PARENT_HIERARCHIES);
    } else {
      final Set<HierarchyIdentifier> marginalizedHierarchies =
          (Set<HierarchyIdentifier>) properties.get(MARGINALIZED_HIERARCHIES);
      parentHierarchies = parentHierarchiesFromComplement(marginalizedHierarchies);
    }
    // A null map is rejected. An empty map passes.
    if (parentHierarchies == null) {
      throw new PostProcessorInitializationException(
          "The parentHierarchy property is not set.");
    }
    return parentHierarchies;
  }

  /**
   * Creates a map of every hierarchy that is marginalized. This is done by removing the given set
   * of hierarchies from the set of pivot hierarchies. Doing so equates to creating map of greatly
   * truncated coordinates such that these hierarchies keep only their top total member in the
   * post-processed locations.
   *
   * @param complementHierarchies Set of hierarchies that we don't want marginalized
   * @return a map of every hierarchy identifier not part of the given hierarchy mapped to a high
   *     depth value
   */
  private Map<HierarchyIdentifier, Integer> parentHierarchiesFromComplement(
      final Set<HierarchyIdentifier> complementHierarchies) {
    // Every non-measure hierarchy that is not listed gets Integer.MAX_VALUE, so it keeps only its
    // top member. distinct() is required because Collectors.toMap throws IllegalStateException on
    // a duplicate key.
    return getActivePivot()
        .getHierarchies()
        .stream()
        .filter(h -> !HierarchiesUtil.isMeasureHierarchy(h))
        .map(h -> h.getHierarchyInfo().getIdentifier())
        .distinct()
        .filter(hierarchy -> !complementHierarchies.contains(hierarchy))
        .collect(Collectors.toMap(Function.identity(), hierarchy -> Integer.MAX_VALUE));
  }

  @Override
  protected IIterableAggregatesRetrievalResult computeUnderlyingAtEvaluationLocation(
      ILocation location, IAdvancedAggregatesRetriever retriever, String prefetcherName) {
    // We also need a shifted value for this special location
    return retrieveNamedPrefetchAggregatesWithAnalysisLevels(
        location, "HelperPrefetcher", retriever);
  }

  @Override
  protected ICubeFilter shiftFilter(final ILocation location, final ICubeFilter filter) {
    // create a subcube without the dill-up information as exception if an
    // agg proc on a truncated hierarchy is encountered.
    // the parents are created from the children and they do not have any
    // record in the facts. So if the filter has some filters on it, there
    // will not be any result anyway.
    ensureNoIncompatibleOr();
    // The parent shift is applied first, and truncation works on its result. An intersection is
    // truncated member by member and then re-intersected. Any other subcube is expected to be a
    // plain SubCubeProperties.
    final ISubCubeProperties underlyingSubCube =
        CubeFilter.getUnderlyingSubCube(super.shiftFilter(location, filter));
    if (underlyingSubCube instanceof IntersectedSubCubeProperties) {
      final IntersectedSubCubeProperties intersectedSubCube =
          (IntersectedSubCubeProperties) underlyingSubCube;

      final SubCubeProperties[] subCubes =
          intersectedSubCube
              .getIntersectedSubCubeProperties()
              .stream()
              .map(subCube -> truncate(subCube, location))
              .toArray(SubCubeProperties[]::new);
      return new CubeFilter(IntersectedSubCubeProperties.intersect(subCubes));
    } else {
      return new CubeFilter(
          truncate((SubCubeProperties) underlyingSubCube, location));
    }
  }

  /** Ensures that the query filter does not contain a disjunction on the hierarchy levels */
  protected void ensureNoIncompatibleOr() { // NOSONAR
    final ICubeRestriction cubeRestriction =
        IQueryBasedCubeRestriction.getRestrictionFromContext(getContext());
    if (cubeRestriction != null) {
      // ensureNoIncompatibleOr covers exactly the hierarchies in hierarchiesAndDrillups.
      final HierarchyIdentifier[] hierarchies =
          Stream.of(this.hierarchiesAndDrillups)
              .mapToInt(hierarchyAndDrillup -> hierarchyAndDrillup[0] + 1)
              .mapToObj(this.getActivePivot().getHierarchies()::get)
              .map(IHierarchy::getHierarchyInfo)
              .map(IHierarchyInfo::getIdentifier)
              .toArray(HierarchyIdentifier[]::new);
      CubeRestrictionUtil.ensureNoOrOn(cubeRestriction, hierarchies);
    }
  }

  private SubCubeProperties truncate(
      final SubCubeProperties subCubeProperties, final ILocation location) {
    final List<? extends IHierarchy> hierarchies = this.getActivePivot().getHierarchies();
    final Map<HierarchyIdentifier, Set<List<?>>> drilledHierarchiesGrantedMembers =
        new HashMap<>();
    for (final int[] hierarchyAndDrillup : this.hierarchiesAndDrillups) {
      final int hierarchyIndex = hierarchyAndDrillup[0];
      final HierarchyIdentifier hierarchyIdentifier =
          hierarchies.get(hierarchyIndex + 1).getHierarchyInfo().getIdentifier();
      final Set<List<?>> grantedMembers =
          subCubeProperties.getGrantedMembers(hierarchyIdentifier);
      // Hierarchies without granted members are left unrestricted. They are not added to the new
      // map.
      if (grantedMembers != null) {
        // The depth is clamped to at least 1. For example, location depth 4 with drillup 1 keeps 3
        // path elements. Drillup Integer.MAX_VALUE gives a negative difference, so only the first
        // element is kept.
        final int levelDepth =
            Math.max(location.getLevelDepth(hierarchyIndex) - hierarchyAndDrillup[1], 1);
        final Set<List<?>> newGrantedMembers =
            new HashSet<>((int) Math.ceil(grantedMembers.size() / 0.75));
        for (final List<?> grantedMember : grantedMembers) {
          final List<?> newGrantedMember = new ArrayList<>(grantedMember);
          if (grantedMember.size() <= levelDepth) {
            newGrantedMembers.add(newGrantedMember);
          } else {
            // subList is a view backed by the original granted member list. Paths that share the
            // same first levelDepth elements collapse into one set entry.
            newGrantedMembers.add(grantedMember.subList(0, levelDepth));
          }
        }
        drilledHierarchiesGrantedMembers.put(hierarchyIdentifier, newGrantedMembers);
      }
    }
    // If no drilled hierarchy had granted members, the same instance is returned unchanged.
    if (drilledHierarchiesGrantedMembers.isEmpty()) {
      return subCubeProperties;
    }
    // The copy keeps the input unmodified. putAll replaces only the drilled hierarchies' entries.
    final Map<HierarchyIdentifier, Set<List<?>>> grantedMembers =
        new HashMap<>(subCubeProperties.getAllGrantedMembers());
    grantedMembers.putAll(drilledHierarchiesGrantedMembers);
    final SubCubeProperties newSubCubeProperties =
        new SubCubeProperties(subCubeProperties.isAccessGranted(), 0);
    newSubCubeProperties.setAllGrantedMembers(grantedMembers);
    // Granted measures are copied into a new set instead of being shared with the input.
    newSubCubeProperties.setGrantedMeasures(new HashSet<>(subCubeProperties.getGrantedMeasures()));
    return newSubCubeProperties;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public ILocation shiftLocation(final ILocation evaluationLocation) {
    return LocationUtil.drillupLocation(evaluationLocation, this.hierarchiesAndDrillups, this.nullAtTop);
  }

  @Override
  protected IPointLocationReader shiftLocation(
      final IPointLocationBuilder builder, final IPointLocationReader evaluationLocation) {
    // The point-location variant copies coordinates as they are. Drilling up is done only by
    // shiftLocation(ILocation).
    builder.setCoordinatesFrom(evaluationLocation);
    return builder.buildWithoutReset();
  }

  @Override
  public void setPartitioningLevels(
      final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    super.setPartitioningLevels(location, partitioningLevels);
    // the non-truncated levels would otherwise be considered partitioning levels although they
    // are deeper than the prefetched locations: remove them
    InternalLocationUtil.computeRangeLevels(
        location,
        this.getActivePivot().getHierarchies(),
        (hierarchyIdx, levelIdx) -> {
          // A negative level index means the ALL member level, which is always kept.
          if (levelIdx < 0) {
            // ALL member level
            return true;
          }
          for (final int[] hierarchyAndDrillup : this.hierarchiesAndDrillups) {
            // Only the first row for a hierarchy is considered. For example, location depth 4 with
            // drillup 1 gives prefetched depth 3, so level index 3 (depth 4) is rejected.
            if (hierarchyIdx == hierarchyAndDrillup[0]) {
              final int drillupDistance = hierarchyAndDrillup[1];
              final int levelDepth = levelIdx + 1;
              final int prefetchedDepth = location.getLevelDepth(hierarchyIdx) - drillupDistance;
              return levelDepth <= prefetchedDepth;
            }
          }
          // Hierarchies that are not drilled keep all their levels.
          return true;
        },
        () -> partitioningLevels);
    for (final int[] hierarchyAndDrillup : this.hierarchiesAndDrillups) {
      final int drillUpHierarchyOrdinal = hierarchyAndDrillup[0] + 1;
      final int drillupDistance = hierarchyAndDrillup[1];
      // For example, depth 4 with drillup 1 gives bound 2, and levels with ordinal 3 or more are
      // removed. With Integer.MAX_VALUE the bound is negative, and the result cannot overflow for
      // a non-negative depth, so every level of that hierarchy is removed.
      final int prefetchedOrdinal =
          location.getLevelDepth(hierarchyAndDrillup[0]) - 1 - drillupDistance;
      partitioningLevels.removeIf(
          level ->
              level.getHierarchyInfo().getOrdinal() == drillUpHierarchyOrdinal
                  && level.getOrdinal() > prefetchedOrdinal);
    }
  }

  @Override
  public boolean canBeDistributed(
      final ILocation location, final Collection<ILevelInfo> distributingLevels) {
    // With no distributing levels there is nothing to split, so the post-processor can be
    // distributed.
    if (distributingLevels.isEmpty()) {
      return true;
    }
    // Only the deepest distributing level of each hierarchy is checked. Shallower ones on the same
    // hierarchy are implied.
    final Collection<ILevelInfo> deepestDistributingLevels =
        InternalHierarchiesUtil.keepDeepestLevels(distributingLevels);
    return deepestDistributingLevels
        .stream()
        .allMatch(
            distLevel -> {
              final IHierarchyInfo distHier = distLevel.getHierarchyInfo();
              final int distLevelDepth = distLevel.getOrdinal() + 1;
              for (int i = 0; i < hierarchiesAndDrillups.length; i++) {
                final int hierOrdinal = hierarchiesAndDrillups[i][0] + 1;
                if (distHier.getOrdinal() == hierOrdinal) {
                  final int drillup = hierarchiesAndDrillups[i][1];
                  // The depth left after drilling up must still reach the distributing level. For
                  // example, depth 5 with drillup 2 leaves 3, which is enough for a level with
                  // ordinal 2 (depth 3). A drillup of Integer.MAX_VALUE always fails this check.
                  return LocationUtil.getDepth(location, distHier) - drillup >= distLevelDepth;
                }
              }
              return LocationUtil.getDepth(location, distHier) >= distLevelDepth;
            });
  }

  @Override
  public void reduce(
      final ILocation location,
      final List<IAggregatesRetrievalResult> partialResults,
      final IPostProcessedRetrievalResultWriter writer) {
    // With no partial results nothing is written.
    if (partialResults == null || partialResults.isEmpty()) {
      return;
    }
    final int numResults = partialResults.size();
    // A single partial result is contributed on its own. Several are handed to contributeAll.
    if (numResults == 1) {
      writer.contribute(partialResults.get(0));
    } else {
      writer.contributeAll(partialResults);
    }
  }

  @Override
  protected IPrefetcher<?> createShiftedLocationPrefetcher() {
    return new DrillupPrefetcher(this.measuresProvider, this.underlyingMeasures);
  }

  @Override
  protected IPrefetcher<?> createHelperPrefetcher() {
    return new DrillupHelperPrefetcher(this.measuresProvider, this.helperMeasures);
  }

  /** Behaves the same as {@link LocationShiftPrefetcher}, but restricts the analysis levels. */
  protected class DrillupPrefetcher extends LocationShiftPrefetcher {
    public DrillupPrefetcher(
        final IMeasuresProvider measuresProvider, final List<String> measures) {
      // This name identifies the prefetcher used for shifted locations.
      super("LocationShiftPrefetcher", measuresProvider, measures);
    }

    @Override
    public Collection<ILocation> computeLocations(final ILocation location) {
      // Analysis levels are restricted before the parent computes locations, so prefetching does
      // not expand them beyond what the shift needs.
      return super.computeLocations(restrictLocationAnalysisLevels(location));
    }
  }

  /**
   * Behaves the same as {@link UnderlyingMeasuresPrefetcher}, but restricts the analysis levels.
   */
  protected class DrillupHelperPrefetcher extends UnderlyingMeasuresPrefetcher {
    public DrillupHelperPrefetcher(
        final IMeasuresProvider measuresProvider, final String... underlyingMeasures) {
      super(
          "HelperPrefetcher",
          measuresProvider,
          underlyingMeasures);
    }

    @Override
    public Collection<ILocation> computeLocations(final ILocation location) {
      return super.computeLocations(restrictLocationAnalysisLevels(location));
    }

    @Override
    protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
      // Analysis levels are removed from the filter produced by the parent, not from the raw query
      // filter.
      return removeAnalysisLevelsFromFilter(super.computeFilter(queryFilter));
    }
  }
}
