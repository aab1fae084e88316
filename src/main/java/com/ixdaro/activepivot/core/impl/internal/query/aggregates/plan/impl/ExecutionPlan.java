package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AggregatesRetrievalCreator.PlanningResult;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.CountedCompleterScheduler;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.APostProcessedRetrievalMerger;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.APostProcessedRetrievalMerger.NoCorrespondingPartitionPostProcessedResultsMerger;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.APostProcessedRetrievalMerger.PostProcessedResultsMerger;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.APrimitiveRetrievalMerger;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.APrimitiveRetrievalMerger.NoCorrespondingPartitionPrimitiveResultsMerger;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PrimitiveAnalysisAggregationRetrieval;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.partition.impl.ProviderPartitioningFormat;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.ChunkedColumn;
import com.ixdaro.tech.chunks.internal.column.impl.LazyChunkedColumn;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * The plan that the {@link ActivePivotAggregatesRetriever} will follow.
 */
public class ExecutionPlan implements IExecutionPlan {

  private static final Logger LOGGER = Logger.getLogger(ExecutionPlan.class.getName());

  /** Default number of {@link IColumn} elements. */
  public static final int DEFAULT_CHUNK_SIZE = 64;

  /** Retrieves the result from different sources. */
  protected final ActivePivotAggregatesRetriever retriever;

  /** Partitioning of the execution plan. */
  protected final IPartitioningSnapshot partitioning;

  /** Dictionary that contains the locations that are already in the plan. */
  protected final Dictionary<ILocation> cleansedLocations = new Dictionary<>();

  /**
   * Column mapping locations ids to associated scope location. Updated when mapping a new location.
   */
  @Getter
  protected final IColumn<IScopeLocation> scopeLocations =
      new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  /** Column used to store the retrieval over aggregate providers. */
  @Getter
  protected final IColumn<IPrimitiveRetrieval[]> aggregationRetrievals =
      new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  /** Column used to store the primitive retrievals. */
  @Getter
  protected final IColumn<IPrimitiveRetrieval[]> primitiveRetrievals =
      new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  /** Dictionary used to associate to each post-processed measure a unique integer. */
  protected final IWritableDictionary<IPostProcessedMeasure> postProcessedMeasures =
      new Dictionary<>();

  /**
   * List of columns used to store the results of post processors. To each column is associated a
   * post-processed measure thanks to the {@link #postProcessedMeasures} map.
   */
  @Getter
  protected final List<IColumn<IPostProcessedRetrieval[]>> postProcessedRetrievals =
      new ArrayList<>();

  /**
   * Column to store the result holders (one per scope). The position of the result holders are tied
   * to the position of the {@link #scopeLocations} column.
   */
  protected final IColumn<RetrievalResultHolder> resultHolders =
      new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  /** Mergers with no corresponding partition in the requested plan, submitted by {@link #executeAll()}. */
  protected final List<IAggregatesRetrieval> noCorrespondingPartitionMergers = new ArrayList<>();

  /** Object responsible for the creation of the {@link IAggregatesRetrieval} of the plan. */
  protected final AggregatesRetrievalCreator retrievalsCreator;

  /** The filter computed by the query with all the contexts. */
  protected final ICubeFilter filter;

  /** The measuresProvider with all the contexts. */
  protected final IInternalMeasuresProvider measuresProvider;

  /** Supplier used to create {@link IRetrievalResultTracker} instances. */
  protected final Supplier<IRetrievalResultTracker> trackerSupplier;

  public ExecutionPlan(
      ActivePivotAggregatesRetriever retriever,
      IPartitioningSnapshot partitioning,
      ICubeFilter filter,
      IMeasuresProvider measuresProvider) {
    this.retriever = retriever;
    this.partitioning = partitioning;
    this.filter = filter;
    this.measuresProvider = (IInternalMeasuresProvider) measuresProvider;
    this.retrievalsCreator = createRetrievalsCreator();
    this.trackerSupplier = this.retriever.getTrackerSupplier();
  }

  /**
   * Creates the modifier to stack for the creation of aggregation tasks.
   *
   * <p>TODO : All these must be turned into subclasses of {@link AggregatesRetrievalCreator} to
   * avoid over-nesting of objects.
   *
   * @return a modified retrieval creator.
   */
  protected AggregatesRetrievalCreator createRetrievalsCreator() {

    // Decorators wrap the base creator, so the cache layer sees every creation request before
    // delegating.
    AggregatesRetrievalCreator creator = createBaseRetrievalsCreator();

    /*
     * No partitioning || not inside a custom wrapping query.
     * The wrapping query may end up in a different AV version, so we cannot rely on the cache
     * data of this version.
     */
    if (this.partitioning == PartitioningSnapshot.NONE && !this.retriever.isContinuous()) {
      final IInternalActivePivotVersion pivot = this.retriever.getActivePivot();
      final IAggregatesCache<ICachedAggregates> cache = pivot.getAggregatesCache();
      if (cache != null && !cache.isDiscarded()) {
        creator =
            new CachedAggregatesRetrievalCreator(
                creator,
                pivot.getContext(),
                this.retriever.getContextValues(),
                cache,
                this.measuresProvider);
      }
    }
    return creator;
  }

  protected AggregatesRetrievalCreator createBaseRetrievalsCreator() {
    return new AggregatesRetrievalCreator(this);
  }

  @Override
  public IPartitioningSnapshot getPartitioning() {
    return this.partitioning;
  }

  @Override
  public IInternalHierarchicalMapping getHierarchicalMapping() {
    return this.retriever.getHierarchicalMapping();
  }

  @Override
  public String printPartitioning() {
    return this.partitioning
        .getAlgorithm()
        .toHumanString(
            new ProviderPartitioningFormat(this.retriever.getHierarchicalMapping()));
  }

  @Override
  public int getMaxNumPartitions() {
    // Partition ids start at 0, so a max id of 3 gives 4 partitions. This count sizes every
    // per-location retrieval array and result holder.
    return this.partitioning.getMaxPartitionId() + 1;
  }

  @Override
  public ActivePivotAggregatesRetriever getRetriever() {
    return this.retriever;
  }

  @Override
  public IRetrievalResultTracker spawnRetrievalResultTracker() {
    return this.trackerSupplier.get();
  }

  @Override
  public ICubeFilter getFilter() {
    return this.filter;
  }

  @Override
  public IInternalMeasuresProvider getMeasuresProvider() {
    return this.measuresProvider;
  }

  /**
   * Gets all the retrievals of the plan.
   *
   * @return all the retrievals of the plan in a list.
   */
  public List<IAggregatesRetrieval> getAllRetrievals() {
    final List<IAggregatesRetrieval> retrievalsList = new ArrayList<>();

    addRetrievals(this.primitiveRetrievals, retrievalsList);
    addRetrievals(this.aggregationRetrievals, retrievalsList);
    for (final IColumn<IPostProcessedRetrieval[]> postProcessedRetrieval :
        this.postProcessedRetrievals) {
      addRetrievals(postProcessedRetrieval, retrievalsList);
    }

    return retrievalsList;
  }

  protected <T extends IAggregatesRetrieval> void addRetrievals(
      IColumn<T[]> retrievalsColumn, List<IAggregatesRetrieval> retrievalsList) {
    // Columns are scanned up to capacity, so unwritten positions read as null and are skipped.
    // Only the first partition's retrieval represents each location.
    final int maxR = retrievalsColumn.getCapacity();
    for (int r = 0; r < maxR; r++) {
      final T[] retrievals = retrievalsColumn.read(r);
      if (retrievals != null && retrievals.length > 0) {
        final T retr = retrievals[0];
        if (retr != null) {
          retrievalsList.add(retr);
        }
      }
    }
  }

  public List<IAggregatesRetrieval> getTopLevelRetrievals() {
    final List<IAggregatesRetrieval> topLevelRetrievals = new ArrayList<>();
    addTopLevelRetrievals(this.primitiveRetrievals, topLevelRetrievals);
    addTopLevelRetrievals(this.aggregationRetrievals, topLevelRetrievals);
    for (final IColumn<IPostProcessedRetrieval[]> postProcessedRetrieval :
        this.postProcessedRetrievals) {
      addTopLevelRetrievals(postProcessedRetrieval, topLevelRetrievals);
    }
    return topLevelRetrievals;
  }

  protected <T extends IAggregatesRetrieval> void addTopLevelRetrievals(
      IColumn<T[]> retrievalsColumn, List<IAggregatesRetrieval> topLevelRetrievals) {
    final int maxR = retrievalsColumn.getCapacity();
    for (int r = 0; r < maxR; r++) {
      final T[] retrievals = retrievalsColumn.read(r);
      if (retrievals != null) {
        // Unlike addRetrievals, an empty array here would fail on index 0; the arrays read here
        // are assumed to be non-empty.
        final T retrieval = retrievals[0];
        if (retrieval != null && retrieval.isTopLevel()) {
          topLevelRetrievals.add(retrieval);
        }
      }
    }
  }

  /** Returns the {@link RetrievalResultHolder} linked to the given location. */
  public RetrievalResultHolder getResultHolder(ILocation location) {
    final int locId = getLocationId(location);
    // A negative id marks a location never mapped in this plan, so null is returned.
    return locId >= 0 ? this.resultHolders.read(locId) : null;
  }

  @Override
  public void writePartitionedResults(
      ILocation location, int partition, IInternalAggregatesRetrievalResult result) {
    final RetrievalResultHolder holder = getResultHolder(location);
    // A holder missing for the location, or a partition index beyond the holder's arrays, means
    // the location was never materialized for that partition. Writing then fails rather than
    // silently dropping the result.
    if (holder == null || holder.usages.length <= partition) {
      throw new IllegalStateException("Cannot write into result holders");
    }
    holder.results[partition].set(result);
  }

  @Override
  public IInternalAggregatesRetrievalResult readPartitionedResults(
      ILocation location, int partition) {
    // Assumes the location was materialized; an unmapped location makes getResultHolder return
    // null here.
    return getResultHolder(location).results[partition].get();
  }

  @Override
  public void incrementDependencyInHolders(
      final IMeasureMember measureToIncrement,
      IScopeLocation location,
      int partition) {
    final ConcurrentMap<IMeasureMember, AtomicInteger> usagesOnPartition =
        getResultHolder(location).usages[partition];
    // compute runs atomically per key on the concurrent map. The first planned usage therefore
    // creates the counter at 1 and later ones increment it, with no lost update between concurrent
    // planners.
    usagesOnPartition.compute(
        measureToIncrement,
        (m, val) -> {
          if (val == null) {
            return new AtomicInteger(1);
          }
          val.incrementAndGet();
          return val;
        });
  }

  /**
   * DANGEROUS. Materializes the result holder at position {@code position} of {@link
   * #resultHolders}. This must absolutely be called in each channel where we write (or read?)
   * directly to the holder.
   */
  protected void materializeResultHolder(int position) {
    // Creates the holder only when absent, so calling this repeatedly for the same position keeps
    // any usages already counted. The holder is sized to the plan's full partition count (max
    // partition id + 1).
    if (this.resultHolders.getCapacity() <= position || this.resultHolders.read(position) == null) {
      this.resultHolders.ensureCapacity(position + 1);
      this.resultHolders.write(position, new RetrievalResultHolder(getMaxNumPartitions()));
    }
  }

  /**
   * Decreases the usage of all the measures in {@code measures} by 1 from the {@link
   * RetrievalResultHolder holder} at the {@code partition.}
   *
   * <p>If the usage of one of the measures of {@code measures} is 0 after its decrement, the
   * corresponding measure is dropped from the {@link IInternalAggregatesRetrievalResult result}
   * present in the holder and {@link #dropResultIfEmpty(ILocation, int)} is called.
   *
   * @param requestedMeasures The measures to decrement.
   * @param expandedLocation The location in which the result is contained.
   * @param partitionId The partition of the {@code result}.
   */
  @Override
  public void decrementDependencyInHolderAndDiscard(
          final Collection<? extends IMeasureMember> requestedMeasures,
          final ILocation expandedLocation,
          final int partitionId) {

    final RetrievalResultHolder holder = getResultHolder(expandedLocation);
    final Map<IMeasureMember, AtomicInteger> usages = holder.usages[partitionId];
    final IInternalAggregatesRetrievalResult result = holder.results[partitionId].get();

    requestedMeasures.forEach(
        measure -> {
          final AtomicInteger usageValue = usages.get(measure);
          assert usageValue != null : measure;
          // The counter is checked before the decrement so that a usage is never taken below zero.
          // Going below zero would mean more consumers released the measure than were planned for
          // it.
          if (usageValue.get() == 0) {
            throw new IllegalStateException(
                " Trying to decrement the usage of a measure that has no pending usages : [measure = "
                    + measure
                    + ", partitioning = "
                    + this.partitioning
                    + " @ "
                    + partitionId
                    + "]");
          }

          final int decrementedValue = usageValue.decrementAndGet();
          // When the last planned usage is released, the measure's column is removed from the
          // shared result. If that leaves the result with no measures, the whole result is
          // dropped.
          if (decrementedValue == 0) {
            assert result != null
                : "Result should not be null before we clear it : "
                + requestedMeasures
                + " @ part "
                + this.partitioning
                + " @ "
                + expandedLocation
                + " @ "
                + partitionId;
            result.removeMeasure(measure.getName());
            dropResultIfEmpty(expandedLocation, partitionId);
          }
        });
  }

  @Override
  public void decrementDependencyInHolder(
      final Collection<? extends IMeasureMember> requestedMeasures,
      final ILocation expandedLocation,
      final int partitionId) {
    final RetrievalResultHolder holder = getResultHolder(expandedLocation);
    final Map<IMeasureMember, AtomicInteger> usages = holder.usages[partitionId];

    requestedMeasures.forEach(
        measure -> {
          final AtomicInteger usageValue = usages.get(measure);
          assert usageValue != null : measure;
          // getAndUpdate retries its function under contention. The zero check therefore runs on
          // the value actually being replaced, and the counter can never go below zero. Unlike
          // decrementDependencyInHolderAndDiscard, this never removes data from the result.
          usageValue.getAndUpdate(
              val -> {
                if (val == 0) {
                  throw new IllegalStateException(
                      " Trying to decrement the usage of a measure that has no pending usages : [measure = "
                          + measure
                          + ", partitioning = "
                          + this.partitioning
                          + " @ "
                          + partitionId
                          + "]");
                }

                return val - 1;
              });
        });
  }

  /**
   * Drops the result if no measure is used within it. The result holder at the given {@code
   * location} then becomes empty ({@code result = null}).
   *
   * @param location The location containing the result holder.
   * @param partitionId The partition containing the result in the holder.
   */
  protected void dropResultIfEmpty(ILocation location, int partitionId) {
    RetrievalResultHolder holder = getResultHolder(location);
    final ConcurrentMap<IMeasureMember, AtomicInteger> usages =
        holder.getUsages()[partitionId];
    // Null usages means the partition was already dropped. That makes a repeated call here a
    // no-op.
    if (usages != null) {
      final IInternalAggregatesRetrievalResult result =
          holder.getResults()[partitionId].get();
      // A missing result is expected only once usages were cleared as well. The assertion ties the
      // two together.
      if (result == null) {
        assert holder.getUsages()[partitionId] == null;
        return;
      }
      boolean currentResultEmpty = !result.hasMeasure();
      // The result is dropped only when it holds no measure and no counter of the partition is
      // still pending. Usages and result are both cleared, which keeps the two in step.
      if (currentResultEmpty && noRemainingPlannedUsages(usages)) {
        holder.getUsages()[partitionId] = null;
        holder.getResults()[partitionId].set(null);
      }
    }
  }

  private static boolean noRemainingPlannedUsages(
      Map<IMeasureMember, AtomicInteger> usages) {
    return usages
        .values()
        .stream()
        .allMatch(usage -> usage.get() == 0);
  }

  /**
   * Gets all the results in the plan as a cellset.
   *
   * @return all the results in the plan as a cellset.
   */
  public IScopedCellSet getAllResults() {
    final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();

    // Both primitive columns are indexed by location id, so the scan covers the longer of the two.
    // getPrimitiveRetrievals checks the bounds of each column.
    final int maxR =
        Math.max(this.primitiveRetrievals.getCapacity(), this.aggregationRetrievals.getCapacity());
    for (int r = 0; r < maxR; r++) {
      final IPrimitiveRetrieval[] retrievals = getPrimitiveRetrievals(r);
      if (retrievals != null) {
        for (final IPrimitiveRetrieval retr : retrievals) {
          if (retr != null) {
            scopedResult.incorporateResult(retr.getFullResult());
          }
        }
      }
    }

    return scopedResult.toCellSet(this.retriever.getMeasuresProvider());
  }

  protected IPrimitiveRetrieval[] getPrimitiveRetrievals(int locId) {
    // Aggregation retrievals take precedence at a location. Primitive retrievals are returned only
    // when no aggregation retrieval is stored there.
    IPrimitiveRetrieval[] retrievals =
        getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
    if (retrievals != null) {
      return retrievals;
    }

    return getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
  }

  public int getNumPlannedPrimitiveRetrievals() {
    return getNumPlannedRetrievals(this.primitiveRetrievals)
        + getNumPlannedRetrievals(this.aggregationRetrievals);
  }

  public int getNumPlannedRetrievals() {
    return getNumPlannedPrimitiveRetrievals()
        + getNumPlannedRetrievals(this.postProcessedRetrievals);
  }

  protected <T extends IAggregatesRetrieval> int getNumPlannedRetrievals(
      Collection<? extends IColumn<T[]>> columns) {
    int count = 0;
    for (IColumn<T[]> column : columns) {
      count += getNumPlannedRetrievals(column);
    }
    return count;
  }

  protected <T extends IAggregatesRetrieval> int getNumPlannedRetrievals(
      IColumn<T[]> retrievalsColumn) {
    int count = 0;
    final int maxR = retrievalsColumn.getCapacity();
    for (int r = 0; r < maxR; r++) {
      final IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
      if (retrievals != null) {
        for (final IAggregatesRetrieval retr : retrievals) {
          if (retr != null) {
            count++;
          }
        }
      }
    }
    return count;
  }

  @Override
  public IAggregatesRetrieval[] getSiblings(final IAggregatesRetrieval retrieval) {
    assert retrieval.getFilter().equals(getFilter())
        : "Expected " + getFilter() + " was " + retrieval.getFilter();
    final int locId = getLocationId(retrieval.getLocation());
    if (locId < 0) {
      throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
    } else if (!retrieval.isPrimitiveRetrieval()) {
      final IColumn<IPostProcessedRetrieval[]> retrievalsColumn =
          getPostProcessedRetrievalsColumn(((IPostProcessedRetrieval) retrieval).getMeasure());
      IPostProcessedRetrieval[] retrievals = null;
      // A post-processed measure never mapped, or a location beyond its column, is reported as
      // unknown rather than returning null.
      if (retrievalsColumn != null && locId < retrievalsColumn.getCapacity()) {
        retrievals = retrievalsColumn.read(locId);
      }
      if (retrievals == null) {
        throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
      }
      return retrievals;
    }

    final IPrimitiveRetrieval[] retrievals =
        getSiblingsPrimitiveRetrievals((IPrimitiveRetrieval) retrieval, locId);
    if (retrievals != null) {
      return retrievals;
    }
    throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
  }

  protected IPrimitiveRetrieval[] getSiblingsPrimitiveRetrievals(
      IPrimitiveRetrieval retrieval, int locId) {
    if (retrieval instanceof PrimitiveAnalysisAggregationRetrieval) {
      return getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
    } else if (retrieval instanceof APrimitiveRetrievalMerger.PrimitiveResultsMerger
        || retrieval
        instanceof CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) {
      // Prefer the aggregation retrievals, falling back to the primitive ones.
      IPrimitiveRetrieval[] retrievals =
          getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
      if (retrievals == null) {
        retrievals = getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
      }
      return retrievals;
    } else if (retrieval instanceof AggregatesRetrievalCreator.PrimitiveCacheAggregatesWriter) {
      // Cache writers belong to the aggregation retrievals only for primitive aggregations.
      AggregatesRetrievalCreator.PrimitiveCacheAggregatesWriter cacheAggregatesWriter =
          (AggregatesRetrievalCreator.PrimitiveCacheAggregatesWriter) retrieval;
      // Cache writers for primitive aggregations live in the aggregation column. All other cache
      // writers live in the primitive column.
      if (cacheAggregatesWriter.isPrimitiveAggregation) {
        return getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
      }
      return getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
    }
    return getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
  }

  protected IPrimitiveRetrieval[] getPrimitiveRetrievalsFrom(
      IColumn<IPrimitiveRetrieval[]> column, int position) {
    return column.getCapacity() > position ? column.read(position) : null;
  }

  public void finalizePlanning() {
    // Link every post-processed retrieval to the primitive retrievals of its location
    for (IColumn<IPostProcessedRetrieval[]> retrievalsColumn : this.postProcessedRetrievals) {
      final int maxR = retrievalsColumn.getCapacity();
      for (int locId = 0; locId < maxR; locId++) {
        final IPostProcessedRetrieval[] retrievals = retrievalsColumn.read(locId);
        if (retrievals != null) {
          // Runs after all contributions, so every post-processed retrieval gets a primitive
          // retrieval at its location. A NoOp one is created where none was planned.
          ensurePrimitiveRetrievals(retrievals, this.scopeLocations.read(locId), locId);
        }
      }
    }
  }

  public void executeAll() {
    // mergers do not have a corresponding partition so we just submit them
    CountedCompleterScheduler.submit(this.noCorrespondingPartitionMergers);
  }

  /**
   * Gets the full {@link IInternalAggregatesRetrievalResult result} of a {@code location}.
   *
   * @param location A location.
   * @param partition A partition.
   * @param measuresToCheck Measures whose presence is checked in the result.
   * @param missingMeasures Output list receiving the measures of {@code measuresToCheck} missing
   *     from the result.
   * @return the {@link IInternalAggregatesRetrievalResult result} of {@code location} in {@code
   *     partition}.
   */
  public IInternalAggregatesRetrievalResult getFullResult(
      ILocation location,
      int partition,
      Collection<? extends IMeasureMember> measuresToCheck,
      List<IMeasureMember> missingMeasures) {
    final IScopeLocation scope;
    if (location instanceof IScopeLocation) {
      scope = (IScopeLocation) location;
    } else {
      scope =
          this.retriever.getLocationsToScope().get(location);
      // A location with no matching scope is not part of the plan. Every checked measure is
      // reported as missing and null is returned.
      if (scope == null) {
        if (missingMeasures != null) {
          missingMeasures.addAll(measuresToCheck);
        }
        return null;
      }
    }

    if (scope.getPointLocationPattern() == null) {
      // Scopes without a point location pattern have no result.
      return null;
    }

    // A scope known to the retriever may still be unmapped in this plan. In that case all checked
    // measures are missing.
    final int locId = ActivePivotAggregatesRetriever.getScopeLocationId(scope, this.cleansedLocations);
    if (locId < 0) {
      if (missingMeasures != null) {
        missingMeasures.addAll(measuresToCheck);
      }
      return null;
    }
    final IInternalAggregatesRetrievalResult result =
        getResultHolder(scope).results[partition].get();
    if (missingMeasures != null) {
      for (final IMeasureMember measure : measuresToCheck) {
        // A measure id of -1 means the result lacks that measure. A null result reports every
        // checked measure as missing.
        if (result == null || result.getMeasureId(measure.getName()) == -1) {
          missingMeasures.add(measure);
        }
      }
    }

    assert result == null
        || getLocationId(((IInternalIterableAggregatesRetrievalResult) result).getLocation())
        == locId;
    return result;
  }

  protected int mapPostProcessedMeasure(final IPostProcessedMeasure measure) {
    // Get the position of the post processed measure in the dictionary.
    // If the post processed measure is not in the dictionary, a new column for the post processed
    // retrievals associated with this measure is created and the measure is added to the
    // dictionary.
    final int prevNumMeasures = this.postProcessedMeasures.size();
    final int measureId = this.postProcessedMeasures.map(measure);
    // The dictionary hands out dense ids in insertion order. A new measure gets id equal to the
    // previous size, and a column is added at that same index so postProcessedRetrievals stays
    // aligned with the ids.
    if (measureId == prevNumMeasures) {
      final IColumn<IPostProcessedRetrieval[]> column =
          new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
      this.postProcessedRetrievals.add(column);
    }
    return measureId;
  }

  protected IColumn<IPostProcessedRetrieval[]> getPostProcessedRetrievalsColumn(
      IPostProcessedMeasure measure) {
    final int measureId = this.postProcessedMeasures.getPosition(measure);
    return measureId < 0
        ? null
        : this.postProcessedRetrievals.get(measureId);
  }

  @Override
  public int mapLocation(ILocation location) {
    return ActivePivotAggregatesRetriever.mapLocation(
        location, this.retriever.getLocationsToScope(), this.cleansedLocations, this.scopeLocations, getHierarchicalMapping());
  }

  protected int mapScopeLocation(IScopeLocation scope) {
    return ActivePivotAggregatesRetriever.mapScopeLocation(
        scope, this.retriever.getLocationsToScope(), this.cleansedLocations, this.scopeLocations);
  }

  @Override
  public int getLocationId(ILocation location) {
    return ActivePivotAggregatesRetriever.getLocationId(
        location, this.retriever.getLocationsToScope(), this.cleansedLocations);
  }

  @Override
  public IScopeLocation getMatchingScope(ILocation location) {
    return getRetriever().getLocationsToScope().get(location);
  }

  @Override
  public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(
      IPostProcessedRetrieval retrievalDesc, final int partition) {
    RetrievalResultHolder holder = getResultHolder(retrievalDesc.getLocation());
    AtomicReference<IInternalAggregatesRetrievalResult> fullResult =
        holder.results[partition];
    // The first post-processed writer on a partition creates an empty result seeded with its
    // measure. Later writers reuse that same shared result.
    if (fullResult.get() == null) {
      fullResult.compareAndSet(
          null,
          RetrievalResultHolder.createEmptyResult(
              this, retrievalDesc.getLocation(), Collections.singleton(retrievalDesc.getMeasure())));
    }

    return fullResult.get().createPostProcessedResultWriter(retrievalDesc.getMeasure());
  }

  public IPrimitiveRetrieval[] contributePrimitiveRetrievalFromParentPlan(
      ExecutionPlan parentPlan,
      ISubTask<?>[] parents,
      IScopeLocation scope,
      Collection<? extends IMeasureMember> measures,
      IGlobalAggregateProviderVersion provider,
      boolean cacheResult) {

    final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP =
        createPrimitiveResultsMerger(parents, parentPlan, measures, scope);

    final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();

    contributePrimitiveRetrieval(
        parentMergers,
        scope,
        measures,
        provider,
        this.partitioning,
        cacheResult,
        measures);

    return mergersP.getLeft();
  }

  /**
   * Creates a primitive retrieval and add it to the plan.
   *
   * @param parents The parents of the retrieval.
   * @param location The location of the retrieval.
   * @param locId The id of the location of the retrieval.
   * @param measures Measures retrieved by the retrieval.
   * @param provider Provider of the measures of the retrieval.
   * @param partitioning Partitioning of the plan.
   * @return the retrievals executing the given location.
   */
  protected IPrimitiveRetrieval[] contributePrimitiveRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation location,
      int locId,
      Collection<? extends IMeasureMember> measures,
      IGlobalAggregateProviderVersion provider,
      IPartitioningSnapshot partitioning,
      boolean cacheResult,
      Collection<? extends IMeasureMember> dependencies) {

    final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
    IPrimitiveRetrieval[] retrievals;

    // DANGEROUS. We materialize the results holder at this position so as to write to it
    // It must absolutely be checked everywhere we write directly
    materializeResultHolder(locId);
    // A location already holding retrievals reuses them and only gains the new parents. Each
    // parent is matched to the retrieval with the same partition index.
    if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
      // A Retrieval has already been calculated for this location,
      // adding the current retrieval's parent to it
      addParentToExistingRetrievals(retrievals, parents, measures);
    } else {
      // No retrieval has been calculated for this location yet,
      // we calculate and save it as part of the execution plan's retrievals
      retrievals =
          this.retrievalsCreator.createPrimitiveRetrievals(
              parents, location, measures, provider, partitioning, cacheResult, dependencies);
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, retrievals);
    }

    if (measures != null && !measures.isEmpty()) {
      int p = 0;
      for (IPrimitiveRetrieval retrieval : retrievals) {
        if (retrieval != null) {
          retrieval.addMeasures(measures);
          final int finalP = p;
          // Only increment the dependencies that this retrieval actually computes
          dependencies.forEach(
              dep -> {
                if (retrieval.getMeasures().contains(dep)) {
                  incrementDependencyInHolders(dep, location, finalP);
                }
              });
        }
        p++;
      }
    }

    return retrievals;
  }

  public IPrimitiveRetrieval[] contributePrimitiveRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation scope,
      Collection<? extends IMeasureMember> measures,
      IGlobalAggregateProviderVersion provider,
      IPartitioningSnapshot retrievalPartitioning,
      boolean cacheResult,
      final Collection<? extends IMeasureMember> dependencies) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;
    return contributePrimitiveRetrieval(
        parents,
        this.scopeLocations.read(locId),
        locId,
        measures,
        provider,
        retrievalPartitioning,
        cacheResult,
        dependencies);
  }

  /**
   * Ensures that the post-processed retrievals of a location are linked to the primitive retrievals
   * of the post-processed retrievals parents.
   *
   * @param parents The parents of the post-processed retrieval.
   * @param location The location associated with the post-processed retrieval.
   * @param locId The id of the location of the retrieval.
   */
  protected void ensurePrimitiveRetrievals(
      IPostProcessedRetrieval[] parents, IScopeLocation location, int locId) {
    // DANGEROUS. We materialize the results holder at this position
    // so as to guarantee that getResultHolder is not null
    // it is necessary here anyway to make sure the parents are linked
    materializeResultHolder(locId);

    IPrimitiveRetrieval[] retrievals = getPrimitiveRetrievals(locId);

    if (retrievals != null) {
      final int maxP = retrievals.length;
      for (int p = 0; p < maxP; p++) {
        if (retrievals[p] != null) {
          IAggregatesRetrieval retrieval = retrievals[p];
          final ISubTask<?> parent = parents[p];
          // The duplicate check keeps a parent from being added twice when finalizePlanning runs
          // over a location already linked.
          if (!retrieval.getParents().contains(parent)) {
            retrieval.addParentRetrieval(parent);
          }
        }
      }
    } else {
      final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
      // With no planned primitive retrieval, NoOp retrievals are created only for partitions that
      // have a parent. The array stays aligned to the parents' partition indices.
      final int numRetrievals = parents.length;
      retrievals = new IPrimitiveRetrieval[numRetrievals];

      final IHierarchicalMapping mapping = getHierarchicalMapping();
      for (int p = 0; p < numRetrievals; p++) {
        final ISubTask<?> parent = parents[p];
        if (parent != null) {
          retrievals[p] = new NoOpPrimitiveAggregatesRetrieval(parent, location, this, p, mapping);
        }
      }
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, retrievals);
    }
  }

  public PlanningResult<IPrimitiveRetrieval> contributeUnshardedPrimitiveRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation scope,
      Collection<? extends IMeasureMember> measures,
      IPartitioningSnapshot partitioning,
      boolean cacheResult,
      final Collection<? extends IMeasureMember> dependencies) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;

    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
    IPrimitiveRetrieval[] retrievals;
    final PlanningResult<IPrimitiveRetrieval> result;

    if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, measures);
      result = new PlanningResult<>(retrievals);
    } else {
      result =
          this.retrievalsCreator.createUnshardedPrimitiveRetrievals(
              parents, scope, measures, partitioning, cacheResult);
      retrievals = result.resultRetrievals;
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, retrievals);
    }

    if (measures != null && !measures.isEmpty()) {
      int p = 0;
      for (final IPrimitiveRetrieval retrieval :
          retrievals) {
        if (retrieval != null) {
          retrieval.addMeasures(measures);
          final int finalP = p;
          // Unlike the sharded variant, every dependency is counted on every non-null partition,
          // without checking whether that retrieval computes it.
          dependencies.forEach(dep -> incrementDependencyInHolders(dep, scope, finalP));
        }
        p++;
      }
    }
    return result;
  }

  public PlanningResult<IPrimitiveRetrieval>
  contributeUnshardedPrimitiveRetrievalFromParentPlan(
      ExecutionPlan parentPlan,
      ISubTask<?>[] parents,
      IScopeLocation scope,
      Collection<? extends IMeasureMember> measures,
      final boolean cacheResult) {
    final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP =
        createPrimitiveResultsMerger(parents, parentPlan, measures, scope);

    final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();

    final PlanningResult<IPrimitiveRetrieval> underlingResult =
        contributeUnshardedPrimitiveRetrieval(
            parentMergers, scope, measures, this.partitioning, cacheResult, measures);

    return new PlanningResult<>(underlingResult, mergersP.getLeft());
  }

  /**
   * @param parents Parents of the new retrieval.
   * @param scope Scope location of the new retrieval.
   * @param measures Measures that will be computed by the retrieval.
   * @param partitioning Partitioning of the new retrieval.
   * @param cacheResult Whether the retrieval should attempt to cache its result.
   * @param dependencies Measures that will be uses as dependencies for primitive retrievals in
   *     upcoming steps.
   * @return the result of the primitive retrieval creation.
   */
  public PlanningResult<IPrimitiveRetrieval> contributeRangeSharingPrimitiveRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation scope,
      Collection<? extends IMeasureMember> measures,
      IPartitioningSnapshot partitioning,
      boolean cacheResult,
      final Collection<? extends IMeasureMember> dependencies) {
    final int locId = mapScopeLocation(scope);
    // locId is used to store various things concerning this location. If the location is not
    // created, we must create it.
    assert locId >= 0;

    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
    IPrimitiveRetrieval[] retrievals;
    final PlanningResult<IPrimitiveRetrieval> result;

    if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, measures);
      result = new PlanningResult<>(retrievals);
    } else {
      result =
          this.retrievalsCreator.createRangeSharingPrimitiveRetrievals(
              parents, scope, measures, partitioning, cacheResult, dependencies);
      retrievals = result.resultRetrievals;
      // Important: use the retrievals that will be stored for the rest of planning
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, retrievals);
    }

    if (measures != null && !measures.isEmpty()) {
      int p = 0;
      for (final IPrimitiveRetrieval retrieval :
          retrievals) {
        if (retrieval != null) {
          retrieval.addMeasures(measures);
          final int finalP = p;
          dependencies.forEach(dep -> incrementDependencyInHolders(dep, scope, finalP));
        }
        p++;
      }
    }
    return result;
  }

  public PlanningResult<IPrimitiveRetrieval>
  contributeRangeSharingPrimitiveRetrievalFromParentPlan(
      ExecutionPlan parentPlan,
      ISubTask<?>[] parents,
      IScopeLocation scope,
      Collection<? extends IMeasureMember> measures,
      final boolean cacheResult) {

    final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP =
        createPrimitiveResultsMerger(parents, parentPlan, measures, scope);

    final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();

    // TODO check the partitioning value. Do we still want to used subPlan partitioning
    // or should we try to schedule range merged sub-tasks in the caller plan?
    PlanningResult<IPrimitiveRetrieval> planningResult =
        contributeRangeSharingPrimitiveRetrieval(
            parentMergers,
            scope,
            measures,
            getPartitioning(),
            cacheResult,
            measures);

    return new PlanningResult<>(planningResult, mergersP.getLeft());
  }

  /**
   * Creates a range sharing retrieval and adds it to the plan.
   *
   * @param parents Parents of the new retrieval.
   * @param scope Scope location of the new retrieval.
   * @param measure Measure that the retrieval should compute.
   * @param postProcessor The postProcessor the retrieval should use.
   * @param partitioning Partitioning of the new retrieval.
   * @param cacheResult Whether the retrieval should attempt to cache its result.
   * @return the result of the post-processed retrieval creation.
   */
  public PlanningResult<IPostProcessedRetrieval> contributeRangeSharingPostProcessedRetrieval(
      ISubTask<?>[] parents,
      final IScopeLocation scope,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      IPartitioningSnapshot partitioning,
      boolean cacheResult) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;

    final int measureId = mapPostProcessedMeasure(measure);

    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    IColumn<IPostProcessedRetrieval[]> ppColumn =
        this.postProcessedRetrievals.get(measureId);
    IPostProcessedRetrieval[] retrievals;
    final PlanningResult<IPostProcessedRetrieval> result;

    if (locId < ppColumn.getCapacity() && (retrievals = ppColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, Collections.singletonList(measure));
      result = new PlanningResult<>(retrievals);
    } else {
      result =
          this.retrievalsCreator.createRangeSharingPostProcessedRetrievals(
              parents,
              scope,
              measure,
              (ILinearPostProcessor) postProcessor,
              partitioning,
              cacheResult);

      ppColumn.ensureCapacity(locId + 1);
      ppColumn.write(locId, result.resultRetrievals);
    }
    // The post-processed measure gains one usage per partition that has a retrieval, including
    // when existing retrievals are reused.
    for (int i = 0; i < result.resultRetrievals.length; i++) {
      if (result.resultRetrievals[i] != null) {
        incrementDependencyInHolders(measure, scope, i);
      }
    }
    return result;
  }

  public PlanningResult<IPostProcessedRetrieval>
  contributeRangeSharingPostProcessedRetrievalFromParentPlan(
      ExecutionPlan parentPlan,
      ISubTask<?>[] parents,
      IScopeLocation scope,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      final boolean cacheResult) {

    final IPair<APostProcessedRetrievalMerger[], APostProcessedRetrievalMerger[]> mergersP =
        createPostProcessedResultsMerger(parents, parentPlan, scope, measure, postProcessor);

    final APostProcessedRetrievalMerger[] parentMergers = mergersP.getRight();

    PlanningResult<IPostProcessedRetrieval> planningResult =
        contributeRangeSharingPostProcessedRetrieval(
            parentMergers,
            scope,
            measure,
            postProcessor,
            getPartitioning(),
            cacheResult);

    return new PlanningResult<>(planningResult, mergersP.getLeft());
  }

  public PlanningResult<IPrimitiveRetrieval> contributeCachedPrimitiveRetrieval(
      final ISubTask<?>[] parents,
      final IScopeLocation scope,
      final Collection<? extends IMeasureMember> measures,
      final Map<IMeasureMember, ICachedAggregates> cachedAggregates,
      final Collection<? extends IMeasureMember> dependencies) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;

    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
    IPrimitiveRetrieval[] retrievals;

    if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, measures);
    } else {
      retrievals =
          this.retrievalsCreator.createCachedPrimitiveRetrievals(
              parents, scope, measures, cachedAggregates);
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, retrievals);
    }

    for (int i = 0; i < retrievals.length; i++) {
      final int finalI = i;
      final IPrimitiveRetrieval[] finalRetrievals = retrievals;
      // Assumes every partition has a non-null retrieval. Usage is counted in the retrieval's own
      // plan, which can differ from this plan.
      dependencies.forEach(
          dep ->
              finalRetrievals[finalI]
                  .getExecutionPlan()
                  .incrementDependencyInHolders(dep, scope, finalI));
    }

    return new PlanningResult<>(retrievals);
  }

  /**
   * Create primitive retrievals for aggregation using the passed cached aggregates.
   *
   * <p>All the callers and method implementations assume that the given {@code parents} and the
   * returned array align on the same partition indices.
   *
   * @param parents Parents of the retrievals.
   * @param scope Scopes where to write aggregated results.
   * @param measures Measure to compute.
   * @param cachedAggregates Cached aggregates to use as source for aggregation.
   * @return the created retrievals.
   */
  public PlanningResult<IPrimitiveRetrieval>
  contributeCachedPrimitiveAggregationRetrieval(
      final ISubTask<?>[] parents,
      final IScopeLocation scope,
      final Collection<? extends IMeasureMember> measures,
      final Map<IMeasureMember, ICachedAggregates> cachedAggregates,
      final Collection<? extends IMeasureMember> dependencies) {
    // TODO introduce caching information in AggregationRetrievals to know if
    //  aggregation based on aggregates or primitive results
    final int locId = mapScopeLocation(scope);
    assert locId >= 0 : scope;

    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    IColumn<IPrimitiveRetrieval[]> aggregationRetrievalColumn = this.aggregationRetrievals;
    IPrimitiveRetrieval[] retrievals;

    if (locId < aggregationRetrievalColumn.getCapacity()
        && (retrievals = aggregationRetrievalColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, measures);
    } else {
      retrievals =
          this.retrievalsCreator.createCachedPrimitiveAggregationRetrievals(
              parents, scope, measures, cachedAggregates);
      aggregationRetrievalColumn.ensureCapacity(locId + 1);
      aggregationRetrievalColumn.write(locId, retrievals);
    }

    for (int i = 0; i < retrievals.length; i++) {
      final int finalI = i;
      final IPrimitiveRetrieval[] finalRetrievals = retrievals;
      dependencies.forEach(
          dep ->
              finalRetrievals[finalI]
                  .getExecutionPlan()
                  .incrementDependencyInHolders(dep, scope, finalI));
    }

    return new PlanningResult<>(retrievals);
  }

  protected void addParentToExistingRetrievals(
      IAggregatesRetrieval[] retrievals,
      ISubTask<?>[] parents,
      Collection<? extends IMeasureMember> measures) {
    final int maxP = retrievals.length;
    for (int p = 0; p < maxP; p++) {
      final IAggregatesRetrieval retrieval = retrievals[p];
      if (retrieval != null) {
        // The assertion applies only to the exact base retriever class. Subclasses may reuse
        // retrievals that do not already hold every requested measure.
        if (this.retriever.getClass().equals(ActivePivotAggregatesRetriever.class)) {
          // Only checked for the base retriever
          assert retrieval.getMeasures().containsAll(measures);
        }

        final ISubTask<?> parent = parents[p];
        // Each parent is linked at most once per retrieval, so repeated contributions from the
        // same parent are idempotent.
        if (!retrieval.getParents().contains(parent)) {
          retrieval.addParentRetrieval(parent);
        }
      }
    }
  }

  public PlanningResult<IPostProcessedRetrieval> contributeCachedPostProcessedRetrieval(
      final ISubTask<?>[] parents,
      final IScopeLocation scope,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor,
      final ICachedAggregates cachedResult) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;
    final int measureId = mapPostProcessedMeasure(measure);
    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    IColumn<IPostProcessedRetrieval[]> ppColumn =
        this.postProcessedRetrievals.get(measureId);
    IPostProcessedRetrieval[] retrievals;

    if (locId < ppColumn.getCapacity() && (retrievals = ppColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, Collections.singletonList(measure));
    } else {
      retrievals =
          this.retrievalsCreator.createCachedPostProcessedRetrievals(
              parents, scope, measure, postProcessor, cachedResult);
      ppColumn.ensureCapacity(locId + 1);
      ppColumn.write(locId, retrievals);
    }
    for (int i = 0; i < retrievals.length; i++) {
      retrievals[i].getExecutionPlan().incrementDependencyInHolders(measure, scope, i);
    }

    return new PlanningResult<>(retrievals);
  }

  public PlanningResult<IPostProcessedRetrieval>
  contributePostProcessedRetrievalFromParentPlan(
      final ExecutionPlan parentPlan,
      final ISubTask<?>[] parents,
      final IScopeLocation scope,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor,
      boolean cacheResult) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;

    final IPair<APostProcessedRetrievalMerger[], APostProcessedRetrievalMerger[]> mergersP =
        createPostProcessedResultsMerger(parents, parentPlan, scope, measure, postProcessor);

    final int measureId = mapPostProcessedMeasure(measure);
    PlanningResult<IPostProcessedRetrieval> underlyingResult =
        contributePostProcessedRetrieval(
            mergersP.getRight(),
            this.scopeLocations.read(locId),
            locId,
            this.postProcessedMeasures.read(measureId),
            measureId,
            postProcessor,
            this.getPartitioning(),
            cacheResult,
            Collections.singletonList(measure));

    return new PlanningResult<>(underlyingResult, mergersP.getLeft());
  }

  protected PlanningResult<IPostProcessedRetrieval> contributePostProcessedRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation location,
      int locId,
      IPostProcessedMeasure measure,
      int measureId,
      IPostProcessor postProcessor,
      IPartitioningSnapshot partitioning,
      boolean cacheResult,
      Collection<? extends IMeasureMember> dependencies) {
    final IColumn<IPostProcessedRetrieval[]> ppColumn =
        this.postProcessedRetrievals.get(measureId);

    // Same materialization as materializeResultHolder: the holder must exist before usages are
    // incremented below.
    if (this.resultHolders.getCapacity() <= locId || this.resultHolders.read(locId) == null) {
      this.resultHolders.ensureCapacity(locId + 1);
      this.resultHolders.write(locId, new RetrievalResultHolder(getMaxNumPartitions()));
    }
    IPostProcessedRetrieval[] retrievals;
    final PlanningResult<IPostProcessedRetrieval> result;

    if (locId < ppColumn.getCapacity() && (retrievals = ppColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, Collections.singletonList(measure));
      result = new PlanningResult<>(retrievals);
    } else {
      result =
          this.retrievalsCreator.createPostProcessedRetrievals(
              parents, location, measure, postProcessor, partitioning, cacheResult, dependencies);
      // Important: use the retrievals that will be stored for the rest of planning
      ppColumn.ensureCapacity(locId + 1);
      ppColumn.write(locId, result.resultRetrievals);
    }
    if (result.resultRetrievals != null) {
      for (int i = 0; i < result.resultRetrievals.length; i++) {
        final IPostProcessedRetrieval retr = result.resultRetrievals[i];
        // The post-processed measure's usage is counted only when the caller lists it as a
        // dependency.
        if (retr != null && dependencies.contains(measure)) {
          incrementDependencyInHolders(measure, location, i);
        }
      }
    }
    return result;
  }

  public PlanningResult<IPostProcessedRetrieval> contributePostProcessedRetrieval(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor,
      final IPartitioningSnapshot partitioning,
      final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchers,
      final boolean cacheResult,
      final Collection<? extends IMeasureMember> requestedDependencies) {
    final int locId = mapScopeLocation(location);
    assert locId >= 0;

    final int measureId = mapPostProcessedMeasure(measure);
    final PlanningResult<IPostProcessedRetrieval> result =
        contributePostProcessedRetrieval(
            parents,
            this.scopeLocations.read(locId),
            locId,
            this.postProcessedMeasures.read(measureId),
            measureId,
            postProcessor,
            (partitioning != null) ? partitioning : PartitioningSnapshot.NONE,
            cacheResult,
            requestedDependencies);

    // If there is prefetchers, set them to the retrieval.
    if (result.execRetrievals != null) {
      // Prefetch requests go only to the retrievals that will execute, not to every stored one.
      for (final IPostProcessedRetrieval retr :
          result.execRetrievals) {
        if (retr != null) {
          retr.addPrefetchRequests(prefetchers);
        }
      }
    }

    return result;
  }

  public PlanningResult<IPrimitiveRetrieval> contributePrimitiveAggregationRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation scope,
      IScopeLocation prefetchLocation,
      IScopeLocation computeLocation,
      Collection<? extends IMeasureMember> measures,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>>
          databaseRequests,
      IPartitioningSnapshot partitioning,
      Collection<? extends IMeasureMember> dependencies,
      boolean cacheResult) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;
    return contributePrimitiveAggregationRetrieval(
        parents,
        this.scopeLocations.read(locId),
        prefetchLocation,
        computeLocation,
        locId,
        measures,
        aggregationProcedures,
        databaseRequests,
        partitioning,
        dependencies,
        cacheResult);
  }

  public PlanningResult<IPrimitiveRetrieval> contributePrimitiveAggregationRetrieval(
      ISubTask<?>[] parents,
      IScopeLocation scope,
      IScopeLocation prefetchLocation,
      IScopeLocation computeLocation,
      int locId,
      Collection<? extends IMeasureMember> measures,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>>
          databaseRequests,
      IPartitioningSnapshot partitioning,
      Collection<? extends IMeasureMember> dependencies,
      boolean cacheResult) {
    final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.aggregationRetrievals;
    IPrimitiveRetrieval[] retrievals;
    final PlanningResult<IPrimitiveRetrieval> result;
    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
      addParentToExistingRetrievals(retrievals, parents, measures);
      result = new PlanningResult<>(retrievals);
    } else {
      result =
          this.retrievalsCreator.createPrimitiveAggregationRetrievals(
              parents,
              scope,
              prefetchLocation,
              computeLocation,
              measures,
              aggregationProcedures,
              databaseRequests,
              partitioning,
              cacheResult);
      // Important: use the retrievals that will be stored for the rest of planning
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, result.resultRetrievals);
    }

    if (measures != null && !measures.isEmpty()) {
      int p = 0;
      for (final IPrimitiveRetrieval retrieval : result.resultRetrievals) {
        if (retrieval != null) {
          retrieval.addMeasures(measures);
          final int finalP = p;
          dependencies.forEach(
              dep -> {
                // Dependencies are counted only on partitions whose aggregation retrieval computes
                // them, as in contributePrimitiveRetrieval.
                if (retrieval.getMeasures().contains(dep)) {
                  incrementDependencyInHolders(dep, scope, finalP);
                }
              });
        }
        p++;
      }
    }

    return result;
  }

  public PlanningResult<IPrimitiveRetrieval> contributePrimitiveAggregationRetrievalFromParentPlan(
      ExecutionPlan parentPlan,
      ISubTask<?>[] parents,
      IScopeLocation scope,
      IScopeLocation prefetchLocation,
      IScopeLocation computeLocation,
      Collection<? extends IMeasureMember> measures,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>>
          databaseRequests,
      final boolean cacheResult) {
    final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP =
        createPrimitiveResultsMerger(parents, parentPlan, measures, scope);

    final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();

    final PlanningResult<IPrimitiveRetrieval> underlingResult =
        contributePrimitiveAggregationRetrieval(
            parentMergers,
            scope,
            prefetchLocation,
            computeLocation,
            measures,
            aggregationProcedures,
            databaseRequests,
            this.partitioning,
            measures,
            cacheResult);

    return new PlanningResult<>(underlingResult, mergersP.getLeft());
  }

  /**
   * Indicates that there will be no retrieval for this location in the plan.
   *
   * @param parents The parents of the retrieval.
   * @param scope The scope where the result will be written.
   * @param measures Measures concerned by the retrieval.
   */
  public void contributeEmptyRetrieval(
      final ISubTask<?>[] parents,
      final IScopeLocation scope,
      final Collection<? extends IMeasureMember> measures,
      final Collection<? extends IMeasureMember> dependencies) {
    final int locId = mapScopeLocation(scope);
    assert locId >= 0;

    // DANGEROUS. We materialize the result holder to make sure getResultHolder is not null
    // and that writing to the result holder keeps everything in the plan
    materializeResultHolder(locId);
    final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
    IPrimitiveRetrieval[] retrievals;

    if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
      for (IPrimitiveRetrieval retrieval : retrievals) {
        // Only NoOp retrievals may already sit at a location that is contributed as empty.
        assert retrieval instanceof NoOpPrimitiveAggregatesRetrieval;
      }
      addParentToExistingRetrievals(retrievals, parents, measures);
    } else {
      // Creates one NoOp retrieval per partition. The assertion requires parents to cover every
      // partition of this plan.
      assert parents.length == getMaxNumPartitions();
      retrievals =
          AggregatesRetrievalCreator.replaceNullsWithNoOpRetrievals(
              parents,
              this.scopeLocations.read(locId),
              new IPrimitiveRetrieval[parents.length],
              this);
      // Important: use the retrievals that will be stored for the rest of planning
      primitiveColumn.ensureCapacity(locId + 1);
      primitiveColumn.write(locId, retrievals);
    }

    if (measures != null && !measures.isEmpty()) {
      // Important: use the same retrievals modified during scheduling
      for (int p = 0; p < retrievals.length; p++) {
        final IPrimitiveRetrieval retr = retrievals[p];
        if (retr != null) {
          retr.addMeasures(measures);

          final int finalP = p;
          dependencies.forEach(
              dep -> {
                if (retr.getMeasures().contains(dep)) {
                  incrementDependencyInHolders(dep, scope, finalP);
                }
              });
        }
      }
    }
  }

  /**
   * Puts in a set the {@link IAggregatesRetrieval retrieval(s)} matching the given {@code location}
   * and {@code measures}.<br>
   * The given {@code location} <b>must</b> be an internal {@link ILocation location}, i.e. the
   * result of {@link ILocation#cleanse()}.
   *
   * <p><i><b>NB:</b> It is normal that this method returns nothing if the {@code key} was not
   * found.<br>
   * For instance, when getting retrievals at lookup time, some locations may not have been requested
   * during planning time if their parent location did not return any result (empty set). Hence, a
   * missing retrieval meaning the result to look up was empty.</i>
   *
   * @param location An internal location whose retrievals to get.
   * @param measures Measures targeted by the retrievals.
   * @param retrievals Set in which to write the matched retrievals.
   */
  public void getRetrievals(
      final ILocation location,
      final Collection<? extends IMeasureMember> measures,
      final Set<IAggregatesRetrieval> retrievals) {
    final int locId = getLocationId(location);
    // An unmapped location yields no retrievals. That is expected when a parent location returned
    // nothing.
    if (locId == -1) {
      LOGGER.fine(
          () ->
              "No retrieval matching the pair (location, measures) = ("
                  + location
                  + ", "
                  + measures
                  + "). The given location has never been mapped in this plan.");
      return;
    }
    // All primitive measures of a location share the same retrieval, so it is fetched only once.
    final IPrimitiveRetrieval[] primitiveRetrievalsColumn = getPrimitiveRetrievals(locId);
    IPrimitiveRetrieval primitiveRetr = null;
    if (primitiveRetrievalsColumn != null && primitiveRetrievalsColumn.length > 0) {
      // Only the first partition's retrieval is reported for each location.
      primitiveRetr = primitiveRetrievalsColumn[0];
    }
    for (final IMeasureMember measure : measures) {
      IAggregatesRetrieval retr = null;
      if (measure instanceof IPostProcessedMeasure) {
        // Only the retrieval of the first partition is added.
        final IPostProcessedMeasure postProcessedMeasure = (IPostProcessedMeasure) measure;
        final IColumn<IPostProcessedRetrieval[]> ppColumn =
            getPostProcessedRetrievalsColumn(postProcessedMeasure);
        if (ppColumn != null && locId < ppColumn.getCapacity()) {
          final IPostProcessedRetrieval[] retrs = ppColumn.read(locId);
          if (retrs != null && 0 < retrs.length) {
            retr = retrs[0];
          }
        }
      } else {
        retr = primitiveRetr;
      }
      if (retr != null) {
        retrievals.add(retr);
      }
    }
  }

  /**
   * Creates mergers to link the parents of this plan with a requested plan.
   *
   * <p>Mergers are {@link ISubTask}.
   *
   * @param parents parents of the requested plan
   * @param requestedPlan the plan to execute with the parents
   * @param measures measures to compute
   * @param location location to compute
   * @return the mergers in one-to-one correspondence with the partitions of the requested plan,
   * and the mergers in one-to-one correspondence with the {@link
   * IExecutionPlan#getPartitioning() partitioning} of this plan.
   */
  protected IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]>
  createPrimitiveResultsMerger(
      ISubTask<?>[] parents,
      ExecutionPlan requestedPlan,
      Collection<? extends IMeasureMember> measures,
      IScopeLocation location) {

    // Create one merger for each partition of the requested plan.
    final APrimitiveRetrievalMerger[] mergersAsReq =
        new APrimitiveRetrievalMerger[requestedPlan.getMaxNumPartitions()];
    final int numP = requestedPlan.getMaxNumPartitions();
    for (int p = 0; p < numP; p++) {
      // A requested partition without a parent gets no merger. If such a partition is later
      // resolved at line 1654, a null merger would be dereferenced, so parents must be non-null
      // for every reachable requested partition.
      if (parents[p] != null) {
        mergersAsReq[p] =
            new APrimitiveRetrievalMerger.PrimitiveResultsMerger(
                parents[p], requestedPlan, location, p, this, this.retriever.getHierarchicalMapping());
      }
    }

    final APrimitiveRetrievalMerger[] mergersAsFiner =
        new APrimitiveRetrievalMerger[getMaxNumPartitions()];
    final int maxP = getMaxNumPartitions();
    for (int finerPart = 0; finerPart < maxP; finerPart++) {
      // Maps each partition of this plan onto a partition of the requested plan. For example, if
      // this plan has 4 partitions and the requested plan has 2, two finer partitions can resolve
      // to the same requested merger, which is then shared.
      final int reqPart =
          requestedPlan
              .partitioning
              .getAlgorithm()
              .getPartitionId(
                  this.partitioning.getAlgorithm(),
                  this.retriever.getPartitioningFieldsIdentityMapping(),
                  finerPart);
      // A returned id at or beyond the requested plan's partition count means no requested
      // partition covers this finer one. A standalone merger is created, and executeAll must
      // submit it, because nothing else will schedule it.
      if (reqPart >= requestedPlan.getMaxNumPartitions()) {
        // No parent, need to create a merger with no operator nor dependency.
        APrimitiveRetrievalMerger merger =
            new NoCorrespondingPartitionPrimitiveResultsMerger(
                findRootParent(parents),
                requestedPlan,
                location,
                measures,
                reqPart,
                this,
                this.retriever.getHierarchicalMapping());
        mergersAsFiner[finerPart] = merger;
        this.noCorrespondingPartitionMergers.add(merger);
      } else {
        final APrimitiveRetrievalMerger merger = mergersAsReq[reqPart];
        mergersAsFiner[finerPart] = merger;
        // Only mergers reached from a finer partition are flagged as used. Requested-side mergers
        // that no finer partition maps to stay unflagged.
        merger.setUsed(true);
      }
    }

    return new Pair<>(mergersAsReq, mergersAsFiner);
  }

  /**
   * The first non-null parent supplies the root. If every parent is null, null is returned.
   */
  protected IRootSubTask findRootParent(ISubTask<?>[] parents) {
    for (ISubTask<?> parent : parents) {
      if (parent != null) {
        return parent.getRootParent();
      }
    }
    return null;
  }

  /**
   * Same as {@link #createPrimitiveResultsMerger(ISubTask[], ExecutionPlan, Collection,
   * IScopeLocation) createPrimitiveResultsMerger} but with post processing.
   */
  protected IPair<APostProcessedRetrievalMerger[], APostProcessedRetrievalMerger[]>
  createPostProcessedResultsMerger(
      final ISubTask<?>[] parents,
      final ExecutionPlan requestedPlan,
      final IScopeLocation location,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor) {

    // Create one merger for each partition of the requested plan.
    final PostProcessedResultsMerger[] mergersAsReq =
        new PostProcessedResultsMerger[requestedPlan.getMaxNumPartitions()];
    final int numP = requestedPlan.getMaxNumPartitions();
    for (int p = 0; p < numP; p++) {
      final ISubTask<?> parent = parents[p];
      if (parent != null) {
        mergersAsReq[p] =
            new PostProcessedResultsMerger(
                parent, location, requestedPlan, p, this, measure, postProcessor);
      }
    }

    final APostProcessedRetrievalMerger[] mergersAsFiner =
        new PostProcessedResultsMerger[getMaxNumPartitions()];
    final int maxP = getMaxNumPartitions();
    for (int finerPart = 0; finerPart < maxP; finerPart++) {
      final int reqPart =
          requestedPlan
              .partitioning
              .getAlgorithm()
              .getPartitionId(
                  this.partitioning.getAlgorithm(),
                  this.retriever.getPartitioningFieldsIdentityMapping(),
                  finerPart);
      // Same rule as for primitive mergers: a finer partition with no requested counterpart gets
      // its own merger, and executeAll submits it.
      if (reqPart >= requestedPlan.getMaxNumPartitions()) {
        // No parent, need to create a merger with no operator nor dependency.
        APostProcessedRetrievalMerger merger =
            new NoCorrespondingPartitionPostProcessedResultsMerger(
                findRootParent(parents),
                location,
                requestedPlan,
                reqPart,
                this,
                measure,
                postProcessor);
        mergersAsFiner[finerPart] = merger;
        this.noCorrespondingPartitionMergers.add(merger);
      } else {
        final PostProcessedResultsMerger merger = mergersAsReq[reqPart];
        mergersAsFiner[finerPart] = merger;
        merger.setUsed(true);
      }
    }

    return new Pair<>(mergersAsReq, mergersAsFiner);
  }

  /**
   * Merges several results by aggregating their primitives into a clone of the first non-empty
   * one. Empty results are skipped.
   *
   * @param resultsToMerge results to merge
   * @return the merged results, or {@code null} if all results are empty
   */
  public IInternalAggregatesRetrievalResult mergePrimitiveResults(
      List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {

    final int numResults = resultsToMerge.size();
    // Merging expects at least two inputs. Empty inputs are skipped, and the first non-empty one
    // is cloned so that no input is modified by the aggregation.
    assert numResults > 1;

    IInternalAggregatesRetrievalResult result = null;
    for (final IInternalAggregatesRetrievalResult retrieval :
        resultsToMerge) {
      // Empty results are skipped.
      if (!retrieval.isEmpty()) {
        if (result == null) {
          result = retrieval.clonePrimitives();
        } else {
          result.mergePrimitiveResultsByAggregating(retrieval);
        }
      }
    }
    return result;
  }

  public IInternalAggregatesRetrievalResult mergePrimitiveResultsByCopy(
      final List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {
    final int numResults = resultsToMerge.size();
    assert numResults > 1;

    IInternalAggregatesRetrievalResult result = null;
    for (final IInternalAggregatesRetrievalResult retrieval :
        resultsToMerge) {
      // Empty results are skipped.
      if (!retrieval.isEmpty()) {
        if (result == null) {
          result = retrieval.clonePrimitives();
        } else {
          // mergeByCopying returns the merged result, which must replace the accumulator.
          result = result.mergeByCopying(retrieval);
        }
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "{"
        + "partitioning=["
        + this.printPartitioning()
        + "]"
        + ", getMaxNumPartitions()="
        + this.getMaxNumPartitions()
        + ", filter="
        + this.filter
        + ", measuresProvider="
        + this.measuresProvider
        + '}';
  }

  /**
   * Builds a human-readable String representation (on multiple lines) of the result holders in the
   * given {@link ExecutionPlan}.
   *
   * @param executionPlan An {@link ExecutionPlan}.
   * @return a human-readable String representation (on multiple lines).
   */
  public static String printResultHolders(ExecutionPlan executionPlan) {
    final StringBuilder sb = new StringBuilder();
    sb.append(executionPlan.toString()).append(System.lineSeparator());
    executionPlan.appendPrintableResultHolders(sb);
    sb.append(System.lineSeparator());

    return sb.toString();
  }

  /**
   * Appends a human-readable String representation (on multiple lines) of the result holders in
   * this {@code ExecutionPlan}.
   *
   * @param sb A {@link StringBuilder} to which to append information.
   */
  public void appendPrintableResultHolders(StringBuilder sb) {
    for (int i = 0; i < this.scopeLocations.getCapacity(); i++) {
      // Only positions with both a holder and a scope are printed. Positions that were mapped but
      // never materialized are skipped.
      if (this.resultHolders.read(i) != null && this.scopeLocations.read(i) != null) {
        sb.append(this.scopeLocations.read(i)).append(": ").append(this.resultHolders.read(i)).append(System.lineSeparator());
      }
    }
  }

  /**
   * Merges the usages of the given measures in the result holder of the execution plan into the
   * result holder of the sub-plan, so that both share the same usage counters.
   *
   * @param measures measures to transfer to the calling plan
   * @param location the location where to transfer the measures
   * @param executionPlan the calling execution plan
   * @param partition the partition of the execution plan where to transfer the measures
   * @param subPlan the calling sub-plan
   * @param subPlanPartition the partition in the sub-plan corresponding to the calling plan
   *     partition
   */
  public static synchronized void mergeHolder(
      final Set<IMeasureMember> measures,
      final IScopeLocation location,
      final ExecutionPlan executionPlan,
      final int partition,
      final ExecutionPlan subPlan,
      final Integer subPlanPartition) {
    // Usage counters are moved only when both partition indices fall inside their plan's partition
    // range; otherwise the call leaves both holders untouched.
    if (partition < executionPlan.getMaxNumPartitions()
        && subPlanPartition < subPlan.getMaxNumPartitions()) {
      final Map<IMeasureMember, AtomicInteger> holderEntry =
          executionPlan.getResultHolder(location).usages[partition];
      final Map<IMeasureMember, AtomicInteger> subHolderEntry =
          subPlan.getResultHolder(location).usages[subPlanPartition];
      for (final IMeasureMember measure : measures) {
        if (holderEntry.get(measure) != null) {
          // Measure was already present: transfer the calling plan usage count to the sub-plan.
          int usageCountInPlan = holderEntry.get(measure).get();
          // The calling plan's pending usages are added to the sub-plan counter before the
          // counters are shared, so no planned usage is lost. For example, 2 usages here and 1 in
          // the sub-plan leave one shared counter at 3.
          int previousCountInSubPlan = subHolderEntry.get(measure).getAndAdd(usageCountInPlan);
          assert previousCountInSubPlan > 0;
        }
        // After this put, both holders share one AtomicInteger for the measure. A decrement
        // through either plan is then seen by both, so the counter must not be replaced
        // afterwards. When the measure was missing from the calling plan, the sub-plan counter is
        // installed as is.
        holderEntry.put(measure, subHolderEntry.get(measure));
      }
    }
  }
}
