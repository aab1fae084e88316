package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IWritableRecord;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import lombok.RequiredArgsConstructor;

/**
 * A post processor that performs shift at absolute positions along a traversal hierarchy.
 */
public class AbsoluteLeadLagPostProcessor extends AAdvancedPostProcessor
    implements IDistributedPostProcessor {
  /**
   * The name of the prefetch request, because this post processor runs at most one request, the
   * name can be constant.
   */
  public static final String PREFETCH_NAME = "absoluteLeadLagPrefetch";

  /** The property name for the traversal hierarchy of this post processor. */
  public static final String TRAVERSAL_HIERARCHY_PROPERTY_NAME = "traversalHierarchy";

  /** The property name for the optional partitioning level of this post processor. */
  public static final String PARTITION_LEVEL_PROPERTY_NAME = "partitionLevel";

  /** The type of this post processor. */
  public static final String TYPE = "CopperII.AbsoluteLeadLag";

  /** The property name for the distance. */
  public static final String DISTANCE_PROPERTY = "distance";

  /** The distance to perform the shift. */
  private int distance;

  /** The traversal hierarchy. */
  private IAxisHierarchy traversalHierarchy;

  /** The partitioning level for this post-processor. */
  @Nullable private ILevelInfo traversalPartitionLevel;

  /**
   * Constructor.
   *
   * @param name Name of the post-processor
   * @param creationContext The creation context of the post-processor
   */
  public AbsoluteLeadLagPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // Fetch at an absolute position using the distance.
    this.distance = (int) properties.get(DISTANCE_PROPERTY);
    // A zero distance would map every member onto itself, so it is rejected before any hierarchy
    // lookup; a missing or non-Integer property fails earlier on the cast or unboxing.
    if (this.distance == 0) {
      throw new IllegalArgumentException(
          "The distance property '"
              + DISTANCE_PROPERTY
              + "' cannot be zero for post-processor: "
              + getName());
    }

    // Initialize important fields.
    this.traversalHierarchy = initializeTraversalHierarchy(properties);
    // Must run after the traversal hierarchy is set, because the partition level is checked
    // against that hierarchy's ordinal.
    this.traversalPartitionLevel = initializePartitioningLevel(properties);

    // The parent init fills underlyingMeasures, so the validation below can only run after it.
    super.init(properties);
    // Runs last because it reads both underlyingMeasures and the traversal hierarchy.
    validateConfiguration();
  }

  private void validateConfiguration() throws PostProcessorInitializationException {
    // The prefetcher and both write paths read only the first underlying measure, so exactly one
    // is required.
    if (this.underlyingMeasures.size() != 1) {
      throw new PostProcessorInitializationException(
          "The "
              + getClass().getSimpleName()
              + " does not support shifting multiple aggregates. Expected one underlying measure but got: "
              + this.underlyingMeasures);
    }
    // Absolute positions need the full ordered member list, which a virtual hierarchy does not
    // provide.
    if (this.traversalHierarchy.getHierarchyInfo().isVirtual()) {
      throw new PostProcessorInitializationException(
          "Absolute shifts are not possible with virtual hierarchies as it requires to have a knowledge of all members and their order.");
    }
  }

  /**
   * Initializes the traversal hierarchy.
   *
   * @param properties properties of the post processor
   * @throws PostProcessorInitializationException if something is wrong
   */
  private IAxisHierarchy initializeTraversalHierarchy(Properties properties)
      throws PostProcessorInitializationException {
    final String traversalHierarchyName =
        properties.getProperty(TRAVERSAL_HIERARCHY_PROPERTY_NAME);
    if (null == traversalHierarchyName) {
      throw new PostProcessorInitializationException(
          "Property "
              + TRAVERSAL_HIERARCHY_PROPERTY_NAME
              + " is not defined in the post-processor: "
              + getName()
              + ", but is required for a measure of type: "
              + getClass().getSimpleName()
              + ".");
    }
    // The cast assumes the named hierarchy is an axis hierarchy; any other kind fails here with a
    // ClassCastException.
    return (IAxisHierarchy)
        HierarchiesUtil.getHierarchy(
            getActivePivot(), HierarchyIdentifier.fromDescription(traversalHierarchyName));
  }

  /**
   * Initializes the partitioning level.
   *
   * @param properties properties of the post processor
   * @return an optional partitioning level
   */
  @Nullable
  private ILevelInfo initializePartitioningLevel(Properties properties) {
    // An absent property gives a null level, which means no partitioning; downstream code receives
    // -1 as the ordinal in that case.
    final ILevelInfo level =
        Optional.ofNullable(properties.getProperty(PARTITION_LEVEL_PROPERTY_NAME))
            .map(LevelIdentifier::fromDescription)
            .map(l -> HierarchiesUtil.getLevel(getActivePivot(), l))
            .orElse(null);
    if (level != null) {
      // A level from another hierarchy cannot split positions along the traversal hierarchy, so it
      // is refused.
      if (level.getHierarchyInfo().getOrdinal() != this.traversalHierarchy.getOrdinal()) {
        throw new IllegalArgumentException(
            "The partition level must belong to the traversal hierarchy."
                + " Expected a level from hierarchy: "
                + this.traversalHierarchy.getHierarchyInfo().getIdentifier()
                + " but got: "
                + level.getIdentifier());
      }
    }
    return level;
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    // Only one prefetcher is registered, so the constant PREFETCH_NAME is enough to find its
    // request in compute.
    return ArrayUtil.mutableList(
        new AbsoluteLeadLagPrefetcher(
            PREFETCH_NAME,
            getMeasuresProvider().getMeasure(this.underlyingMeasures.getFirst()),
            this.traversalHierarchy,
            this.traversalPartitionLevel == null ? -1 : this.traversalPartitionLevel.getOrdinal(),
            this.distance));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever) {
    // Retrieve the corresponding prefetcher.
    final Collection<? extends IPrefetchRequest<Object>> prefetchRequests =
        retriever.getPrefechRequests(PREFETCH_NAME);
    final IPrefetchRequest<Object> request =
        prefetchRequests.stream().findFirst().orElse(null);
    // No request means the prefetcher found nothing to shift for this location, and nothing is
    // written.
    if (request != null) {
      // A request without a precomputed member mapping is handled by resolving each point's
      // shifted member one by one.
      if (request.getContext() == null) {
        writeValuesMappingThemDynamically(retriever, request);
      } else {
        shiftValuesFromMapping(retriever, request);
      }
    }
  }

  /**
   * Writes values to the retriever by computing the shifted location of each point dynamically.
   *
   * @param retriever retriever used to write values
   * @param request prefetch request
   */
  private void writeValuesMappingThemDynamically(
      IAdvancedAggregatesRetriever retriever, IPrefetchRequest<?> request) {
    // Retrieve the result.
    final IAggregatesRetrievalResult result = retriever.retrieveAggregates(request);
    // Reading a single measure id matches the one-measure rule enforced in validateConfiguration.
    final int[] measureIds = new int[] {result.getMeasureId(this.underlyingMeasures.getFirst())};

    // Prepare the process.
    final IArrayCursor targetColumn = retriever.createArrayCursor();
    final IPointLocationBuilder template = retriever.createPointLocationBuilder();
    final IWritableRecord buffer = result.createRecordFormat(measureIds).newRecord();
    final SerializableBiConsumer<IPositionalReader, IWritableCell> copier =
        PostProcessorUtils.createReaderToCellAggregateCopier(getOutputType());
    // The query filter is captured before the context is overwritten, so the mapper still checks
    // targets against what the query asked for.
    final ICubeFilter queryFilter = CubeFilter.getFromContext(getContext());
    // The request's filter replaces the query filter in the context, and nothing in this method
    // restores the earlier one.
    CubeFilter.setInContext(getContext(), request.getFilter());
    // The distance is negated because this step maps a fetched point back to the position that
    // asked for it: with distance 2, a value read at position 5 is written at position 3.
    final AbsoluteLeadLagCalculator.DynamicMapper dynamicMapping =
        AbsoluteLeadLagCalculator.createDynamicMapping(
            this.traversalHierarchy,
            this.traversalPartitionLevel == null ? -1 : this.traversalPartitionLevel.getOrdinal(),
            -this.distance,
            template,
            queryFilter);

    // Go through the result to map values.
    result.forEachPoint(
        measureIds,
        (pointReader, rowId) -> {
          // The template is filled with the target coordinates only when the shift lands on a
          // valid member; otherwise the point is dropped.
          final boolean shifted = dynamicMapping.shiftPoint(pointReader, template);
          if (shifted) {
            // Case when the mapping is valid and should contribute.
            result.transferValues(rowId, measureIds, buffer);
            // buildWithoutReset keeps the template's coordinates, and each point overwrites them
            // through shiftPoint.
            final int targetPosition = retriever.addPoint(template.buildWithoutReset());

            // Copy the read values in the retriever.
            targetColumn.moveToPosition(targetPosition);
            copier.accept(buffer, targetColumn);
          }
          // Returning true keeps the iteration going over all points.
          return true;
        });
  }

  /**
   * Writes values to the retriever by applying a precomputed mapping.
   *
   * @param retriever retriever used to write values
   * @param request prefetch request
   */
  private void shiftValuesFromMapping(
      IAdvancedAggregatesRetriever retriever, IPrefetchRequest<?> request) {
    // Retrieve the result.
    final IAggregatesRetrievalResult result = retriever.retrieveAggregates(request);
    // The context is the MemberMapping set by the prefetcher; compute only takes this path when it
    // is not null.
    final AbsoluteLeadLagCalculator.MemberMapping mapping =
        (AbsoluteLeadLagCalculator.MemberMapping) request.getContext();
    final int[] measureIds = new int[] {result.getMeasureId(this.underlyingMeasures.getFirst())};

    // Prepare the process.
    final IArrayCursor targetColumn = retriever.createArrayCursor();
    final IPointLocationBuilder template = retriever.createPointLocationBuilder();
    final IWritableRecord buffer = result.createRecordFormat(measureIds).newRecord();
    final SerializableBiConsumer<IPositionalReader, IWritableCell> copier =
        PostProcessorUtils.createReaderToCellAggregateCopier(getOutputType());
    final AbsoluteLeadLagCalculator.LocationMapper locationMapper =
        AbsoluteLeadLagCalculator.createLocationMapper(this.traversalHierarchy, template);

    // Go through the result to map values.
    result.forEachPoint(
        measureIds,
        (pointReader, rowId) -> {
          // The point's coordinates are copied first so that only the traversal hierarchy
          // coordinate is changed by the mapper.
          template.setCoordinatesFrom(pointReader);
          final boolean rewritten =
              locationMapper.rewriteHierarchyCoordinate(mapping, pointReader, template);
          // Points whose member has no image in the mapping are skipped and add nothing.
          if (rewritten) {
            final int targetPosition = retriever.addPoint(template.buildWithoutReset());
            // Case when the mapping is valid and should contribute.
            result.transferValues(rowId, measureIds, buffer);

            // Copy the values.
            targetColumn.moveToPosition(targetPosition);
            copier.accept(buffer, targetColumn);
          }
          return true;
        });
  }

  @Override
  public boolean canBeDistributed(
      ILocation location, Collection<ILevelInfo> distributingLevels) {
    // The distribution rules depend only on the traversal hierarchy, the location and the
    // distributing levels.
    return AbsoluteLeadLagCalculator.canBeDistributed(
        this.traversalHierarchy.getHierarchyInfo(), location, distributingLevels);
  }

  @Override
  public void setPartitioningLevels(
      ILocation location, Collection<ILevelInfo> partitioningLevels) {
    AbsoluteLeadLagCalculator.setPartitioningLevels(
        this.traversalHierarchy.getHierarchyInfo(),
        this.traversalPartitionLevel,
        getActivePivot().getHierarchies(),
        location,
        partitioningLevels);
  }

  @Override
  public void reduce(
      ILocation location,
      List<IAggregatesRetrievalResult> partialResults,
      IPostProcessedRetrievalResultWriter writer) {
    // Each partial result already holds shifted points, so reduce merges them without further
    // computation.
    writer.contributeAll(partialResults);
  }

  /** Prefetcher for absolute lead and lag post processor. */
  @RequiredArgsConstructor
  private static class AbsoluteLeadLagPrefetcher
      implements IPrefetcher<AbsoluteLeadLagCalculator.MemberMapping> {
    /** The name. */
    private final String prefetcherName;

    /** The underlying measure to use to retrieve cells. */
    private final IMeasureMember underlyingMeasure;

    /** The traversal hierarchy to modify. */
    private final IAxisHierarchy traversalHierarchy;

    /** Ordinal of the partitioning level. */
    private final int partitioningLevelOrdinal;

    /** The distance to perform. */
    private final int distance;

    @Override
    public String getName() {
      return this.prefetcherName;
    }

    @Override
    public Collection<? extends IPrefetchRequest<AbsoluteLeadLagCalculator.MemberMapping>>
        computePrefetches(ILocation location, ICubeFilter queryFilter) {
      return AbsoluteLeadLagCalculator.calculatePrefetch(
              location,
              queryFilter,
              this.traversalHierarchy,
              this.partitioningLevelOrdinal,
              this.distance)
          .map(
              request -> {
                // The calculator builds the request without measures, so the underlying measure is
                // added here before it is returned.
                request.getMeasures().add(this.underlyingMeasure);
                return List.of(request);
              })
          .orElse(List.of());
    }
  }
}
