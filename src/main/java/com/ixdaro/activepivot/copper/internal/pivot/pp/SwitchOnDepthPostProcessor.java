/*
 * Returns, at each location, the value of one underlying measure chosen by how deep the location
 * sits in one configured hierarchy. init resolves that hierarchy and builds an array giving, for
 * each level depth, the measure name to use, falling back to an optional default. The prefetcher
 * reads this array to request only the measure matching the location's depth, at the location
 * itself. compute then copies the retrieved values cell by cell into the result. In distributed
 * mode the partial results are contributed as they are, without being combined.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.APrefetcher;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Post-processor that gives the value of an underlying measure based on a level depth.
 *
 */
public class SwitchOnDepthPostProcessor extends AAdvancedPostProcessor implements
    IDistributedPostProcessor {

  /** Key used to reference this Post-Processor in various location (plugin value, reference map etc) */
  public static final String PLUGIN_KEY = "Copper.SwitchOnDepthPostProcessor";

  /**
   * Property key pointing to the {@link HierarchyIdentifier} of the hierarchy whose depth selects
   * the measure.
   */
  public static final String HIERARCHY_PROPERTY = "hierarchy";

  /**
   * Property key for a Map from level name to measure name; every key must name a level of the
   * configured hierarchy.
   */
  public static final String LEVEL_TO_MEASURE_NAME_PROPERTY = "levelToMeasure";

  /**
   * Property key for the measure used by levels absent from the level mapping; when unset, those
   * levels map to null and get no measure requested.
   */
  public static final String DEFAULT_MEASURE_PROPERTY = "default";

  /** The name of the IPrefetcher computing the aggregates necessary for this Post-Processor. */
  private static final String PREFETCHER_NAME = "SwitchPrefetcher";

  /**
   * Resolved in init; its depth at a location picks the entry of levelDepthToMeasure.
   */
  private IHierarchyInfo hierarchy;

  /**
   * For each depth of the hierarchy {@link #hierarchy} the measure that will be used to retrieve
   * the value (can be null if the value must be null).
   */
  private String[] levelDepthToMeasure;

  /** See {@link IPostProcessor#isPartitionedOnRangeLevelsFromProperties(Properties)}. */
  private boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

  /**
   * Constructor.
   *
   * @param name The name of the post-processor.
   * @param creationContext The Post Processor creation context.
   */
  public SwitchOnDepthPostProcessor(final String name,
      final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return SwitchOnDepthPostProcessor.PLUGIN_KEY;
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    final IHierarchy h = HierarchiesUtil.getHierarchy(this.pivot,
        (HierarchyIdentifier) properties.get(SwitchOnDepthPostProcessor.HIERARCHY_PROPERTY));
    this.hierarchy = h.getHierarchyInfo();

    // the pp can be defined without a default measure. Therefore levels without a measure will have
    // a null measure if no default is defined.
    @SuppressWarnings("unchecked")
    final Map<String, String> mapping = (Map<String, String>) properties
        .get(SwitchOnDepthPostProcessor.LEVEL_TO_MEASURE_NAME_PROPERTY);
    // check that each level is present
    for (final String level : mapping.keySet()) {
      // The returned level is discarded; the lookup only validates each mapped level name against
      // this hierarchy.
      HierarchiesUtil.getLevel(this.pivot,
          this.hierarchy.getDimensionInfo().getName(), this.hierarchy.getName(), level);
    }
    final String defautlMeasure = properties
        .getProperty(SwitchOnDepthPostProcessor.DEFAULT_MEASURE_PROPERTY);
    // Entry k belongs to the k-th level of the hierarchy; with levels [ALL, Year, Month], mapping
    // {Month=m1} and default d, the array is [d, d, m1].
    this.levelDepthToMeasure = h.getLevels().stream()
        .map(levelInfo -> mapping.getOrDefault(levelInfo.getName(), defautlMeasure))
        .toArray(String[]::new);

    super.init(properties);

    // Read after the base initialization and used only by setPartitioningLevels.
    this.isPartitionedOnRangeLevels =
        IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
  }

  @Override
  public void setPartitioningLevels(ILocation location,
      Collection<ILevelInfo> partitioningLevels) {
    super.setPartitioningLevels(location, partitioningLevels);
    // When the property asks for it, the hierarchies' range levels are added to the partitioning
    // levels.
    if (isPartitionedOnRangeLevels) {
      LocationUtil.addRangeLevels(location, getActivePivot().getHierarchies(), partitioningLevels);
    }
  }

  @Override
  public boolean canBeDistributed(ILocation location,
      Collection<ILevelInfo> distributingLevels) {
    // An empty collection of distributing levels gives true, since allMatch holds on an empty
    // stream.
    return distributingLevels.stream()
        .allMatch(level -> LocationUtil.isAtOrBelowLevel(location, level));
  }

  @Override
  public void reduce(ILocation location,
      List<IAggregatesRetrievalResult> partialResults,
      IPostProcessedRetrievalResultWriter writer) {
    // Partial results are passed through unchanged; no aggregation happens across them.
    writer.contributeAll(partialResults);
  }

  @Override
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    final IAggregatesRetrievalResult result = retriever
        .retrieveAggregates(SwitchOnDepthPostProcessor.PREFETCHER_NAME);
    // With no retrieved aggregates nothing is contributed, so the location is left without a
    // value.
    if (result == null || result.isEmpty()) {
      return;
    }

    // Only the first request and its first measure are read: the prefetcher asks for at most one
    // measure, the one chosen by computeMeasures for this depth.
    final IPrefetchRequest<?> request = retriever
        .getPrefechRequests(SwitchOnDepthPostProcessor.PREFETCHER_NAME).iterator().next();
    final String measure = ((IMeasureMember) request.getMeasures().iterator().next()).getName();
    final int measureId = result.getMeasureId(measure);

    // A single underlying measure, so each record given to doTransform holds only that measure's
    // value.
    final int[] underlyingMeasures = new int[] {measureId};
    // A new procedure is built for each compute call, and with it a new copier.
    final ITransformProcedure procedure = new TransformationProcedure();
    retriever.transformAndContribute(result, underlyingMeasures, procedure);
  }


  /** The procedure to obtain the output from the underlying measures. */
  final private class TransformationProcedure implements ITransformProcedure {
    /**
     * Built for the output type, so values are written as that type.
     */
    final private SerializableBiConsumer<IArrayReader, IWritableCell> copier =
        PostProcessorUtils.createReaderToCellAggregateCopier(getTransformedType());

    @Override
    public int getTransformedType() {
      return SwitchOnDepthPostProcessor.this.getOutputType();
    }

    @Override
    public void doTransform(IPointLocationReader pointReader, int rowId,
        IRecordReader underlyingValues, IWritableCell resultCell) {
      // Copies the value as it is, with no conversion beyond what the copier does for the output
      // type.
      this.copier.accept(underlyingValues, resultCell);
    }
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties)
      throws PostProcessorInitializationException {
    // A mutable list holding the single prefetcher, whose name is the one compute uses to fetch
    // results.
    return ArrayUtil.mutableList(
        new IPrefetcher<?>[] {new SwitchOnDepthPrefetcher(this.measuresProvider)});
  }

  /** The prefetcher used to retrieve required measures for {@link SwitchOnDepthPostProcessor}. */
  final private class SwitchOnDepthPrefetcher extends APrefetcher {

    private SwitchOnDepthPrefetcher(IMeasuresProvider measuresProvider) {
      super(measuresProvider);
    }

    @Override
    protected Collection<ILocation> computeLocations(ILocation location) {
      // Values are fetched at the queried location itself, never at a parent or child location.
      return List.of(location);
    }

    @Override
    protected Collection<String> computeMeasures(ILocation location) {
      // Depth starts at 1 for the first level, so depth 3 reads index 2, the third level from
      // h.getLevels().
      final int index = LocationUtil.getDepth(location, hierarchy) - 1;
      final String m = levelDepthToMeasure[index];
      // A null entry gives an empty list, so no measure is requested at that depth.
      return m != null ? List.of(m) : List.of();
    }

    @Override
    public String getName() {
      return SwitchOnDepthPostProcessor.PREFETCHER_NAME;
    }
  }
}
