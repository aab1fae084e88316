package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ALeafLevelsPrefetcher;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The User-defined Aggregate Function post-processor applies a user-defined aggregation function
 * to the leaves of the given leaf levels.
 */
public class UserDefinedAggregationPostProcessor extends AAdvancedPostProcessor
    implements IDistributedPostProcessor {

  /** The plugin key */
  public static final String TYPE = "CopperII.UDAF";
  /** Property for defining a list of levels identifying the input for the aggregation */
  public static final String LEAF_LEVELS = "leafLevels";
  /** Property for defining an aggregate function */
  public static final String AGGREGATION_FUNCTION = "userDefinedAggregationFunction";

  /** Prefetcher name */
  public static final String PREFETCHER_NAME = "UDAFPrefetcher";

  /** Aggregation function applied by this post-processor */
  protected IUserDefinedAggregateFunction aggregationFunction;
  /** Information about aggregate leaf levels */
  protected List<ILevelInfo> leafLevelsInfo = null;
  /** Information about hierarchies containing the aggregated leaf levels */
  protected List<IHierarchyInfo> hierarchiesInfo = null;
  /** Information about partitioning levels (standard levels at or above each leaf level) */
  protected List<ILevelInfo> partitioningLevelsInfo = null;
  /** Whether to partition on the range levels or not */
  protected boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

  /**
   * Constructs a UserDefinedAggregationPostProcessor.
   *
   * @param name of the post-processor
   * @param creationContext context containing Variant / Measure definitions and {@link IActivePivot
   *     pivot}
   */
  public UserDefinedAggregationPostProcessor(
      String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // The parent init runs first so that prefetchers and underlying measures exist before the
    // checks below rely on them.
    super.init(properties);
    this.isPartitionedOnRangeLevels = IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
    this.aggregationFunction = initAggregationFunction(properties);
    initializeLeafLevels(properties);
    // The lists are wrapped only after initializeLeafLevels has filled them, so subclasses
    // overriding it must still assign both fields.
    leafLevelsInfo = Collections.unmodifiableList(leafLevelsInfo);
    hierarchiesInfo = Collections.unmodifiableList(hierarchiesInfo);
    // Partitioning levels are derived from the wrapped leaf list, so they follow the order of the
    // leafLevels property.
    partitioningLevelsInfo = computePartitioningLevels(getLeafLevelsInfo());
    // The named prefetcher is required because retrieveLeaves looks it up by PREFETCHER_NAME; a
    // subclass replacing initializePrefetchers without it fails here.
    checkPrefetchers(prefetchers);
  }

  /** Initialize the aggregation function associated with the post-processor */
  protected IUserDefinedAggregateFunction initAggregationFunction(Properties props) {
    // A missing property yields a null function, which is only noticed when results are reduced.
    return (IUserDefinedAggregateFunction) props.get(AGGREGATION_FUNCTION);
  }

  /**
   * Initialize the {@link List} of {@link ILevelInfo levels} of leaf members.
   *
   * @param properties containing information on the input levels of the aggregation
   */
  protected void initializeLeafLevels(Properties properties) throws IxdaRoException {
    final List<ILevelInfo> leafLevelInfos = new ArrayList<>();
    final List<IHierarchyInfo> hierarchyInfos = new ArrayList<>();
    final List<ILevelInfo> levelInfos =
        PostProcessorUtils.getLevels(properties, LEAF_LEVELS, getActivePivot());

    // An empty leafLevels property goes to handleNoLeafLevel, which throws by default; an override
    // that returns leaves both lists empty.
    if (levelInfos.isEmpty()) {
      handleNoLeafLevel();
    } else {
      final Set<String> selectedHierarchies = new HashSet<>();
      for (final ILevelInfo leaf : levelInfos) {
        final IHierarchyInfo hierarchyInfo = leaf.getHierarchyInfo();
        final IHierarchy parentHierarchy = HierarchiesUtil.getHierarchy(getActivePivot(), hierarchyInfo);

        // Each hierarchy may hold at most one leaf level, since the range location built later has
        // a single depth per hierarchy.
        if (!selectedHierarchies.add(parentHierarchy.getName())) {
          throw new PostProcessorInitializationException(
              "The hierarchy " + parentHierarchy.getName() + " cannot be referenced by more than one leaf level.");
        }
        leafLevelInfos.add(leaf);
        // hierarchiesInfo stays index-aligned with leafLevelsInfo: entry i is the hierarchy of
        // leaf i.
        hierarchyInfos.add(leaf.getHierarchyInfo());
      }
    }
    this.leafLevelsInfo = leafLevelInfos;
    this.hierarchiesInfo = hierarchyInfos;
  }

  /**
   * Action taken when no leaf level has been defined.
   */
  protected void handleNoLeafLevel() {
    throw new IllegalArgumentException("No levels were specified as input for the User-Defined Aggregate Function. Please provide at least one.");
  }

  /**
   * Computes the list of {@link ILevelInfo standard levels} at or above each of the {@code leaf
   * levels}, to be used as partitioning levels.
   *
   * @param leafLevels all the leafLevel of the UDAF PP
   */
  protected List<ILevelInfo> computePartitioningLevels(final List<ILevelInfo> leafLevels) {
    // From the leafLevels, compute all the levels of the hierarchies above
    final List<ILevelInfo> partitioningLevels = new ArrayList<>();
    final List<? extends IHierarchy> hierarchies = this.pivot.getHierarchies();
    for(ILevelInfo leafLevel : leafLevels) {
      // Hierarchies are looked up by ordinal, so this assumes the hierarchy ordinal matches its
      // index in the pivot list.
      final IHierarchy hier = hierarchies.get(leafLevel.getHierarchyInfo().getOrdinal());
      final List<ILevelInfo> levels = hier.getLevels();
      // Collect all the levels from the top of the hierarchy down to the leaf
      for(int l=0; l<= leafLevel.getOrdinal(); l++) {
        ILevelInfo candidateLvl = levels.get(l);
        // Filter out non-standard levels
        if(candidateLvl.getClassificationType() == ILevelInfo.ClassificationType.STANDARD) {
          partitioningLevels.add(candidateLvl);
        }
      }
    }
    // With no leaf levels the result is an immutable empty list, unlike the mutable list returned
    // otherwise.
    return partitioningLevels.isEmpty() ? Collections.emptyList() : partitioningLevels;
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    final List<IPrefetcher<?>> prefetchers = new ArrayList<>();
    prefetchers.add(new UserDefinedAggregationPostProcessorPrefetcher(
        getActivePivot(), this, getMeasuresProvider(), this.underlyingMeasures));
    return prefetchers;
  }

  /**
   * Ensure we have a {@link IPrefetcher} named {@link UserDefinedAggregationPostProcessor#PREFETCHER_NAME}
   *
   * @param prefetchers to check the content
   */
  private void checkPrefetchers(Collection<? extends IPrefetcher<?>> prefetchers) {
    boolean hasPrefetchWithCorrectName = false;
    for(IPrefetcher<?> prefetcher : prefetchers) {
      if(PREFETCHER_NAME.equals(prefetcher.getName())) {
        hasPrefetchWithCorrectName = true;
        break;
      }
    }

    if (!hasPrefetchWithCorrectName) {
      throw new IllegalArgumentException(String.format("Dynamic Post Processors must have one prefetcher named %s", PREFETCHER_NAME));
    }
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  protected boolean supportsAnalysisLevels() {
    return false;
  }

  /**
   * Returns the leaf levels of the aggregation.
   *
   * @return cached information of the leaf levels
   */
  protected List<ILevelInfo> getLeafLevelsInfo() {
    return leafLevelsInfo;
  }

  /**
   * Returns the hierarchies containing the leaf levels.
   *
   * @return cached information of hierarchies
   */
  protected List<IHierarchyInfo> getHierarchiesInfo() {
    return hierarchiesInfo;
  } 

  /**
   * Returns the User Defined Aggregation Function to apply on {@link UserDefinedAggregationPostProcessor#underlyingMeasures}.
   *
   * @return the UDAF of this post-processor to apply to the underlying measures.
   * */
  protected IUserDefinedAggregateFunction getAggregationFunction() {
    return aggregationFunction;
  }

  @Override
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever) {
    final long start = System.nanoTime();

    IIterableAggregatesRetrievalResult leafResult = retrieveLeaves(location, retriever);

    // No leaves under the location means nothing is written, so the cell stays empty rather than
    // receiving an aggregate of nothing.
    if(leafResult == null || leafResult.isEmpty()) {
      return;
    }

    reduceLeavesAndContribute(retriever, leafResult);

    if (printTimings) {
      final long elapsed = System.nanoTime() - start;
      // The leaf count is computed only when timings are printed, since it walks the whole result
      // again.
      final int numLeaves = IIterableAggregatesRetrievalResult.computeSize(leafResult, this.underlyingMeasures);
      logger.info(
          "The " + getClass().getSimpleName() + " named " + getName() + " " + "performed its dynamic aggregation "
              + "in " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms " + "(" + numLeaves + " leaves aggregated)");
    }
  }

  protected void reduceLeavesAndContribute(IAdvancedAggregatesRetriever retriever, IIterableAggregatesRetrievalResult leafResult) {
    final int[] measureIds = leafResult.getMeasureIds(this.underlyingMeasures);
    // Data types are read in the order of underlyingMeasures so they line up with measureIds by
    // position.
    final int[] leafMeasuresTypes = this.underlyingMeasures.stream()
            .mapToInt(underlyingMeasure -> this.getMeasuresProvider()
                    .getMeasure(underlyingMeasure)
                    .getDataType())
            .toArray();
    retriever.reduceAndContribute(leafResult, measureIds, this.aggregationFunction, leafMeasuresTypes);
  }

  /**
   * Retrieve the leaf level aggregates under the {@link ILocation} using the
   * {@link UserDefinedAggregationPostProcessor#PREFETCHER_NAME} prefetcher.
   *
   * @param location to be used to fill the prefetching filter
   * @param retriever to be used the aggregations
   * @return the retrieved leaf aggregates
   */
  protected IIterableAggregatesRetrievalResult retrieveLeaves(
      final ILocation location,
      final IAdvancedAggregatesRetriever retriever) {
    assert null != this.underlyingMeasures
        : "underlyingMeasures is null: " + getClass().getSimpleName() + " may not have been properly initialized";

    // The leaf levels of the query location are widened into ranges so the prefetch returns every
    // leaf member below it.
    ILocation subLocation = InternalLocationUtil.createRangeLocation(getActivePivot().getHierarchies(),
        getHierarchiesInfo(),
        getLeafLevelsInfo(),
        location);
    return retrieveNamedPrefetchAggregatesWithAnalysisLevels(subLocation, PREFETCHER_NAME, retriever);
  }

  @Override
  public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
    // Distribution is allowed only when each distributing level is already fixed by the location
    // or is one of the leaf partitioning levels, so a partial aggregate never mixes leaves across
    // partitions.
    return distributingLevels.stream()
        .allMatch(level -> LocationUtil.isAtOrBelowLevel(location, level)
            || partitioningLevelsInfo.contains(level));
  }

  @Override
  public void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
    super.setPartitioningLevels(location, partitioningLevels);
    // The leaf partitioning levels are always added so each partition contains whole leaf groups.
    partitioningLevels.addAll(partitioningLevelsInfo);
    if(isPartitionedOnRangeLevels) {
      LocationUtil.addRangeLevels(location, getActivePivot().getHierarchies(), partitioningLevels);
    }
  }

  @Override
  public void reduce(ILocation location, List<IAggregatesRetrievalResult> partialResults, IPostProcessedRetrievalResultWriter writer) {
    // Partial results from the nodes are merged with the same function and types used for local
    // reduction.
    final int[] leafMeasuresTypes = this.underlyingMeasures.stream().mapToInt(underlyingMeasure -> this.getMeasuresProvider().getMeasure(underlyingMeasure).getDataType()).toArray();
    writer.aggregateAndContribute(this.aggregationFunction, leafMeasuresTypes, partialResults);
  }

  /**
   * Computes the filter for the prefetch, removing the analysis levels from the given filter.
   *
   * @param filter the filter computed by the prefetcher
   * @return the filter to apply for the prefetch of this post-processor
   */
  protected ICubeFilter computePrefetchFilter(ICubeFilter filter) {
    return removeAnalysisLevelsFromFilter(filter);
  }

  /**
   * Prefetcher used for the {@link UserDefinedAggregationPostProcessor#PREFETCHER_NAME} prefetch.
   *
   * <p>This prefetcher retrieves all the leaves of the UDAF PP
   */
  protected static class UserDefinedAggregationPostProcessorPrefetcher extends ALeafLevelsPrefetcher {

    /** Post-processor of this prefetcher */
    protected final UserDefinedAggregationPostProcessor postProcessor;

    /**
     * Constructor.
     *
     * @param pivot the pivot
     * @param postProcessor the outer post-processor
     * @param measuresProvider the measure provider to use
     * @param underlyingMeasures base measures of this post-processor
     */
    public UserDefinedAggregationPostProcessorPrefetcher(
        IActivePivot pivot,
        UserDefinedAggregationPostProcessor postProcessor,
        IMeasuresProvider measuresProvider,
        List<String> underlyingMeasures) {
      super(PREFETCHER_NAME, pivot, measuresProvider, underlyingMeasures);
      this.postProcessor = postProcessor;
    }

    @Override
    public List<ILevelInfo> getLeafLevelsInfo() {
      return postProcessor.getLeafLevelsInfo();
    }

    @Override
    public List<IHierarchyInfo> getHierarchiesInfo() {
      return postProcessor.getHierarchiesInfo();
    }

    @Override
    protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
      // The parent filter is computed first, then analysis levels are stripped, since this
      // post-processor does not support them.
      return postProcessor.computePrefetchFilter(super.computeFilter(queryFilter));
    }
  }
}
