package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.PartialProviderDefinition;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationList;
import com.ixdaro.activepivot.core.impl.internal.impl.SinglePointLocationList;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.ASubTask;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.MeasureTypeByName;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.database.commons.internal.query.impl.BatchPointAggregator;
import com.ixdaro.activepivot.core.impl.private_.database.commons.internal.query.impl.SynchronousPointAggregator;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.IPointAggregator;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

import gnu.trove.TIntCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Generated;
import lombok.Getter;
import lombok.NonNull;

/**
 * Base implementation for aggregate providers indexing their points with a bitmap index.
 * <p>
 * The aggregation functions of the measures are wrapped so that they support removal.
 * <p>
 * When the base is rewritten, the version references of the point to aggregate mapping are
 * rewritten as well.
 *
 * @param <IndexT> The kind of BitmapIndex used by the provider.
 */
public abstract class AIndexedAggregateProviderBase<IndexT extends IBitmapIndex>
    extends AAggregateProviderBase
    implements IPivotBaseTreeRewriting<AIndexedAggregateProviderBase<IndexT>> {

  public static final double DEFAULT_REBUILD_RATIO = 50D;

  /**
   * Base procedure aggregating the points matched by the bitmap index. The aggregations and the
   * return type may be different.
   * 
   */
  public abstract class BitmapProcedure implements IMatchProcedure {

    /** Batch size of the buffer. */
    protected static final int BUFFER_SIZE = 1024;

    protected static final int INTERRUPTION_MASK = BUFFER_SIZE - 1;
    protected int callCount = 0;

    /** Time at which this procedure started the process. */
    protected long start = 0L;
    /** Time spent in processing the matching points. */
    protected long processTime = 0L;
    /** Time spent in post-processing the results. */
    protected long postProcessTime = 0L;

    /** The index where we find point matching the filters. */
    protected final IndexT index;
    /** The bitmaps used to match points with their filters. */
    protected final IBitmap[] filters;
    /** Maps the points to their rows in their aggregate store. */
    protected final IIntegerArray pointToAggregateMappingVersion;
    /** The scope location for which to retrieve aggregates. */
    protected final IScopeLocation scope;
    /** The standard location for which to retrieve aggregates. */
    protected final StandardScopeLocation standardLocation;
    /** The measures to use for aggregation. */
    protected final MeasureTypeByName procedureMeasures;
    /** The aggregator to pre-aggregate point before retrieval. */
    protected IPointAggregator aggregator;

    /** Buffer of the points to be aggregated. */
    protected final int[] pointPositionsBuffer = new int[BUFFER_SIZE];

    /**
     * Buffer of the row in base node to be aggregated as retrieved from the
     * {@link #pointToAggregateMappingVersion}.
     */
    protected final int[] aggregateRowsBuffer = new int[BUFFER_SIZE];

    /** Current position in the buffer. */
    protected int bufferSize = 0;

    /** The {@link ICubeFilter} to apply. */
    protected final ICubeFilter cubeFilter;

    /** The {@link IRetrievalResultTracker} supplier used to track retrieval result. */
    protected final Supplier<IRetrievalResultTracker> trackerSupplier;

    /**
     * Constructor.
     *
     * @param loc
     * @param standardLocation
     * @param measures list of measures to consider
     * @param index
     * @param bitmaps the bitmaps used to match points to their filters
     * @param pointToAggregatesMapping maps the currently retrieved points to their rows in their
     *        aggregate store
     * @param cubeFilter The filter to apply
     * @param trackerSupplier The retrieval result tracker supplier
     */
    protected BitmapProcedure(
        final IScopeLocation loc,
        final StandardScopeLocation standardLocation,
        final MeasureTypeByName measures,
        final IndexT index,
        final IBitmap[] bitmaps,
        final IIntegerArray pointToAggregatesMapping,
        final ICubeFilter cubeFilter,
        final Supplier<IRetrievalResultTracker> trackerSupplier) {
      this.scope = loc;
      this.standardLocation = standardLocation;
      this.procedureMeasures = measures;
      this.index = index;
      this.filters = bitmaps;
      this.pointToAggregateMappingVersion = pointToAggregatesMapping;
      this.cubeFilter = cubeFilter;
      this.trackerSupplier = trackerSupplier;
    }

    /**
     * @param wc The wildcard coordinates
     * @param measureNames The measure coordinates
     * @param trackerSupplier The retrieval result tracker supplier
     * 
     * @return The aggregator to use against the mapped points and corresponding aggregates.
     */
    protected IPointAggregator createAggregator(
        int[] wc, Collection<String> measureNames, Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
      final PointAggregateStore filteredAggregates =
          new PointAggregateStore(pointIndex, aggregateStore.filterByName(measureNames), trackerSupplier.get());
      final PointAggregateStore resultAggregates =
          createDestinationFromSource(filteredAggregates, wc.length, trackerSupplier);
      return wc.length > 0
          ? new BatchPointAggregator(filteredAggregates, resultAggregates, wc)
          : new SynchronousPointAggregator(filteredAggregates, resultAggregates, wc);
    }

    private PointAggregateStore createDestinationFromSource(
        IPointAggregateStore source,
        int pointLength, Supplier<? extends IRetrievalResultTracker> trackerSupplier) {

      IntegerArrayDictionaryWithHash projectionIndex =
          new IntegerArrayDictionaryWithHash(pointLength);
      // If pointLength == 0, use a single slot in result store as project index is empty.
      IAggregateStore projectedAggregates =
          pointLength == 0 ? source.getAggregates().spawn(1, true) : source.getAggregates().spawn(true);

      IRetrievalResultTracker tracker = trackerSupplier.get();

      return new PointAggregateStore(projectionIndex, projectedAggregates, tracker);
    }

    /**
     * Process the matching points.
     * 
     * @return The aggregates descriptor, or {@code null} if there is nothing to retrieve
     */
    protected abstract IInternalAggregatesRetrievalResult process();

    @Override
    public boolean match(final int point) {
      this.pointPositionsBuffer[this.bufferSize++] = point;
      if (this.bufferSize == BUFFER_SIZE) {
        aggregate();
      }
      return true;
    }

    /**
     * Aggregates the buffered points into the aggregator and empties the buffer.
     */
    protected void aggregate() {
      final int numToTranslate = this.bufferSize;
      final int[] points = this.pointPositionsBuffer;
      final int[] mapItems = this.aggregateRowsBuffer;

      this.pointToAggregateMappingVersion.transferValues(points, mapItems, numToTranslate);
      final IPointAggregator aggregatorSnapshot = aggregator;
      for (int i = 0; i < numToTranslate; i++) {
        if ((callCount++ & INTERRUPTION_MASK) == 0) {
          InterruptionUtil.checkInterruption();
        }
        int mapItem = mapItems[i];
        if (mapItem != Integer.MAX_VALUE) {
          aggregatorSnapshot.aggregateRow(points[i], mapItem);
        }
      }
      this.bufferSize = 0;
    }
  }

  /**
   * Point procedure.
   */
  protected abstract class LocationProcedure extends BitmapProcedure {
    /**
     * Create a {@link LocationProcedure} instance.
     *
     * @param loc
     * @param standardLocation
     * @param measures list of measures to consider
     * @param bitmapIndex
     * @param bitmaps
     * @param pointToAggregateMapping maps the currently retrieved points to their rows in their
     *        aggregate store
     * @param filter The filter to apply
     * @param trackerSupplier The retrieval result tracker supplier
     */
    protected LocationProcedure(final IScopeLocation loc,
        final StandardScopeLocation standardLocation,
        final MeasureTypeByName measures,
        final IndexT bitmapIndex,
        final IBitmap[] bitmaps,
        final IIntegerArray pointToAggregateMapping,
        final ICubeFilter filter,
        final Supplier<IRetrievalResultTracker> trackerSupplier) {
      super(loc, standardLocation, measures, bitmapIndex, bitmaps, pointToAggregateMapping, filter, trackerSupplier);
    }

    @Override
    protected IInternalAggregatesRetrievalResult process() {
      // Extract the point to treat.
      ILocation location = this.standardLocation.getCleansedLocation();

      if (location.isRange()) {
        throw new IllegalStateException("Cannot execute point procedure on range location: " + location);
      }

      this.start = System.nanoTime();

      // Get the flat standard point.
      final int pivot[] = this.standardLocation.getFlatStandardPoint();
      if (null == pivot) {
        return null;
      }

      // Index the points corresponding to the pivot
      // This call will populate the buffer point positions.
      this.index.matchProcedure(pivot, this, this.filters);

      // Post-process position vectors to aggregates.
      final IInternalAggregatesRetrievalResult result = postProcess();

      if (AIndexedAggregateProviderBase.this.printTimings) {
        System.out.println(getClass().getSimpleName()
            + " processed in " + (this.processTime / 1000000)
            + "ms, post processed in " + (this.postProcessTime / 1000000)
            + "ms (total " + ((this.processTime + this.postProcessTime)
                / 1000000) + "ms)");
      }

      return result;
    }

    /**
     * Post process the retrieved matching rows.
     * 
     * @return the retrieval result
     */
    protected abstract IInternalAggregatesRetrievalResult postProcess();

  }

  /**
   * Abstract procedure extracting the points in a standard range.
   * 
   */
  protected abstract class RangeLocationProcedure extends BitmapProcedure {
    /**
     * Create a RangeLocationProcedure instance.
     *
     * @param loc
     * @param standardLocation
     * @param measures list of measures to consider
     * @param index
     * @param filters
     * @param pointToAggregateMapping maps the currently retrieved points to their rows in their
     *        aggregate store
     * @param filter The filter to apply
     * @param trackerSupplier The retrieval result tracker supplier
     */
    protected RangeLocationProcedure(
        final IScopeLocation loc,
        final StandardScopeLocation standardLocation,
        final MeasureTypeByName measures,
        final IndexT index,
        final IBitmap[] filters,
        final IIntegerArray pointToAggregateMapping,
        final ICubeFilter filter,
        final Supplier<IRetrievalResultTracker> trackerSupplier) {
      super(loc, standardLocation, measures, index, filters, pointToAggregateMapping, filter, trackerSupplier);
      assert loc.isRange() : "Range procedure cannot process non-range location: " + loc;
    }

    @Override
    protected IInternalAggregatesRetrievalResult process() {
      this.start = System.nanoTime();

      if (this.standardLocation.getFlatStandardPoint() != null) {
        // Index the points corresponding to the pivot.
        // This call will populate the point buffer, which will then
        // be post-processed.
        this.index.matchProcedure(
                this.standardLocation.getFlatStandardPoint(),
                this,
                this.filters);
      } else if (this.standardLocation.getNonFlatStandardPoint() != null) {
        this.index.matchProcedure(
            this.standardLocation.getNonFlatStandardPoint(),
            this,
            this.filters);
      } else { // There is nothing to do.
        return null;
      }

      // Post-process position vectors to aggregates.
      final IInternalAggregatesRetrievalResult result = postProcess();
      if (AIndexedAggregateProviderBase.this.printTimings) {
        System.out.println(getClass().getSimpleName()
            + " processed in " + (this.processTime / 1000000)
            + "ms, post processed in " + (this.postProcessTime / 1000000)
            + "ms (total " + ((this.processTime + this.postProcessTime)
                / 1000000) + "ms)");
      }

      return result;
    }

    /**
     * Post process the retrieved rows based on the supporting bits.
     * 
     * @return the retrieval result
     */
    protected abstract IInternalAggregatesRetrievalResult postProcess();

  }

  /**
   * Procedure retrieving aggregates for given Range Location.
   * 
   */
  protected class RangeGetAggregatesProcedure extends RangeLocationProcedure {

    /**
     * Create a RangeGetAggregatesProcedure instance.
     *
     * @param pointToAggregateMapping
     * @param scope
     * @param location
     * @param measures
     * @param index
     * @param bitmaps
     * @param filter The filter to apply
     * @param trackerSupplier The retrieval result tracker supplier
     */
    protected RangeGetAggregatesProcedure(
        final IIntegerArray pointToAggregateMapping,
        final IScopeLocation scope,
        final StandardScopeLocation location,
        final MeasureTypeByName measures,
        final IndexT index,
        final IBitmap[] bitmaps,
        final ICubeFilter filter,
        final Supplier<IRetrievalResultTracker> trackerSupplier) {
      super(scope, location, measures, index, bitmaps, pointToAggregateMapping, filter, trackerSupplier);
      this.aggregator = createAggregator(scope.getRangeCoordinates(), measures.getMeasureNames(), trackerSupplier);
    }

    @Override
    protected IInternalAggregatesRetrievalResult postProcess() {
      // Aggregate everything from the buffer.
      if (this.bufferSize > 0) {
        aggregate();
      }

      // Extract aggregates
      final IPointAggregateStore resultStore = this.aggregator.complete();
      final IFixedLengthIntegerArrayDictionary points = resultStore.getPoints();
      final IAggregateStore aggregates = resultStore.getAggregates();
      this.aggregator = null;

      // End of process.
      this.processTime = System.nanoTime() - this.start;

      final int pointsCount = points.size();
      final PointListRetrievalResult result;
      if (pointsCount > 0) {
        final IRetrievalResultTracker tracker = trackerSupplier.get();
        tracker.contribute(pointsCount);
        result = new PointListRetrievalResult(
            this.scope,
            this.cubeFilter,
            new PointLocationList(this.scope, points),
            aggregates,
            this.procedureMeasures,
            null,
            tracker);
      } else {
        result = null;
      }

      this.postProcessTime = System.nanoTime() - this.start - this.processTime;
      return result;
    }

  }

  /**
   * Point procedure used for aggregates retrieval.
   * 
   */
  protected class GetAggregatesProcedure extends LocationProcedure {

    /**
     * Create a GetAggregatesProcedure instance.
     *
     * @param pointToAggregateMapping
     * @param scope
     * @param location
     * @param measures
     * @param bitmapIndex
     * @param filters
     * @param filter The filter to apply
     * @param trackerSupplier The retrieval result tracker supplier
     */
    protected GetAggregatesProcedure(
        final IIntegerArray pointToAggregateMapping,
        final IScopeLocation scope,
        final StandardScopeLocation location,
        final MeasureTypeByName measures,
        final IndexT bitmapIndex,
        final IBitmap[] filters,
        final ICubeFilter filter,
        final Supplier<IRetrievalResultTracker> trackerSupplier) {
      super(scope, location, measures, bitmapIndex, filters, pointToAggregateMapping, filter, trackerSupplier);
      this.aggregator = createAggregator(location.getRangeCoordinates(), measures.getMeasureNames(), trackerSupplier);
    }

    @Override
    protected IInternalAggregatesRetrievalResult postProcess() {
      // Aggregate everything from the late buffer.
      if (this.bufferSize > 0) {
        aggregate();
      }

      // Extract aggregates
      final IPointAggregateStore resultStore = this.aggregator.complete();
      final IPointList points = resultStore.getPoints();
      final IAggregateStore aggregates = resultStore.getAggregates();
      this.aggregator = null;

      // End of process.
      this.processTime = System.nanoTime() - this.start;

      final int pointsCount = points.size();
      IInternalAggregatesRetrievalResult result;
      if (pointsCount > 0) {
        final IRetrievalResultTracker tracker = trackerSupplier.get();
        tracker.contribute(pointsCount);
        result = new PointListRetrievalResult(
            this.scope,
            this.cubeFilter,
            new SinglePointLocationList(this.scope),
            aggregates,
            this.procedureMeasures,
            null, tracker);
      } else {
        result = null;
      }

      this.postProcessTime = System.nanoTime() - this.start - this.processTime;
      return result;
    }
  }

  /**
   * Callback procedure freeing the aggregate rows that are discarded.
   * 
   */
  protected static class DiscardedRowsProcedure implements IMultiVersionIntegerArray.IDiscardProcedure {

    protected final AIndexedAggregateProviderBase<?> base;

    /**
     * Constructor.
     * 
     * @param base
     */
    public DiscardedRowsProcedure(final AIndexedAggregateProviderBase<?> base) {
      this.base = base;
    }

    @Override
    public boolean execute(final int discardedAggRow) {
      // Preserve double discardation check.
      assert discardedAggRow != Integer.MAX_VALUE
          : discardedAggRow;

      this.base.freeRow(discardedAggRow);
      return true;
    }
  }

  /** Index of points. */
  protected final ColumnarIntegerArrayDictionary pointIndex;
  /** The bitmaps of the provider. */
  protected IndexT bitmapMatcher;
  /** The store of the aggregates. */
  protected AggregateStore aggregateStore;
  /** The number of aggregates used in the store. */
  protected int aggregateStoreSize;
  /**
   * Find a row of the leaf data node corresponding to a given point. Indexed using identifiers of
   * points.
   */
  protected MultiVersionIntegerArray pointToAggregateMapping;
  /** The chunk size of the provider */
  protected final int chunkSize;
  /**
   * Chunks to discard after committing a transaction. This can happen if rows have been added and
   * removed within the transaction.
   */
  protected final Queue<TIntCollection> discardableRowsLists = new ConcurrentLinkedDeque<>();

  /** Property defining the threshold after which the bitmap providers are fully rebuilt. */
  protected final double rebuildLimit;
  /** The id of the partition this provider is active on */
  protected final int partitionId;

  /**
   * Constructor.
   *
   * @param parts The creation parts of the provider.
   * @param partitionId The partition id this instance is attached to
   */
  protected AIndexedAggregateProviderBase(final AggregateProviderCreationParts parts, final int partitionId) {
    super(parts.getProviderCoordinate(),
            parts.getDefinition(),
            parts.getHierarchicalMapping(),
            parts.getHierarchies());
    this.partitionId = partitionId;
    this.chunkSize = Integer.parseInt(
        this.properties.getProperty("chunkSize", Integer.toString(DEFAULT_CHUNK_SIZE)));
    this.rebuildLimit = Double
        .parseDouble(this.properties.getProperty("rebuildLimit", Double.toString(DEFAULT_REBUILD_RATIO)));
    // Retrieve the number of vectors we want per directory block
    // in the aggregate vector
    int vectorBlockSize =
        Integer.parseInt(
            this.properties.getProperty(
                "vectorsBlockSize",
                Integer.toString(DEFAULT_VECTOR_BLOCK_SIZE)));

    final List<? extends IMeasureMember> memberMeasures;
    // If no filter on measure, select all of them.
    if ((parts.getDefinition() instanceof PartialProviderDefinition)
        && (((PartialProviderDefinition) parts.getDefinition()).getMeasures() != null)) {
      memberMeasures = getMeasures(
          ((PartialProviderDefinition) parts.getDefinition()).getMeasures(),
          this.measureHierarchy.retrieveMembers());
    } else {
      memberMeasures = this.measureHierarchy.retrieveMembers();
    }
    final Collection<? extends IAggregatedMeasure> measures =
        MeasuresUtil.getAggregatedMeasures(memberMeasures, false);

    this.aggregateStore = createAggregateStore(this.chunkSize, vectorBlockSize, measures);

    this.pointToAggregateMapping = createPointToAggregateMapping();
    this.pointIndex = createPointIndex(this.mapping, this.chunkSize);
    this.bitmapMatcher = createBitmapMatcher(this.mapping);
  }

  /**
   * Constructor with all fields.
   *
   * @param coordinate The coordinate of the provider
   * @param definition the definition of the aggregate provider
   * @param mapping the hierarchical mapping
   * @param mvHierarchies
   * @param bitmapMatcher the match procedure
   * @param pointIndex The index of points
   * @param aggregateStore the underlying aggregate store
   * @param aggregateStoreSize the initial size of the aggregates stores
   * @param pointToAggregateMapping Find a row of the leaf data node corresponding to a given point.
   *        Indexed using identifiers of points.
   * @param chunkSize the chunk size of the provider.
   * @param rebuildLimit the threshold after which the bitmap providers are fully rebuilt.
   * @param partitionId the partition id this provider applies to
   */
  protected AIndexedAggregateProviderBase(
      final ProviderCoordinate coordinate,
      final IAggregateProviderDefinition definition,
      final IInternalHierarchicalMapping mapping,
      final List<? extends IMultiVersionHierarchy> mvHierarchies,
      final IndexT bitmapMatcher,
      final ColumnarIntegerArrayDictionary pointIndex,
      final AggregateStore aggregateStore,
      final int aggregateStoreSize,
      final MultiVersionIntegerArray pointToAggregateMapping,
      final int chunkSize,
      final double rebuildLimit,
      final int partitionId) {
    super(coordinate, definition, mapping, mvHierarchies);
    this.bitmapMatcher = bitmapMatcher;
    this.pointIndex = pointIndex;
    this.aggregateStore = aggregateStore;
    this.aggregateStoreSize = aggregateStoreSize;
    this.pointToAggregateMapping = pointToAggregateMapping;
    this.chunkSize = chunkSize;
    this.rebuildLimit = rebuildLimit;
    this.partitionId = partitionId;
  }

  /**
   * Constructor based on current base clone.
   * 
   * @param cloned the cloned provider
   * @param newPointIndex the cloned index of points
   * @param newPointToAggMapping the cloned point2agg mapping
   * @param partitionId the partition id the provider is cloned on
   */
  protected AIndexedAggregateProviderBase(
      final AIndexedAggregateProviderBase<IndexT> cloned,
      final ColumnarIntegerArrayDictionary newPointIndex,
      final MultiVersionIntegerArray newPointToAggMapping,
      final int partitionId) {
    super(
        cloned.getProviderCoordinate(),
        cloned.providerDefinition,
        cloned.mapping,
        cloned.mvHierarchies);

    this.chunkSize = cloned.chunkSize;
    this.rebuildLimit = cloned.rebuildLimit;
    this.aggregateStore = cloned.aggregateStore;
    this.aggregateStoreSize = cloned.aggregateStoreSize;

    this.pointIndex = newPointIndex;
    this.partitionId = partitionId;

    // Create a new bitmap matcher for the mapping.
    this.bitmapMatcher = createBitmapMatcher(this.mapping);

    this.pointToAggregateMapping = newPointToAggMapping;
  }

  /**
   * Creates an empty bitmap index.
   *
   * @param mapping the mapping the index matches with.
   * @return the matcher procedure (typically a bitmap index)
   */
  protected abstract IndexT createBitmapMatcher(IHierarchicalMapping mapping);

  @Override
  public AIndexedAggregateProviderBase<IndexT> rewriteBase(
      IPivotMultiVersionRewriteContext context) {
    // Align delegate mapping to latest base store version.
    IntegerArrayVersion oldLatest = this.pointToAggregateMapping.getMostRecentVersion();
    if (oldLatest != null) {
      // Rewrite version.
      IntegerArrayVersion newLatest = context.getRewrittenVersion(oldLatest);
      this.pointToAggregateMapping.commitNewLatest(newLatest);
    }
    // Do not produce any new version.
    return null;
  }

  /**
   * Keep only the measures passed as parameter.
   * 
   * @param definedMeasures set of measure names to keep
   * @param allMeasures list of all the measures
   */
  protected static List<? extends IMeasureMember> getMeasures(Collection<String> definedMeasures,
      List<? extends IMeasureMember> allMeasures) {
    if (definedMeasures == null) return allMeasures;
    final List<IAggregatedMeasure> measures = new ArrayList<>(definedMeasures.size());
    for (final IMeasureMember iMeasureMember : allMeasures) {
      if (definedMeasures.contains(iMeasureMember.getName())
          && iMeasureMember instanceof IAggregatedMeasure) {
        measures.add((IAggregatedMeasure) iMeasureMember);
      }
    }
    return measures;
  }

  /**
   * Creates the aggregate store for the specified measures.
   *
   * @param chunkSize The chunk size of the aggregate store
   * @param vectorBlockSize The vector block size of the aggregate store
   * @param measures The measures of the provider
   * @return created aggregate store
   */
  protected AggregateStore createAggregateStore(
      int chunkSize, int vectorBlockSize, Collection<? extends IAggregatedMeasure> measures) {
    return new AggregateStore(
            measures.stream().map(AggregatedMeasureWithRemovalSupport::new).toList(),
            chunkSize, false, vectorBlockSize);
  }

  /**
   * Creates the point index.
   *
   * @param mapping The hierarchical mapping
   * @param chunkSize The chunk size to use
   * @return the point index
   */
  protected ColumnarIntegerArrayDictionary createPointIndex(IHierarchicalMapping mapping, int chunkSize) {
    String[] levelNames = new String[mapping.getStandardCoordinateCount()];
    for (int coordinateIndex = 0, nameIndex = 0; coordinateIndex < mapping.getCoordinateCount(); coordinateIndex++) {
      ILevelInfo levelInfo = mapping.getLevelInfo(coordinateIndex);
      if (levelInfo.getClassificationType() == ILevelInfo.ClassificationType.STANDARD) {
        levelNames[nameIndex++] = levelInfo.getName();
      }
    }
    return new ColumnarIntegerArrayDictionary(levelNames, chunkSize, false);
  }

  /**
   * Creates the mapping from the dictionary positions to the rows of the aggregate store.
   */
  protected MultiVersionIntegerArray createPointToAggregateMapping() {
    MultiVersionIntegerArray newPointToAggregateMapping = new MultiVersionIntegerArray(false);
    newPointToAggregateMapping.setDiscardProcedure(new DiscardedRowsProcedure(this));
    return newPointToAggregateMapping;
  }

  /**
   * Adds some rows to be freed after the end of the current transaction.
   *
   * @param discardableRows
   */
  protected void addDiscardableRows(TIntCollection discardableRows) {
    this.discardableRowsLists.add(discardableRows);
  }

  /**
   * Free the rows that have been removed just after being added within the current transaction.
   */
  protected void freeAddedRemovedWithinTransactionRows() {
    TIntCollection discardableRows;
    IMultiVersionIntegerArray.IDiscardProcedure discardProcedure = null;
    while ((discardableRows = this.discardableRowsLists.poll()) != null) {
      if (discardProcedure == null) {
        discardProcedure = new DiscardedRowsProcedure(this);
      }
      discardableRows.forEach(discardProcedure);
    }
  }

  /**
   * Ensure that the aggregate stores of this have enough capacity to support the specified target
   * capacity. This capacity expression is an equivalent target capacity of the underlying IVector
   * behind the aggregates.
   * 
   * @param targetCapacity
   */
  protected void ensureCapacity(final int targetCapacity) {
    this.aggregateStore.ensureCapacity(targetCapacity);
  }

  /**
   * Get bitmap marking all of the points.
   * 
   * @return a bitmap covering every point of the provider.
   */
  protected abstract IBitmap getTrueBitmap();

  /**
   * Get bitmap marking none of the points.
   * 
   * @return a bitmap covering no point of the provider.
   */
  protected abstract IBitmap getFalseBitmap();

  /**
   * Execution context of the provider.
   */
  protected class ExecutionContext implements
      IIndexedAggregateProviderExecutionContext {

    final ExecutionContextTask task;

    /**
     * Creates the context and its task, so that
     * {@link AIndexedAggregateProviderBase#compileFilterAndSubCubes(long, List, AllFilters, IQueryCache)}
     * is run by the task.
     * 
     * @param rootSubTask The root task of the query
     * @param datastoreVersion The datastore version used for the query
     * @param hierarchies The hierarchies used for the query
     * @param filter The filter applied for the query
     * @param pivotContext The pivot context used for the query
     */
    public ExecutionContext(final IRootSubTask rootSubTask,
        final long datastoreVersion,
        final List<? extends IHierarchyVersion> hierarchies,
        ICubeFilter filter,
        IActivePivotContext pivotContext) {
      this.task = new ExecutionContextTask(
          rootSubTask,
          datastoreVersion,
          hierarchies,
          CubeFilterUtil.intersectWithSecurity(filter, pivotContext),
          QueryCache.getFromContext(pivotContext));
      this.pivotContext = pivotContext;
    }

    @Override
    public ISubTask<IBitmap[]> getTask() {
      return this.task;
    }

    @Getter
    private final IActivePivotContext pivotContext;
  }

  /**
   * Sub-task responsible of calculating the subcube and filters. No aggregates are calculated by
   * this task.
   * 
   */
  public class ExecutionContextTask extends ASubTask<IBitmap[]> {

    /** Array of bitmaps representing the subcube */
    protected IBitmap[] subCubeBitmaps;

    protected final long epoch;
    protected final List<? extends IHierarchyVersion> hierarchies;
    protected final AllFilters allFilters;
    protected final IQueryCache queryCache;

    /** Time at which this procedure started the process. */
    @Getter
    protected long startTime;

    /** Elapsed time of the task completion. */
    @Getter
    protected long elapsedTime;

    /**
     * Constructor.
     *
     * @param rootSubTask
     * @param datastoreVersion
     * @param hierarchies
     * @param allFilters filter to apply
     * @param queryCache The query cache to use
     */
    @SuppressWarnings("deprecation")
    public ExecutionContextTask(
        final IRootSubTask rootSubTask,
        final long datastoreVersion,
        final List<? extends IHierarchyVersion> hierarchies,
        final AllFilters allFilters,
        final IQueryCache queryCache) {
      super(rootSubTask);
      this.epoch = datastoreVersion;
      this.hierarchies = hierarchies;
      this.allFilters = allFilters;
      this.queryCache = queryCache;
    }

    @Override
    public void complete() throws Throwable {
      this.startTime = System.nanoTime();
      this.subCubeBitmaps = compileFilterAndSubCubes(this.epoch, this.hierarchies,
          this.allFilters,
          this.queryCache);
      this.elapsedTime = System.nanoTime() - this.startTime;
    }

    @Override
    public IBitmap[] getRawResult() {
      return this.subCubeBitmaps;
    }

  }

  /**
   * Creates the execution context for the provider.
   *
   * @param rootSubTask The root task of the query
   * @param datastoreVersion The datastore version used for the query
   * @param hierarchies The hierarchies used for the query
   * @param cubeFilter The filter applied for the query
   * @param pivotContext The pivot context used for the query
   * @return The execution context with the tasks ready to be executed
   */
  protected IIndexedAggregateProviderExecutionContext createExecutionContext(
      IRootSubTask rootSubTask,
      long datastoreVersion,
      List<? extends IHierarchyVersion> hierarchies,
      ICubeFilter cubeFilter,
      IActivePivotContext pivotContext) {

    return new ExecutionContext(rootSubTask, datastoreVersion, hierarchies, cubeFilter, pivotContext);
  }

  /**
   * Initialize the bitmaps of the subcube and compile the filters.
   * 
   * @param epoch the epoch at which we calculate the bitmaps
   * @param hierarchies the hierarchies seen from the provider's level
   * @param allFilters the filters to apply
   * @param queryCache The query cache to use
   * @return An empty array if the compiled filters match every point, otherwise an array holding
   *         the compiled filters bitmap
   */
  protected IBitmap[] compileFilterAndSubCubes(
      final long epoch,
      final List<? extends IHierarchyVersion> hierarchies,
      final AllFilters allFilters,

      final IQueryCache queryCache) {
    final Function<IndexT, IBitmap> bitmapsSupplier = memoizedFilterAndSubCubeCompilation(epoch, hierarchies, allFilters, queryCache);

    return getFilterAndSubcube(bitmapsSupplier);
  }

  /**
   * @param bitmapsSupplier The supplier of the bitmaps for the filter and subCube filter.
   * @return The extracted filter and subCube for this
   */
  protected IBitmap[] getFilterAndSubcube(final Function<IndexT, IBitmap> bitmapsSupplier) {
    final IBitmap bm;
    bm = bitmapsSupplier.apply(this.bitmapMatcher);
    return (bm == getTrueBitmap()) ? new IBitmap[0] : new IBitmap[] { bm };
  }

  /**
   * Compile a filter into the view of the partition. If a query cache is available and it already
   * contains a result for the transformation, this result is used. If not, the filter is
   * transformed and added to the cache if it is available.
   * 
   * @param epoch The epoch of the partition version. Used as an identifier for the partition
   * @param hierarchies The hierarchies seen from the provider's level
   * @param allFilters The filters to apply
   * @param queryCache The cache for the query
   * @return The transformed filters
   */
  protected Function<IndexT, IBitmap> memoizedFilterAndSubCubeCompilation(
      final long epoch,
      final List<? extends IHierarchyVersion> hierarchies,
      final AllFilters allFilters,

      final IQueryCache queryCache) {
    if (queryCache != null) {
      IndexedPartitionedAggregateProviderVersion.ProviderPartitionFilterCache cache = getFilterCache(queryCache, epoch);
      return index -> cache.getPreCalculatedBitmaps().computeIfAbsent(
          new IndexedPartitionedAggregateProviderVersion.CubeFilterWrapper(allFilters), k -> doCalculateBitmap(
              new FilterCache<>(index, cache.getIntermediateResults()),
              hierarchies,
              allFilters));
    } else {
      return index -> doCalculateBitmap(new FilterCache<>(index), hierarchies, allFilters);
    }
  }

  /**
   * Perform the calculation from {@link AllFilters} to the memoized version.
   * 
   * @param index a new index on which the filter will be applied
   * @param hierarchies The hierarchies seen from the provider's level
   * @param allFilters The filters to apply
   * @return the bitmap of the compiled filters
   */
  protected IBitmap doCalculateBitmap(
      FilterCache<IndexT> index,
      final List<? extends IHierarchyVersion> hierarchies,
      final AllFilters allFilters) {
    Function<FilterCache<IndexT>, IBitmap> compiledFilter = FilterVisitHelper.visit(
        allFilters,
        hierarchies,
        this.mapping,
        new DictionarizingFilterVisitor<>(createFilterCompiler(), this.mapping));
    return compiledFilter.apply(index);
  }

  /**
   * Get the cache corresponding to the partition from the query caches. If no
   * {@link IndexedPartitionedAggregateProviderVersion.ProviderPartitionFilterCache} has been set
   * for this partition, throw an {@link IllegalStateException}.
   * 
   * @param queryCache The cache for the query. Must not be {@code null}
   * @param epochId The epoch of the partition version. Used as an identifier for the partition.
   * @return The cache for this partition in the query.
   */
  public IndexedPartitionedAggregateProviderVersion.ProviderPartitionFilterCache getFilterCache(
      @NonNull IQueryCache queryCache, long epochId) {
    final IndexedPartitionedAggregateProviderVersion.ProviderPartitionFilterCache[] caches =
        (IndexedPartitionedAggregateProviderVersion.ProviderPartitionFilterCache[]) queryCache.get(
            new IndexedPartitionedAggregateProviderVersion.ProviderFilterKey(this.getProviderCoordinate(), epochId));
    if (caches == null) {
      throw new IllegalStateException(
          "Provider partition caches not set in query cache for provider "
              + this.getProviderCoordinate());
    }
    if (this.partitionId < 0) {
      throw new IllegalStateException(
          "Partition ids not set for partitions of the provider "
              + this.getProviderCoordinate());
    }
    return caches[this.partitionId];
  }

  /**
   * Provides a dictionarized filter compiler.
   *
   * @return The filter converter
   */
  protected abstract IDictionarizedFilterVisitor<Function<FilterCache<IndexT>, IBitmap>> createFilterCompiler();

  /**
   * Retrieve the results of the aggregates, once all necessary preparation is made.
   * 
   * @param scopeDescription Description of the scope to retrieve.
   * @param standardLocation The location to retrieve
   * @param executionContext The result of the execution context
   * @param pointToAggregateMapping maps the currently retrieved points to their rows in their
   *        aggregate store
   * @param trackerSupplier The retrieval result tracker supplier
   * @return The retrieval result
   */
  protected IInternalAggregatesRetrievalResult retrieveAggregates(
      final IScopedAggregatesRetrievalDescription scopeDescription,
      final StandardScopeLocation standardLocation,
      final IIndexedAggregateProviderExecutionContext executionContext,
      final IIntegerArray pointToAggregateMapping,
      final Supplier<IRetrievalResultTracker> trackerSupplier) {
    final IBitmap[] subCubeBitmaps = executionContext.getResult();
    assert subCubeBitmaps != null : "The computation of the subcube bitmaps should have finished at this point.";
    final BitmapProcedure procedure =
        createRetrieveAggregatesBitmapProcedure(pointToAggregateMapping, scopeDescription, standardLocation,
            subCubeBitmaps, trackerSupplier);

    return process(procedure);
  }

  /**
   * Run aggregates retrieval.
   * 
   * @param procedure the procedure to run.
   * @return the aggregates descriptor, or {@code null} if there is nothing to retrieve.
   */
  @SuppressWarnings("deprecation")
  protected IInternalAggregatesRetrievalResult process(BitmapProcedure procedure)
  {
    return procedure.process();
  }

  /**
   * Create the BitmapProcedure for aggregates retrieval.
   * 
   * @param pointToAggregateMapping
   * @param description
   * @param standardLocation The location to retrieve
   * @param subCubeBitmaps {@link IBitmap}s for the current subCube
   * @param trackerSupplier The tracker supplier for the current query
   * @return A new instance of the {@link BitmapProcedure}
   */
  protected BitmapProcedure createRetrieveAggregatesBitmapProcedure(
      final IIntegerArray pointToAggregateMapping,
      final IScopedAggregatesRetrievalDescription description,
      final StandardScopeLocation standardLocation,
      final IBitmap[] subCubeBitmaps,
      final Supplier<IRetrievalResultTracker> trackerSupplier)
  {
    BitmapProcedure procedure;
    if (standardLocation.getCleansedLocation().isRange()) {
      procedure = new RangeGetAggregatesProcedure(
          pointToAggregateMapping,
          description.getLocation(),
          standardLocation,
          MeasuresUtil.indexMeasureTypesByName(description.getMeasures()),
          this.bitmapMatcher,
          subCubeBitmaps,
          description.getFilter(),
          trackerSupplier);
    } else {
      procedure = new GetAggregatesProcedure(
          pointToAggregateMapping,
          description.getLocation(),
          standardLocation,
          MeasuresUtil.indexMeasureTypesByName(description.getMeasures()),
          this.bitmapMatcher,
          subCubeBitmaps,
          description.getFilter(),
          trackerSupplier);
    }
    return procedure;
  }

  /**
   * Deletes the aggregate row associated to a point.
   * 
   * @param aggregateRow
   */
  public void freeRow(int aggregateRow) {
    this.aggregateStore.freeRow(aggregateRow);
  }

  public IPointList getPointIndex() {
    return this.pointIndex;
  }

  /**
   * 
   * @param version
   * @return the memory statistics of the provider, in this version if specified.
   */
  protected AMemoryStatistic getMemoryStatistic(IndexedAggregateProviderVersion<IndexT> version) {
    AMemoryStatistic pointMappingStat = version != null ?
            version.pointToAggregateMapping.getMemoryStatistic() :
            this.pointToAggregateMapping.getMemoryStatistic();
    return new DefaultMemoryStatistic
        .Builder()
        .withName("ProviderPartition")
        .withCreatorClasses(getClass())
        .withChildren(
            this.pointIndex.getMemoryStatistic().setName("PointIndex"),
            pointMappingStat.setName("PointMapping"),
            this.aggregateStore.getMemoryStatistic().setName("AggregateStore"),
            this.bitmapMatcher.getMemoryStatistic().setName("BitmapMatcher"))
        .build();
  }

  /**
   * Wraps an aggregated measure so that its aggregation function supports removal, all the other
   * calls being delegated to the wrapped measure.
   */
  private static final class AggregatedMeasureWithRemovalSupport implements IAggregatedMeasure {

    private static final long serialVersionUID = 60116L;

    private IAggregatedMeasure underlying;


    @Override
    public IGenericAggregationFunction getAggregationFunction(){
      return underlying.getAggregationFunction().withRemovalSupport();
    }
    
    /**
     * Returns a deep copy of this measure.
     * <p>
     * If subclasses add fields they must take care of cloning them too when overriding this method.
     * </p>
     * 
     * @return a clone of this measure
     */
    @Override
    public IAggregatedMeasure clone() {
      try {
        final AggregatedMeasureWithRemovalSupport cloned = (AggregatedMeasureWithRemovalSupport)super.clone();
        cloned.underlying = (IAggregatedMeasure)((IMeasureMember) underlying).clone();
        return cloned;
      } catch(final CloneNotSupportedException e) {
        throw new IxdaRoRuntimeException(e);
      }
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    @Generated
    public String getAggregationOnField() {
      return this.underlying.getAggregationOnField();
    }

    @Override
    @Generated
    public Set<Class<? extends IContextValue>> getContextDependencies() {
      return this.underlying.getContextDependencies();
    }

    @Override
    @Generated
    public List<String> getContinuousQueryHandlerKeys() {
      return this.underlying.getContinuousQueryHandlerKeys();
    }

    @Override
    @Generated
    public String getFolder() {
      return this.underlying.getFolder();
    }

    @Override
    @Generated
    public String getGroup() {
      return this.underlying.getGroup();
    }

    @Override
    @Generated
    public void setLevelInfo(ILevelInfo levelInfo) {
      this.underlying.setLevelInfo(levelInfo);
    }

    @Override
    @Generated
    public void setProperties(Properties properties) {
      this.underlying.setProperties(properties);
    }

    @Override
    @Generated
    public boolean isVisible() {
      return this.underlying.isVisible();
    }

    @Override
    @Generated
    public int getDataType() {
      return this.underlying.getDataType();
    }

    @Override
    @Generated
    public String getDefaultFormatter() {
      return this.underlying.getDefaultFormatter();
    }

    @Override
    @Generated
    public IHierarchyInfo getHierarchyInfo() {
      return this.underlying.getHierarchyInfo();
    }

    @Override
    @Generated
    public ILevelInfo getLevelInfo() {
      return this.underlying.getLevelInfo();
    }

    @Override
    @Generated
    public String getName() {
      return this.underlying.getName();
    }

    @Override
    @Generated
    public Properties getProperties() {
      return this.underlying.getProperties();
    }

    @Override
    @Generated
    public int[] getFieldTypes() {
      return this.underlying.getFieldTypes();
    }

    @Override
    @Generated
    public List<String> getFieldNames() {
      return this.underlying.getFieldNames();
    }

    @Generated
    public AggregatedMeasureWithRemovalSupport(IAggregatedMeasure underlying) {
      super();
      this.underlying = underlying;
    }


  }
}
