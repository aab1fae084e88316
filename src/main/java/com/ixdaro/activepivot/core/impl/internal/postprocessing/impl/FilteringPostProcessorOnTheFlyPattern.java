package com.ixdaro.activepivot.core.impl.internal.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.PivotUtils;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptionChecker;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.internal.format.impl.ToStringFormatter;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Post processor keeping the locations whose member on the filtered hierarchy matches a pattern.
 */
public class FilteringPostProcessorOnTheFlyPattern extends AAdvancedPostProcessor implements
    IPartitionedPostProcessor {

  public static final String PLUGIN_KEY = "MEMBER-CAPTION-SEARCH";

  /** Name of the prefetcher of the underlying measure. */
  public static final String PREFETCHER_NAME =
      FilteringPostProcessorOnTheFlyPattern.class.getSimpleName();

  /** String to filter on. The post processor is not case-sensitive. */
  public static final String PATTERN_PROPERTY = "pattern";

  /** Hierarchy to filter on. */
  public static final String FILTERED_HIERARCHY_PROPERTY = "filteredHierarchy";

  /** The maximum number of results to include. */
  public static final String MAX_NUMBER_OF_RESULTS_PROPERTY = "maxNumberOfResults";

  /** Query cache key of the cube formatter. */
  protected static final String CUBE_FORMATTER_CACHED_ENTRY = "ixdaro.internal.filtering-pp-formatters";

  /** Default formatter if no formatter is visible for a level. */
  protected static final IFormatter DEFAULT_FORMATTER = ToStringFormatter.INSTANCE;

  /** Optional property to specify the underlying measure. */
  public static final String MEASURE_PROPERTY = "measure";
  /** Default underlying measure. */
  public static final String DEFAULT_MEASURE = "contributors.COUNT";

  /** Constant value returned by this PP, no matter what measure is asked for. */
  protected static final int RESULT_VALUE = 1;

  /** Partitioning configuration. */
  protected boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

  /**
   * String to filter on.
   */
  protected String pattern;

  /** Hierarchy to filter on. */
  protected IHierarchy filteredHierarchy;

  /** The maximum number of results to include. See {@link #MAX_NUMBER_OF_RESULTS_PROPERTY}. */
  protected int maxNumberOfResults;

  /** A map from hierarchy index to depth of the analysis hierarchies. */
  protected TIntIntMap analysisHierarchyDepths;

  public FilteringPostProcessorOnTheFlyPattern(String name,
      IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // The output type is forced to int before the parent init reads the properties, since every
    // written value is the int RESULT_VALUE.
    properties.setProperty("outputType", "int");
    super.init(properties);
    this.pattern = properties.getProperty(PATTERN_PROPERTY);
    final String stringFilteredHierarchy = properties.getProperty(FILTERED_HIERARCHY_PROPERTY);
    // A missing max property defaults to -1, which the check below rejects, so the property is in
    // effect required.
    this.maxNumberOfResults =
        Integer.parseInt(properties.getProperty(MAX_NUMBER_OF_RESULTS_PROPERTY, "-1"));
    // A max of 0 passes this check, yet compute still writes one matching point before it tests
    // the count.
    if (this.pattern == null
        || stringFilteredHierarchy == null
        || this.maxNumberOfResults < 0) {
      throw new PostProcessorInitializationException(
          "All properties have to be defined but got " + this);
    }
    // The pattern is lowercased once here so that match only has to lowercase each formatted
    // member.
    this.pattern = this.pattern.toLowerCase();
    this.filteredHierarchy = HierarchiesUtil.getHierarchy(this.pivot, stringFilteredHierarchy);
    // This reads the analysis hierarchy depths once at init, and compute relies on them to detect
    // unexpanded analysis levels.
    this.analysisHierarchyDepths =
        PivotUtils.collectAnalysisHierarchyDepths((IActivePivotVersion) this.getActivePivot());
    this.isPartitionedOnRangeLevels =
        IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(
      final Properties properties) {
    final Set<Class<? extends IContextValue>> contextDependencies =
        super.initializeContextDependencies(properties);
    contextDependencies.add(IMdxContext.class);
    return contextDependencies;
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(
      final Properties measureCreationProperties
  ) throws PostProcessorInitializationException {
    final String measure =
        measureCreationProperties.getProperty(MEASURE_PROPERTY, DEFAULT_MEASURE);
    return ArrayUtil.mutableList(
        new IPrefetcher<?>[] {
            new UnderlyingMeasuresPrefetcher(
                PREFETCHER_NAME,
                measuresProvider,
                List.of(measure)
            )
        }
    );
  }

  @Override
  public void setPartitioningLevels(
      final ILocation location,
      final Collection<ILevelInfo> partialLevels
  ) {
    super.setPartitioningLevels(location, partialLevels);
    if (this.isPartitionedOnRangeLevels) {
      // Range levels are added only when the properties ask for it, so partitions then split on
      // those levels as well.
      LocationUtil.addRangeLevels(location, this.getActivePivot().getHierarchies(), partialLevels);
    }
  }

  @Override
  public void compute(
      final ILocation location,
      final IAdvancedAggregatesRetriever retriever
  ) throws IxdaRoException {

    final IIterableAggregatesRetrievalResult result =
        retrieveNamedPrefetchAggregatesWithAnalysisLevels(location, PREFETCHER_NAME, retriever);

    // An empty or null prefetch with no unexpanded analysis level writes nothing at all.
    if (result == null || result.isEmpty()) {
      // The prefetch returned no points: when the location has analysis levels that are not
      // expanded, the results are generated by expanding the location.
      final boolean hasAnalysisLevels = !this.analysisHierarchyDepths
          .forEachEntry((hierarchyIdx, levelDepth) -> location.getLevelDepth(hierarchyIdx) < levelDepth);
      if (hasAnalysisLevels) {
        forceExpandAnalysisLevels(location, retriever);
      }
    } else {
      // The formatter is taken for the deepest level of the filtered hierarchy in the location.
      // For a depth of 3 it uses level index 2.
      final IFormatter formatter =
          this.getLevelFormatter(LocationUtil.getDepth(location, this.filteredHierarchy.getHierarchyInfo()) - 1);

      result.forEachPoint(
          result.getMeasureIds(new ArrayList<>(result.getMeasures())),
          new IPointProcedure() {

            private int nbResults = 0;
            // This checks for interruption periodically rather than on every point, which keeps
            // the check cheap inside a tight loop.
            private final IInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(
                127);

            @Override
            public boolean execute(IPointLocationReader pointReader, int rowId) {
              this.interruptionChecker.checkInterruption();
              if (FilteringPostProcessorOnTheFlyPattern.this.match(pointReader, formatter)) {
                retriever.writeInt(retriever.addPoint(pointReader), RESULT_VALUE);
                // Returning false stops the iteration once maxNumberOfResults points have been
                // written. Points that do not match never count toward the limit.
                return ++this.nbResults < FilteringPostProcessorOnTheFlyPattern.this.maxNumberOfResults;
              }
              return true;
            }
          }
      );
    }
  }

  /**
   * Fallback method when the prefetch returned no points: expands the location and writes the
   * expanded locations in scope that match the pattern.
   *
   * @param location the location pattern of the post processor
   * @param aggregatesRetriever the aggregates retriever being iterated
   */
  protected void forceExpandAnalysisLevels(
      final ILocation location,
      final IAdvancedAggregatesRetriever aggregatesRetriever) {
    final LocationPattern locationPattern = new LocationPattern(location);
    final InternalLocationUtil.Expander expander =
        new InternalLocationUtil.Expander(getActivePivot(), locationPattern);
    final IFormatter formatter = this.getLevelFormatter(
        LocationUtil.getDepth(location, this.filteredHierarchy.getHierarchyInfo()) - 1);
    final IInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(127);
    int resultCount = 0;
    // The limit is tested before each expansion, so a max of 0 writes nothing here, unlike in
    // compute.
    while (resultCount < this.maxNumberOfResults && expander.hasNext()) {
      interruptionChecker.checkInterruption();
      final ILocation expandedLocation = expander.next();

      // match runs first and the scope test second, but a point is written only when both hold.
      if (match(expandedLocation, formatter)
          && LocationUtil.belongsToScope(location, expandedLocation)) {
        aggregatesRetriever.write(expandedLocation, RESULT_VALUE);
        resultCount++;
      }
    }
  }

  /**
   * Filters a location on the requested filter, by matching the given formatter's result
   * on the given pattern.
   *
   * @param location the location to filter
   * @param formatter the formatter to obtain a string representation of the filter-level member
   *
   * @return {@code true} if the string representation matches the filtering pattern.
   */
  protected boolean match(final ILocation location, final IFormatter formatter) {
    // Hierarchy ordinals start at 1 while location indexes start at 0, hence the minus one.
    final int hierarchyIndex = this.filteredHierarchy.getOrdinal() - 1;
    // This takes the deepest expressed level of the filtered hierarchy in this location.
    final int levelIndex = location.getLevelDepth(hierarchyIndex) - 1;
    final Object value = location.getCoordinate(hierarchyIndex, levelIndex);
    assert value != null;
    final String testValue = formatter.format(value);
    // Matching is a case-insensitive substring test, so an empty pattern matches every member.
    return testValue.toLowerCase().contains(this.pattern);
  }

  @Override
  public void reduce(ILocation location, List<IAggregatesRetrievalResult> partialResults,
      IPostProcessedRetrievalResultWriter writer) {
    // The count lives in an array because a lambda cannot assign a local variable. It is shared
    // across all partial results, so the limit applies to the merged total.
    final int[] nbResults = {0}; // assigned and read by inner lambda
    final IInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(127);
    for (final IAggregatesRetrievalResult partialResult : partialResults) {
      // Iteration is restricted to this post processor's own measure in each partial result.
      final int[] measureRestriction = new int[]{
          partialResult.getMeasureId(this.getName())
      };
      partialResult.forEachPoint(
          measureRestriction,
          (pointReader, rowId) -> {
            interruptionChecker.checkInterruption();
            writer.writeInt(writer.addPoint(pointReader), RESULT_VALUE);
            nbResults[0]++;
            return nbResults[0] < this.maxNumberOfResults;
          }
      );
      // After a partial result stopped at the limit, the remaining partial results are skipped.
      if (nbResults[0] >= this.maxNumberOfResults) {
        // We already have enough results, exit now.
        break;
      }
    }
  }

  @Override
  public String toString() {
    return this.name + ": filteredHierarchy: [" + this.filteredHierarchy + "], pattern: ["
        + this.pattern + "], maxNumberOfResults: [" + this.maxNumberOfResults + "].";
  }

  /**
   * Helper method to extract the string representation format for the level.
   *
   * @param levelIndex the level index in the hierarchy
   *
   * @return the formatter. Never null.
   */
  protected IFormatter getLevelFormatter(final int levelIndex) {
    final ICubeFormatter cubeFormatter = this.getCubeFormatter();
    // The level index must be valid for the filtered hierarchy's level list, or get throws.
    final IFormatter formatter = cubeFormatter.getLevelFormatter(this.filteredHierarchy.getLevels()
        .get(levelIndex)
        .getIdentifier());
    return formatter != null ? formatter : DEFAULT_FORMATTER;
  }

  /**
   * Helper method to obtain a cube formatter stored in the query cache. If the formatter is not
   * cached yet, it will be computed and cached for further uses.
   *
   * @return the cube formatter, never {@code null}.
   */
  protected ICubeFormatter getCubeFormatter() {
    final IQueryCache queryCache = this.getContext().get(IQueryCache.class);

    // The cube formatter is built at most once per query cache and shared under a fixed key, so
    // other instances using the same key get the same formatter.
    @SuppressWarnings("unchecked") final ICubeFormatter cubeFormatter =
        (ICubeFormatter) queryCache.computeIfAbsent(
            CUBE_FORMATTER_CACHED_ENTRY,
            k -> {
              IActivePivot pivot = this.getActivePivot();
              return MdxContextUtil.createCubeFormatter(
                  pivot,
                  pivot.getContext().get(IMdxContext.class)
              );
            }
        );
    return cubeFormatter;
  }

}
