package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationList;
import com.ixdaro.activepivot.core.impl.internal.impl.SinglePointLocationList;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ScopeLocation;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AInterruptiblePointProcedure;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AInterruptibleValuesProcedure;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AResultReductionProcedure;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.ExpandedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.FilteredReductionProcedure;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.PointListRetrievalResultJoiner;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.PostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.ReductionProcedureOnTransformedValues;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.MeasureTypeByName;
import com.ixdaro.activepivot.core.impl.private_.database.commons.internal.query.impl.BatchPointAggregator;
import com.ixdaro.activepivot.core.impl.private_.impl.PointLocationListReader;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ICellTransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IValueProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IValuesProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IPointListReductionFilter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ExternalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.database.internal.query.APointAggregator;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.column.LazyChunkedColumnWithAggregation;
import com.ixdaro.tech.aggregation.internal.column.LazyChunkedCompositeColumn;
import com.ixdaro.tech.aggregation.internal.impl.CopyFunction;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStoreBindingCompiler;
import com.ixdaro.tech.aggregation.internal.store.impl.EmptyAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IUnnamedColumnarTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.chunkset.impl.TombstoneColumn;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.LazyChunkedColumn;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.ChristmasDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.impl.ARecordReader;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Retrieval result storing the values of its measures by point location, the primitive aggregates
 * being held in an aggregate store.
 *
 * @see IAggregateStore
 */
public class PointListRetrievalResult implements IInternalAggregatesRetrievalResult {

  /** Default chunk size for columns */
  public static final int DEFAULT_CHUNK_SIZE = 64;
  /**
   * Bit mask controlling the execution frequency of {@link InterruptionUtil#checkInterruption()}
   */
  public static final int INTERRUPTION_MASK = (1 << 8) - 1;

  /** The internal storage of the primitive measures with the lazily-computed values. */
  protected final IAggregateStore aggregates;

  /** List of the primitive measures. */
  @Getter
  protected final MeasureTypeByName aggregateMeasures;

  /** Number of primitive measures. */
  protected final int numAggregateColumns;

  /**
   * Internal storage for all measures that are not primitives (contrib.COUNT, calculated measures
   * and post processed measures).
   */
  @Getter
  protected AdditionalMeasureStorage additionalStorage;

  /** The non necessarily cleansed scope. */
  protected final IScopeLocation scope;
  /** The list of points. A point is a unique location in the cube. */
  @Getter
  protected final IPointLocationList points;

  /** This result's filter. */
  protected final ICubeFilter filter;
  /**
   * Counts the number of new points encountered through the retrieval process. This limits the
   * ResultSize.
   */
  @Getter
  protected final IRetrievalResultTracker tracker;

  /**
   * Constructor.
   *
   * @param scope the scope of the result
   * @param pointsList the matching points list
   * @param aggregates the matching aggregate store
   * @param aggregateMeasures the aggregate measures
   * @param tracker the result tracker for limit counting
   */
  public PointListRetrievalResult(
      IScopeLocation scope,
      ICubeFilter filter,
      IPointLocationList pointsList,
      IAggregateStore aggregates,
      MeasureTypeByName aggregateMeasures,
      AdditionalMeasureStorage additionalStorage,
      IRetrievalResultTracker tracker
  ) {
    this.aggregates = aggregates;
    // The primitive column count is fixed at construction. Ids below it refer to primitive
    // columns; ids at or above it refer to additional columns, offset by this value.
    this.numAggregateColumns = aggregates.getColumnCount();
    // A thread-safe copy is taken so that measure removals on this result, see removeMeasure, do
    // not affect the result the mapping came from.
    this.aggregateMeasures = aggregateMeasures.threadSafeCopy();
    this.additionalStorage = additionalStorage;

    this.scope = scope;
    this.points = pointsList;

    this.filter = filter;

    this.tracker = tracker;
  }

  /**
   * Creates a copy of the provided retrieval result.
   *
   * @param result the retrieval result to copy
   * @return a new copy of the input result
   */
  public static PointListRetrievalResult copy(final IInternalIterableAggregatesRetrievalResult result) {
    // Create and init target result
    PointListRetrievalResult targetResult = createEmptyResult(
        result.getLocation(),
        result.getFilter(),
        extractAggregateMeasures(result),
        result.getRetrievalResultTracker().spawn()
    );

    // Retrieve information of the aggregates to copy
    final int numMeasures = targetResult.aggregateMeasures.size();
    // With no primitive measures there is nothing to copy, so the empty result is returned and no
    // points are mapped.
    if (numMeasures == 0) { // no aggregates
      return targetResult;
    }
    IAggregationBinding[] bindings = new IAggregationBinding[numMeasures];
    int[] srcMeasureIds = new int[numMeasures];
    int i = 0;
    boolean foundCountColumn = false;
    for (String measure : targetResult.aggregateMeasures.getMeasureNames()) {
      int srcMeasureId = result.getMeasureId(measure);
      int targetMeasureId = targetResult.getMeasureId(measure);
      // This cast assumes that the source result also exposes its columns as a columnar table.
      IPositionalReader srcColumn = ((IUnnamedColumnarTable) result).getColumn(srcMeasureId);
      bindings[i] = targetResult.aggregates.bindAggregates(srcColumn, targetMeasureId);
      srcMeasureIds[i] = srcMeasureId;

      // The loop records whether one of the copied measures is already the target's count column.
      if (targetMeasureId == targetResult.aggregates.getCountColumnIndex()) {
        foundCountColumn = true;
      }
      i++;
    }
    // The target store always needs a populated count column, because readers treat rows with a
    // count of zero as empty. When no copied measure fills it, a source-less binding is added,
    // which still marks each copied row.
    if (!foundCountColumn) {
      // it's required that if the primitive result doesn't contain a count column then the target result do contain
      // one.
      bindings = Arrays.copyOf(bindings, numMeasures + 1);
      bindings[numMeasures] = targetResult.aggregates.bindSource(
          null,
          targetResult.aggregates.getCountColumnIndex()
      );
    }

    // Retrieve information of the targeted points to copy
    // Add these points in the given target result's list of points.
    final IAggregateStoreBinding storeBinding = AggregateStoreBindingCompiler.getBinding(
        targetResult.aggregates,
        bindings
    );
    // A final alias is needed so the anonymous procedure can capture the target result.
    final PointListRetrievalResult currentTargetResult = targetResult;
    result.forEachPoint(srcMeasureIds, new AInterruptiblePointProcedure() {
      int[] buffer = currentTargetResult.points.createMappingBuffer();

      @Override
      public boolean doExecute(final IPointLocationReader pointReader, final int rowId) {
        long posWithFlags = currentTargetResult.points.mapLocationInScope(pointReader, buffer);
        // This flag says the mapped point is new in the target list, so the tracker is charged one
        // point. Points that already existed are not counted again.
        if (Bits.isSet(posWithFlags, 8589934592L)) {
          currentTargetResult.tracker.contribute(1);
        }
        // When this flag is clear, the point list kept the buffer itself as a key. A fresh clone
        // is needed so later mappings do not mutate a stored point.
        if (!Bits.isSet(posWithFlags, 17179869184L)) {
          buffer = buffer.clone();
        }
        // The target row is unpacked only after both flag checks. Capacity is then ensured before
        // the copy, because the store may not yet cover this row.
        final int targetRow = Bits.unpack2(posWithFlags);
        currentTargetResult.aggregates.ensureCapacity(targetRow + 1);
        storeBinding.copy(rowId, targetRow);
        return true;
      }
    });

    return currentTargetResult;
  }

  /**
   * Creates a new {@link PointListRetrievalResult} from a scope and a set of result measures, empty
   * of any point or any value.
   *
   * @param scope the scope of the empty result
   * @param measures the result measures to be retrieved in the future
   * @param tracker Used to track resource consumption.
   * @return the newly created result.
   */
  public static PointListRetrievalResult createEmptyResult(
      IScopeLocation scope,
      ICubeFilter filter,
      IAggregatedMeasure[] measures,
      final IRetrievalResultTracker tracker
  ) {
    // Initializes the internal storage
    final int numMeasures = measures != null ? measures.length : 0;
    final IAggregateStore aggregates;
    final Map<String, Integer> aggregateMeasures;

    // With no measures, the shared empty store and an immutable empty map are used.
    if (numMeasures == 0) {
      aggregates = EmptyAggregateStore.INSTANCE;
      aggregateMeasures = Collections.emptyMap();
    } else {
      // The boolean passed here is kept as given; a store is created only when there are measures.
      aggregates = new AggregateStore(Arrays.asList(measures), true);
      // Add existing measures
      aggregateMeasures = new HashMap<>(numMeasures);
      for (int m = 0; m < numMeasures; m++) {
        aggregateMeasures.put(measures[m].getName(), measures[m].getDataType());
      }
    }

    final IPointLocationList points;
    // A range scope can hold many points, so it needs a dictionary keyed by its range coordinates.
    // A non-range scope holds at most one point.
    if (scope.getCleansedLocation().isRange()) {
      points = new PointLocationList(
          scope,
          new IntegerArrayDictionaryWithHash(scope.getRangeCoordinates().length)
      );
    } else {
      points = new SinglePointLocationList(scope);
    }

    return new PointListRetrievalResult(
        scope,
        filter,
        points,
        aggregates,
        new MeasureTypeByName(aggregateMeasures),
        null,
        tracker
    );
  }

  /**
   * Creates a new {@link PointListRetrievalResult} from a scope and a set of result measures,
   * which is initialised with the matching primitive measures of the given measure list.
   *
   * @param scope the scope of the new empty result
   * @param measures the result measures to be retrieved in the future
   * @param tracker Used to track resource consumption.
   * @return the newly created result.
   */
  public static PointListRetrievalResult createEmptyResult(
      IScopeLocation scope,
      ICubeFilter filter,
      Collection<? extends IMeasureMember> measures,
      final IRetrievalResultTracker tracker
  ) {
    PointListRetrievalResult result;

    // We only need to create the primitive columns, and only for the primitive measures.
    result =
        createEmptyResult(
            scope,
            filter,
            MeasuresUtil.getAggregatedMeasuresAsArray(measures),
            tracker
        );

    // Create columns for the non primitive measures
    for (IMeasureMember measure : measures) {
      // Primitive measures already have columns in the aggregate store. Every other measure gets a
      // lazy additional column.
      if (!(measure instanceof IAggregatedMeasure)) {
        MeasureSignature measureSignature = MeasureSignature.from(measure);
        result.addAdditionalMeasure(measureSignature, result.createResultColumn(measureSignature));
      }
    }
    return result;
  }

  public static Collection<? extends IAggregatedMeasure> extractAggregateMeasures(final IInternalIterableAggregatesRetrievalResult result) {
    IInternalHierarchicalMapping mapping = result.getHierarchicalMapping();
    final Set<String> resultMeasures = result.getMeasures();
    final List<IAggregatedMeasure> resultAggMeasures = new ArrayList<>(resultMeasures.size());
    // The hierarchy's measure order is followed, not the result's measure set. Measures that the
    // result holds but that are not aggregated members are left out.
    for (IAggregatedMeasure aggMeasure : mapping.getAggregatedMeasureMembers()) {
      if (resultMeasures.contains(aggMeasure.getName())) {
        resultAggMeasures.add(aggMeasure);
      }
    }
    return resultAggMeasures;
  }

  /**
   * @return the internal storage of the primitive measures with the lazily-computed values
   */
  public IAggregateStore getAggregates() {
    return this.aggregates;
  }

  @Override
  public ICubeFilter getFilter() {
    return this.filter;
  }

  @Override
  public IRetrievalResultTracker getRetrievalResultTracker() {
    return this.tracker;
  }

  public ILocation getCleansedScope() {
    return getLocation().getCleansedLocation();
  }

  @Override
  public IInternalHierarchicalMapping getHierarchicalMapping() {
    return (IInternalHierarchicalMapping) getLocation().getHierarchicalMapping();
  }

  @Override
  public IScopeLocation getLocation() {
    return this.scope;
  }

  // #### DATA ACCESS ####

  /**
   * @return the points from this result (each a unique {@link ILocation} in the cube)
   */
  public IPointLocationList getPointsList() {
    return this.points;
  }

  /**
   * Adds an additional measure (ie a non primitive measure or a filtered measure) to this
   * measure. The measure is defined by its signature and its associated column.
   * <p>
   * If the result already has measures, the column must be loaded in the order corresponding to
   * the order of the point list.
   * <p>
   * If it does not have any, then the point list should just be empty. There must be one and only
   * one additional measure per calculated measure.
   *
   * @param measure The query measure.
   * @param column The column to store the values of that measure.
   */
  public synchronized void addAdditionalMeasure(MeasureSignature measure, IColumn<?> column) {
    // Additional storage is created lazily on the first additional measure. The method is
    // synchronized so that concurrent first calls do not create two storages.
    if (this.additionalStorage == null) {
      this.additionalStorage = createAdditionalStructures();
    }
    // Adding a name that is already mapped is silently ignored; addMeasure returns false and the
    // column is dropped.
    this.additionalStorage.addMeasure(measure, column);
  }

  /**
   * Creates the additional structures stored to manage additional measures.
   *
   * @return the additional structures used to handle non primitive measures.
   */
  protected AdditionalMeasureStorage createAdditionalStructures() {
    return AdditionalMeasureStorage.createBasicStorage();
  }

  /**
   * Creates a new result column for this result (non-primitive) measure.
   *
   * @param measure The measure for which the column must be built.
   * @return the new result column.
   */
  public IColumn<?> createResultColumn(final MeasureSignature measure) {
    return new LazyChunkedColumn<>(measure.dataType(), DEFAULT_CHUNK_SIZE, true, null);
  }

  /**
   * Creates a new result column to store the results of the given aggregation function
   *
   * @param aggregation the aggregation function for which to create a column
   * @param chunkSize the size of the recipient column chunks
   * @param isTransient whether the column is transient or not
   * @param allocationSettings the allocation settings for the column
   * @return the newly created column
   */
  @SuppressWarnings({"resource", "unchecked", "rawtypes"})
  public static IColumn<?> createResultColumn(final IGenericAggregation aggregation,
                                              final int chunkSize,
                                              final boolean isTransient,
                                              final IAllocationSettings allocationSettings) {
    // User-defined aggregations need a composite column. All other aggregations use a column that
    // carries its aggregation.
    if (aggregation instanceof IUserDefinedAggregation userDefinedAggregation) {
      return new LazyChunkedCompositeColumn<>(
          userDefinedAggregation,
          chunkSize,
          isTransient,
          allocationSettings
      );
    } else {
      return new LazyChunkedColumnWithAggregation(
          aggregation,
          chunkSize,
          isTransient,
          allocationSettings
      );
    }
  }

  /**
   * Checks if the other result contains the same points as this result by instance or if they
   * contain equal instances.
   *
   * @param result The result to compare against.
   * @return true if the other result contains the same points as this result
   */
  public boolean containsSamePoints(IIterableAggregatesRetrievalResult result) {
    if (!(result instanceof PointListRetrievalResult pointResult)) {
      return false;
    }
    // Equal scopes are not enough; the same point list instance is required, so that row ids mean
    // the same points.
    if (this.scope == pointResult.scope || this.scope.equals(pointResult.scope)) {
      return this.points == pointResult.points;
    }
    return false;
  }

  @Override
  public Set<String> getMeasures() {
    // With no additional measures, the primitive name set is returned directly, without copying.
    if (this.additionalStorage == null || this.additionalStorage.measureNames.size() == 0) {
      // primitive aggregates only
      return this.aggregateMeasures.getMeasureNames();
    } else {
      // primitives aggregates and additional measures
      final int numMeasures =
          this.additionalStorage.measureNames.size() + this.aggregateMeasures.size();
      // TODO can be optimized by creating a new Set implementation (linked to both sets) without adding all the elements.
      final Set<String> measures = HashSet.newHashSet(numMeasures);
      measures.addAll(this.aggregateMeasures.getMeasureNames());
      for (int i = 0; i < this.additionalStorage.measureNames.size(); i++) {
        measures.add(this.additionalStorage.measureNames.read(i));
      }
      return measures;
    }
  }

  @Override
  public boolean hasMeasure() {
    return this.aggregateMeasures.size() > 0 ||
        this.additionalStorage != null && this.additionalStorage.measureNames.size() > 0;
  }

  @Override
  public boolean isEmpty() {
    // Any aggregate capacity makes the result non-empty, even if every count is zero.
    if (this.aggregates.capacity() > 0) {
      return false;
    }
    if (this.additionalStorage != null) {
      return this.additionalStorage.isEmpty();
    }
    return true;
  }

  @Override
  public boolean hasValuesForMeasure(final String measure) {
    if (this.isEmpty()) {
      return false;
    }
    // A primitive column with zero capacity gives false, and the additional storage is not
    // consulted for that name.
    if (this.aggregates.getColumnIndex(measure) != -1) {
      IColumn<?> aggColumn = this.aggregates.getColumn(this.aggregates.getColumnIndex(measure));
      if (aggColumn != null) {
        return aggColumn.getCapacity() > 0;
      }
    }
    if (this.additionalStorage != null) {
      IColumn<?> additionalColumn;
      if (this.additionalStorage.measureNames.getPosition(measure) != -1 &&
          (additionalColumn = this.additionalStorage.columns.get(
              this.additionalStorage.measureNames.getPosition(measure)
          )) != null) {
        return additionalColumn.getCapacity() > 0;
      }
    }
    return false;
  }

  @Override
  public int[] getMeasureIds(
      final List<String> measures,
      final Consumer<String> noMeasureHandler
  ) throws IllegalArgumentException {
    final int numMeasures = measures.size();
    final int[] measureIds = new int[numMeasures];
    for (int i = 0; i < numMeasures; i++) {
      final String measure = measures.get(i);
      final int mId = getMeasureId(measure);
      // The handler is only notified of a missing measure. The negative id is still stored in the
      // returned array.
      if (mId < 0) {
        noMeasureHandler.accept(measure);
      }
      measureIds[i] = mId;
    }
    return measureIds;
  }

  @Override
  public void transferValues(
      final int rowId,
      final int[] measureIds,
      final IWritableRecord measureValues
  ) {
    measureValues.transferFromTable(this, rowId, measureIds);
  }

  /**
   * Restricts the result to the selected measures. Only the measures in the parameter will be
   * part of the result. <br> Any measure that does not exist in this result or that is not part
   * of the parameter will be ignored. <br>This call should be thread safe : another thread (REST
   * client, another query...) or calling this function could reuse the initial result
   *
   * @param selectedMeasures A selection of some measures of this result
   * @return A retrieval result with only the selected measures
   */
  @Override
  public IInternalAggregatesRetrievalResult restrictToMeasures(final Collection<? extends IMeasureMember> selectedMeasures) {
    final Set<String> primitiveMeasureNames = new HashSet<>();
    final Set<String> additionalMeasureNames = new HashSet<>();
    for (IMeasureMember measure : selectedMeasures) {
      String measureName = measure.getName();
      final int id = getMeasureId(measureName);
      if (id >= 0) {
        // Ids below the primitive column count are primitive measures; the others are additional
        // measures. Unknown names give -1 and are dropped.
        if (id < this.numAggregateColumns) {
          primitiveMeasureNames.add(measureName);
        } else {
          additionalMeasureNames.add(measureName);
        }
      }
    }

    return restrictToMeasures(additionalMeasureNames, primitiveMeasureNames);
  }

  /**
   * Restricts the result to the selected measures. Only the measures in the parameter will be
   * part of the result. <br> Any measure that does not exist in this result or that is not part
   * of the parameter will be ignored. <br>This call should be thread safe : another thread (REST
   * client, another query...) or calling this function could reuse the initial result
   *
   * @param selectedMeasures A selection of some measures of this result
   * @return A retrieval result with only the selected measures
   */
  @Override
  public IInternalAggregatesRetrievalResult restrictToMeasures(final String... selectedMeasures) {
    final Set<String> primitiveMeasureNames = new HashSet<>();
    final Set<String> additionalMeasureNames = new HashSet<>();
    for (String measureName : selectedMeasures) {
      final int id = getMeasureId(measureName);
      if (id >= 0) {
        if (id < this.numAggregateColumns) {
          primitiveMeasureNames.add(measureName);
        } else {
          additionalMeasureNames.add(measureName);
        }
      }
    }

    return restrictToMeasures(additionalMeasureNames, primitiveMeasureNames);
  }

  protected IInternalAggregatesRetrievalResult restrictToMeasures(
      Set<String> additionalMeasures,
      Collection<String> primitiveMeasures
  ) {
    final int numPrimitiveMeasures = primitiveMeasures != null ? primitiveMeasures.size() : 0;
    final IAggregateStore filteredAggregates;
    final Map<String, Integer> availableAggregateMeasures;

    if (numPrimitiveMeasures == 0) {
      filteredAggregates = EmptyAggregateStore.INSTANCE;
      availableAggregateMeasures = Collections.emptyMap();
    } else {
      // Only the names the filtered store actually kept are carried over, each with its original
      // type. A concurrent map is used because the restricted result may be shared across threads.
      filteredAggregates = this.aggregates.filterByName(primitiveMeasures);
      availableAggregateMeasures = new ConcurrentHashMap<>(numPrimitiveMeasures);
      Set<String> filteredMeasureNames = filteredAggregates.getAvailableMeasures();
      for (Map.Entry<String, Integer> entry : this.aggregateMeasures.mapping().entrySet()) {
        String measureName = entry.getKey();
        if (filteredMeasureNames.contains(measureName)) {
          availableAggregateMeasures.put(measureName, entry.getValue());
        }
      }
    }

    final AdditionalMeasureStorage existingStorage = this.additionalStorage;
    final AdditionalMeasureStorage restrictedAdditionalStorage;
    if (existingStorage != null && additionalMeasures != null && !additionalMeasures.isEmpty()) {
      restrictedAdditionalStorage = createAdditionalStructures();
      for (String measure : additionalMeasures) {
        // The ids come from this result's storage, and every name was already checked to exist in
        // it.
        int sourceId = existingStorage.measureNames.getPosition(measure);
        final boolean added =
            restrictedAdditionalStorage.unsafeAddMeasure(
                existingStorage.measureSignatures.get(sourceId),
                existingStorage.columns.get(sourceId)
            );
        // A duplicate cannot come from a Set of names. This check guards the rule that each
        // measure has one entry.
        if (!added) {
          throw new IllegalStateException(
              "Measure " + measure + " already mapped in the new additional storage"
          );
        }
      }
    } else {
      restrictedAdditionalStorage = null;
    }

    return restrictToMeasures(
        filteredAggregates,
        availableAggregateMeasures,
        restrictedAdditionalStorage
    );
  }

  /**
   * Creates a new result with the measures in parameter.
   * Used only for restricting to measures
   *
   * @param filteredAggregates The indexed primitive values for a subset of this result measures.
   * @param availableAggregateMeasures The subset of measures for which this result contains
   * primitive values.
   * @param additionalStorage additional storage containing the values of the post processed and
   * calculated measures for a subset of this result measures.
   * @return the restricted result.
   */
  protected IInternalAggregatesRetrievalResult restrictToMeasures(
      IAggregateStore filteredAggregates,
      Map<String, Integer> availableAggregateMeasures,
      AdditionalMeasureStorage additionalStorage
  ) {
    // The restricted result shares the scope, point list and tracker, so points added through it
    // are visible here too.
    return new PointListRetrievalResult(
        this.scope,
        this.getFilter(),
        this.points,
        filteredAggregates,
        new MeasureTypeByName(availableAggregateMeasures),
        additionalStorage,
        this.tracker
    );
  }

  @Override
  public int getMeasureId(String measure) {
    // Primitive names shadow additional names. Additional ids are offset by the primitive column
    // count; for example, 3 primitives and the additional measure at position 1 give id 4.
    int primId = this.aggregates.getColumnIndex(measure);
    if (primId >= 0) {
      return primId;
    }
    if (this.additionalStorage != null) {
      int additionalId = this.additionalStorage.measureNames.getPosition(measure);
      if (additionalId >= 0) {
        return this.numAggregateColumns + additionalId;
      }
    }
    return -1;
  }

  @Override
  public IColumn<?> getColumn(int measureId) {
    // An id at or above the primitive count requires additional storage. With no storage, this
    // fails with a NullPointerException.
    return measureId < this.numAggregateColumns
        ? this.aggregates.getColumn(measureId)
        : getAdditionalColumn(measureId);
  }

  @Override
  public int getType(int columnIndex) {
    return columnIndex < this.numAggregateColumns
        ? this.aggregates.getType(columnIndex)
        : this.additionalStorage.measureSignatures.get(
            columnIndex - this.numAggregateColumns
        ).dataType();
  }

  @Override
  public List<String> getColumnNames() {
    final List<String> columnNames = new ArrayList<>(this.aggregates.getColumnNames());
    if (this.additionalStorage != null) {
      for (int i = 0; i < this.additionalStorage.measureNames.size(); i++) {
        columnNames.add(this.additionalStorage.measureNames.read(i));
      }
    }
    return columnNames;
  }

  /**
   * Retrieves a non-primitive column based on its identifier.
   *
   * @param measureId identifier of the non primitive column
   * @return the column
   */
  protected IColumn<?> getAdditionalColumn(int measureId) {
    return this.additionalStorage.columns.get(measureId - this.numAggregateColumns);
  }

  @Override
  public IInternalAggregatesRetrievalResult expandScope(IScopeLocation newScope) {
    // Expand the point list
    final IPointLocationList expandedPointLocationList = this.points.expandScope(newScope);

    // If the additional storage mapping is empty, creates a new one.
    AdditionalMeasureStorage newAdditionalStorage = this.additionalStorage;
    if (newAdditionalStorage == null) {
      synchronized (this) {
        // The field is re-read under the lock, because another thread may have created the storage
        // meanwhile.
        newAdditionalStorage = this.additionalStorage;
        if (newAdditionalStorage == null) {
          newAdditionalStorage = createAdditionalStructures();
          this.additionalStorage = newAdditionalStorage;
        }
      }
    }
    return new PointListRetrievalResult(
        newScope,
        this.getFilter(),
        expandedPointLocationList,
        this.aggregates,
        this.aggregateMeasures,
        newAdditionalStorage,
        this.tracker
    );
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(
      List<? extends IHierarchy> expandUsingHierarchies,
      ILocation partialLocationToExpand) {
    return ExpandedAggregatesRetrievalResult.expandResult(
        this,
        expandUsingHierarchies,
        partialLocationToExpand,
        this.filter,
        null
    );
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> expandUsingHierarchies,
                                                         ILocation partialLocationToExpand,
                                                         ICubeFilter filterToApply) {
    return ExpandedAggregatesRetrievalResult.expandResult(this,
        expandUsingHierarchies,
        partialLocationToExpand,
        filterToApply,
        null
    );
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> expandUsingHierarchies,
                                                         ILocation partialLocationToExpand,
                                                         ILocationExpansionProcedure locationProcedure) {
    return ExpandedAggregatesRetrievalResult.expandResult(this,
        expandUsingHierarchies,
        partialLocationToExpand,
        this.filter,
        locationProcedure
    );
  }

  @Override
  public IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> expandUsingHierarchies,
                                                         ILocation partialLocationToExpand,
                                                         ICubeFilter filterToApply,
                                                         ILocationExpansionProcedure locationProcedure) {
    return ExpandedAggregatesRetrievalResult.expandResult(this,
        expandUsingHierarchies,
        partialLocationToExpand,
        filterToApply,
        locationProcedure
    );
  }

  @Override
  public int getRow(ILocation location) {
    return points.getIndex(location);
  }

  @Override
  public IPointLocationReader getPoint(int rowId) {
    return new PointLocationListReader(points, rowId);
  }

  @Override
  public Object getCoordinate(int rowId, int hierarchyIndex, int levelIndex) {
    return points.getCoordinate(rowId, hierarchyIndex, levelIndex);
  }

  @Override
  public int mapLocation(ILocation location) {
    int initialSize = this.points.size();
    int pointIndex = this.points.mapLocation(location);
    // The list grew, so the location is a new point and is charged to the tracker. Existing points
    // are not counted.
    if (pointIndex + 1 > initialSize) {
      this.tracker.contribute(1);
    }
    return pointIndex;
  }

  @Override
  public IRecordFormat createRecordFormat(final int... measureIds) {
    final int numMeasures = measureIds.length;
    final int[] types = new int[numMeasures];
    final String[] names = new String[numMeasures];
    for (int i = 0; i < numMeasures; i++) {
      final int measureId = measureIds[i];
      // Ids at or above the primitive count are read from the additional signatures. The position
      // in the returned format follows the order of the ids passed in, not their values.
      if (measureId < this.numAggregateColumns) {
        types[i] = this.aggregates.getType(measureId);
        names[i] = this.aggregates.getColumnName(measureId);
      } else {
        MeasureSignature additionalMeasure =
            this.additionalStorage.measureSignatures.get(measureId - this.numAggregateColumns);
        types[i] = additionalMeasure.dataType();
        names[i] = additionalMeasure.name();
      }
    }
    return new RecordFormat(names, types);
  }

  @Override
  public void forEachPoint(final IPointProcedure procedure) {
    this.points.forEachPoint(procedure);
  }

  @Override
  public void forEachPoint(int[] underlyingMeasures, IPointProcedure procedure) {
    final List<IColumn<?>> additionalColumns = new ArrayList<>();
    // When the count column is among the measures, point existence is decided by the count alone.
    // Otherwise the primitive columns are checked for non-null values like additional columns.
    final boolean hasPrimitiveMeasure = collectAdditionalColumns(underlyingMeasures, additionalColumns);

    final PointLocationListReader pointReader = new PointLocationListReader(points);
    final PeriodicInterruptionChecker interruptionChecker =
        new PeriodicInterruptionChecker(INTERRUPTION_MASK);
    // The point count is read once. Points added during the iteration are not visited.
    final int maxPointId = points.size();
    for (int p = 0; p < maxPointId; p++) {
      interruptionChecker.checkInterruption();
      pointReader.setPosition(p);
      // Points with no value in any requested measure are skipped, so procedures never see empty
      // rows.
      if (primitivesOrAnyAdditionalMeasureExists(hasPrimitiveMeasure, additionalColumns, p)
          && !procedure.execute(pointReader, p)) {
        return;
      }
    }
  }

  @Override
  public void forEachPoint(int[] underlyingMeasures, IValuesProcedure procedure) {
    final IRecordFormat format = createRecordFormat(underlyingMeasures);
    final ResultRecordReader recordReader = new ResultRecordReader(format, underlyingMeasures);
    // One reader is reused for every row and repositioned before each call. Procedures must not
    // keep it past the call.
    forEachPoint(underlyingMeasures, (pointReader, rowIdx) -> {
      recordReader.setRow(rowIdx);
      return procedure.execute(pointReader, rowIdx, recordReader);
    });
  }

  private boolean primitivesOrAnyAdditionalMeasureExists(
      final boolean hasPrimitiveMeasure,
      final List<IColumn<?>> additionalColumns,
      final int pointIndex
  ) {
    // only primitive measures exists and point has been added to cube
    // Get aggregates values to avoid issues in case the aggregate store
    // is accessed concurrently after having performed the capacity check.
    IAggregateStore localAggregates = this.aggregates;
    if (hasPrimitiveMeasure && pointIndex < localAggregates.capacity()
        && localAggregates.count(pointIndex) > 0) {
      return true;
    }
    // any non primitive measure has been computed
    for (IColumn<?> column : additionalColumns) {
      // A point is reported if any additional column has a non-null value within its capacity.
      if (pointIndex < column.getCapacity() && !column.isNull(pointIndex)) {
        return true;
      }
    }
    return false;
  }

  protected boolean collectAdditionalColumns(
      int[] underlyingMeasures,
      final Collection<IColumn<?>> collectedColumns
  ) {
    // With no measures, there are no columns to check, so every point is skipped.
    if (underlyingMeasures == null) {
      return false;
    }
    final Collection<IColumn<?>> aggregatedMeasureColumns = new ArrayList<>();
    boolean canCheckCount = false;
    for (int measureId : underlyingMeasures) {
      if (measureId < numAggregateColumns) {
        // Negative ids are ignored here.
        if (measureId >= 0) {
          // The count column, when requested, is the reliable existence signal. The other
          // primitive columns are then not needed for the check.
          if (this.aggregates.getColumnName(measureId).equals("contributors.COUNT")) {
            canCheckCount = true;
          } else {
            aggregatedMeasureColumns.add(getColumn(measureId));
          }
        }
      } else {
        // This requires additional storage whenever an id is at or above the primitive count.
        collectedColumns.add(this.additionalStorage.columns.get(measureId - this.numAggregateColumns));
      }
    }
    // Without the count column, primitive columns are added to the non-null checks.
    if (!canCheckCount) {
      collectedColumns.addAll(aggregatedMeasureColumns);
    }
    return canCheckCount;
  }

  @Override
  public void forEachValue(final IValueProcedure procedure) {
    final int numPoints = this.points.size();
    final PointLocationListReader pointReader = new PointLocationListReader(this.points);

    // Iterates on all measures of the result
    IAggregateStore localAggregates = this.aggregates;

    // The capacity is fetched once to keep it consistent during the iteration.
    final int maxAggPointId = getMaxAggregatesRowId();

    for (String measure : this.aggregateMeasures.getMeasureNames()) {
      // The column id comes from the store, not from the name order, because restricted or
      // filtered stores may reorder columns.
      final int c = localAggregates.getColumnIndex(measure);
      for (int p = 0; p < maxAggPointId; p++) {
        if (localAggregates.count(p) > 0) {
          pointReader.setPosition(p);
          if (!procedure.execute(pointReader, p, measure, c)) {
            return;
          }
        }
      }
    }

    // Iterate on non primitive measures
    final AdditionalMeasureStorage localAdditionalStorage = this.additionalStorage;
    if (localAdditionalStorage != null) {
      final IDictionary<String> additionalMeasures = localAdditionalStorage.measureNames;
      final int numAdditionalMeasures = additionalMeasures.size();
      for (int m = 0; m < numAdditionalMeasures; m++) {
        final String measure = additionalMeasures.read(m);
        final int measureId = this.numAggregateColumns + m;
        final IColumn<?> column = localAdditionalStorage.columns.get(m);
        // Additional columns may be shorter than the point list. Rows past the column's capacity
        // are treated as having no value.
        int maxPointId = Math.min(numPoints, column.getCapacity());
        for (int p = 0; p < maxPointId; p++) {
          if (!column.isNull(p)) {
            pointReader.setPosition(p);
            if (!procedure.execute(pointReader, p, measure, measureId)) {
              return;
            }
          }
        }
      }
    }
  }

  // #### CONTRIBUTIONS ####

  /**
   * Merges a list of retrieval results into this result. The measure must have been created on
   * this retrieval result first.
   *
   * <p>This operation is <b>not thread safe</b>!
   *
   * @param results The collection of results to merge with this one.
   * @param measure The new measure.
   */
  public void contributeAll(
      final List<? extends IIterableAggregatesRetrievalResult> results,
      MeasureSignature measure
  ) {
    IColumn<?> columnToWrite = null;
    for (IIterableAggregatesRetrievalResult result : results) {
      if ((result != null) && !result.isEmpty()) {
        // Scopes are compared by identity first. equals is only called when the instances differ.
        if (((IInternalIterableAggregatesRetrievalResult) result).getLocation() != this.getLocation() &&
            !((IInternalIterableAggregatesRetrievalResult) result).getLocation().equals(this.getLocation())) {
          throw new IllegalArgumentException(
              "Cannot contribute a result with a different scope."
                  + " Retrieval scope is " + this.getLocation()
                  + " while result scope is "
                  + ((IInternalIterableAggregatesRetrievalResult) result).getLocation()
          );
        }

        int measureId = result.getMeasureId(measure.name());
        if (measureId < 0) {
          throw new IllegalArgumentException(
              "Cannot contribute a result with a different measure."
                  + " Target measure is " + measure + " while result measures are "
                  + result.getMeasures()
          );
        }

        // The first result creates the column; later results write into the same column. For a
        // point present in several results, the value written last wins.
        columnToWrite = copyToColumn(result, measure, measureId, columnToWrite);
      }
    }

    // If every result was null or empty, no measure is added.
    if (columnToWrite != null) {
      addAdditionalMeasure(measure, columnToWrite);
    }
  }

  @Override
  public IInternalAggregatesRetrievalResult transform(
      final IMeasureMember measure,
      final int[] underlyingMeasures,
      final ITransformProcedure procedure) {
    final MeasureSignature measureSignature = MeasureSignature.from(measure);
    final IColumn<?> columnToWrite = createResultColumn(measureSignature);
    final IArrayCursor columnToWriteCursor = columnToWrite.createArrayCursor();
    // The column is sized to the current point count before writing, so every row id passed to the
    // cursor is in range.
    columnToWrite.ensureCapacity(getRowIdUpperBound());
    forEachPoint(
        underlyingMeasures,
        new AInterruptibleValuesProcedure() {

          @Override
          public boolean doExecute(
              IPointLocationReader pointReader,
              int rowId,
              IRecordReader values) {
            columnToWriteCursor.moveToPosition(rowId);
            procedure.transform(pointReader, rowId, values, columnToWriteCursor);
            return true;
          }
        });

    // TODO: instead, create the additional structures from the aggregates structures to also keep the column names in the result.

    final IWritableDictionary<String> additionalNameDic = new ChristmasDictionary<>(true);
    additionalNameDic.map(measure.getName());
    // The transformed result holds only the new measure. It shares the point list, so its row ids
    // match this result's.
    return new PointListRetrievalResult(
        this.scope,
        this.getFilter(),
        this.points,
        EmptyAggregateStore.INSTANCE,
        MeasureTypeByName.empty(),
        new PointListRetrievalResult.AdditionalMeasureStorage(
            additionalNameDic,
            Collections.singletonList(measureSignature),
            Collections.singletonList(columnToWrite)),
        tracker);
  }

  /**
   * Transforms the values of a primitive measure, potentially gives it another name and adds it as
   * an additional measure of this result.
   *
   * @param result the result containing the measure to reduce into this result. Note that this
   * parameter will not be kept as a part of the structure of this result, so a copy has to be done
   * if necessary. It is necessary if:
   * <ul>
   * <li>the initial result is a {@link PointListRetrievalResult}</li>
   * <li>the reduction is done at some position of this result</li>
   * </ul>
   * @param underlyingMeasures the indices of the underlying measure to reduce in the result.
   * @param measure the measure to add to this result.
   * @param preReductionTransform A conversion procedure to apply when reading values before
   * reduction. If null apply the identity transform, working only if the result has a single column. This
   * transformation must be stateless if the result is expanded concurrently
   * @param aggregationFunction the aggregation function used by the reduce procedure. If not
   * specified, then the underlying result must be located at the same point as this result, and the
   * values are copied.
   * @param postReductionCellTransform A conversion procedure applied in place on the reduction target
   * cell when all the value for this cell have been transfer to it.
   */
  public void mapReduceTransformInto(final IIterableAggregatesRetrievalResult result,
                                     final int[] underlyingMeasures,
                                     final MeasureSignature measure,
                                     final ITransformProcedure preReductionTransform,
                                     final IAggregationFunction aggregationFunction,
                                     final ICellTransformProcedure postReductionCellTransform) {
    // Argument checks run before any state changes.
    checkMapReduceTransformIntoArguments(
        (IInternalIterableAggregatesRetrievalResult) result,
        underlyingMeasures,
        preReductionTransform,
        aggregationFunction,
        postReductionCellTransform
    );

    // Without an aggregation function, the values are copied to the matching points.
    final ReductionProcedureOnTransformedValues reductionProcedure =
        new ReductionProcedureOnTransformedValues(
            this.points,
            aggregationFunction == null ? new CopyFunction() : aggregationFunction,
            CancellationUtils.getCurrentInterruptor(),
            preReductionTransform != null ?
                preReductionTransform :
                new IdentityTransformProcedure(
                    result.createRecordFormat(underlyingMeasures).getType(0)
                )
        );
    result.forEachPoint(underlyingMeasures, reductionProcedure);

    if (postReductionCellTransform != null) {
      final IColumn<?> reducedColumn = reductionProcedure.getReducedColumn();
      final IArrayCursor reducedColumnCursor = reducedColumn.createArrayCursor();

      // Store the reduced column, setting max point id as capacity
      addAdditionalMeasure(measure, reducedColumn);

      // Process the reduced column by applying the transforms on all its cells
      final IColumn<?> resultColumn = createResultColumn(measure);
      final IArrayCursor resultColumnCursor = resultColumn.createArrayCursor();
      // The result column is sized to the reduced point list, which may have grown during
      // reduction.
      resultColumn.ensureCapacity(reductionProcedure.getPointList().size());
      forEachPoint(
          underlyingMeasures,
          new AInterruptiblePointProcedure() {

            @Override
            protected boolean doExecute(IPointLocationReader pointReader, int rowId) {
              reducedColumnCursor.moveToPosition(rowId);
              resultColumnCursor.moveToPosition(rowId);
              postReductionCellTransform.transform(
                  pointReader,
                  reducedColumnCursor,
                  resultColumnCursor
              );
              return true;
            }

          }
      );
      // store the result column as the final measure of this result, overriding the
      // previous one potentially existing
      additionalStorage.replaceColumn(measure.name(), resultColumn);
    } else {
      // Store the reduced column, setting max point id as capacity
      addAdditionalMeasure(measure, reductionProcedure.getReducedColumn());
    }
  }

  private void checkMapReduceTransformIntoArguments(final IInternalIterableAggregatesRetrievalResult result,
                                                    final int[] underlyingMeasures,
                                                    final ITransformProcedure preReductionTransform,
                                                    final IAggregationFunction aggregationFunction,
                                                    final ICellTransformProcedure postReductionCellTransform) {
    // Only one measure can be copied unchanged, so the identity transform is limited to a single
    // column.
    if (preReductionTransform == null && underlyingMeasures.length != 1) {
      throw new IxdaRoRuntimeException(
          "Cannot infer the preReductionTransform if the input result has multiple columns."
      );
    }
    if (aggregationFunction == null) {
      // A copy without aggregation needs matching points, so the scopes must be equal.
      if (!result.getLocation().equals(this.getLocation())) {
        throw new IxdaRoRuntimeException(
            "Cannot merge two results with different scopes together"
                + "without an aggregation function."
        );
      }
      if (postReductionCellTransform != null) {
        throw new IxdaRoRuntimeException(
            "Cannot apply a post reduction transformation if there is no"
                + "aggregation function to reduce the input result."
        );
      }
    }
  }

  public void transformInto(IInternalIterableAggregatesRetrievalResult result,
                            int[] underlyingMeasures,
                            MeasureSignature measure,
                            ITransformProcedure procedure) {
    assert (result.getLocation().equals(this.getLocation()));
    // With a shared point list, rows line up, and values are written straight by row id. Otherwise
    // each point is remapped.
    if (containsSamePoints(result)) {
      final IColumn<?> columnToWrite = createResultColumn(measure);
      transformSelfPoints(result, underlyingMeasures, columnToWrite, procedure);
      this.addAdditionalMeasure(measure, columnToWrite);
    } else {
      mapReduceTransformInto(result, underlyingMeasures, measure, procedure, null, null);
    }
  }

  protected void transformSelfPoints(
      IIterableAggregatesRetrievalResult result,
      int[] underlyingMeasures,
      IColumn<?> columnToWrite,
      ITransformProcedure procedure) {
    // The column is sized to this result's points. This is valid only because the caller has
    // checked that the point lists are the same.
    columnToWrite.ensureCapacity(this.points.size());
    final IArrayCursor columnToWriteCursor = columnToWrite.createArrayCursor();
    result.forEachPoint(underlyingMeasures, new AInterruptibleValuesProcedure() {

      @Override
      protected boolean doExecute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
        columnToWriteCursor.moveToPosition(rowId);
        procedure.transform(pointReader, rowId, values, columnToWriteCursor);
        return true;
      }
    });
  }

  /**
   * Reduces a measure of this result at another location of the cube.
   *
   * @param reductionLocation the location where to reduce this result
   * @param destMeasure the transformed reduced measure
   * @param underlyingMeasures the indices of the underlying measures to reduce
   * @param aggregationFunction the aggregation function used to reduce the data
   * @param preReductionTransform A conversion procedure to apply when reading values before
   * reduction. This transformation must be stateless if the result is expanded concurrently
   * @return the newly created reduced result
   */
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public IInternalAggregatesRetrievalResult reduce(ILocation reductionLocation,
                                                   IMeasureMember destMeasure,
                                                   int[] underlyingMeasures,
                                                   IAggregationFunction aggregationFunction,
                                                   ITransformProcedure preReductionTransform) {
    final IInternalHierarchicalMapping mapping = this.getHierarchicalMapping();
    final IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reductionLocation, mapping);
    // The reduction builds its own point list for the reduced scope. This result is not modified.
    ReductionProcedureOnTransformedValues proc = new ReductionProcedureOnTransformedValues(
        AResultReductionProcedure.createReducedPointList(reducedScope, mapping),
        aggregationFunction,
        CancellationUtils.getCurrentInterruptor(),
        preReductionTransform
    );

    // Iterate over all points for this result while moving them toward the reduced scope
    this.forEachPoint(underlyingMeasures, proc);

    return proc.createReducedResult(
        this.getFilter(),
        MeasureSignature.from(destMeasure),
        tracker.spawn()
    ); //TODO tracker.spawnWithCurrentCount()?
  }

  /**
   * Reduces a measure of this result into at another position of the reduced result. The points of
   * the reduced result are retrieved and the value of this result are added to the reduced result
   * at the projected position of the original points onto the scope of the reduced result.
   * <p>
   * If the scopes of this result and of the reduced result are the same, this call is equivalent
   * to {@link #transformInto(IInternalIterableAggregatesRetrievalResult,int[],MeasureSignature,ITransformProcedure)}.
   *
   * @param result the result to aggregate into this result
   * @param underlyingMeasures the indices of the underlying measure to reduce in the result
   * @param destMeasure the new reduced measure
   * @param aggregationFunction the aggregation function used during the aggregation
   * @param preReductionTransform the transformation to apply to the underlying values in the result
   * during the aggregation
   */
  public void reduceInto(IIterableAggregatesRetrievalResult result,
                         int[] underlyingMeasures,
                         MeasureSignature destMeasure,
                         IAggregationFunction aggregationFunction,
                         ITransformProcedure preReductionTransform) {
    mapReduceTransformInto(
        result,
        underlyingMeasures,
        destMeasure,
        preReductionTransform,
        aggregationFunction,
        null
    );
  }

  /**
   * Reduces a measure of this result using a {@link IMultiSourceAggregationFunction}. The sources
   * of the aggregation must be located at the same points than this result.
   *
   * @param result the result to use to fetch the aggregation sources
   * @param underlyingMeasures the indices of the underlying measure to reduce in the result
   * @param destMeasure the new reduced measure
   * @param aggregationFunction the aggregation function used during the aggregation
   * @param sourceTypes the data types of the aggregation sources
   */
  public void reduceInto(final IIterableAggregatesRetrievalResult result,
                         final int[] underlyingMeasures,
                         final MeasureSignature destMeasure,
                         final IMultiSourceAggregationFunction aggregationFunction,
                         final int[] sourceTypes) {
    final FilteredReductionProcedure procedure =
        new FilteredReductionProcedure(
            this.points,
            aggregationFunction,
            sourceTypes,
            CancellationUtils.getCurrentInterruptor(),
            PointListReductionFilterFactory.AcceptFilter.INSTANCE
        );

    // This declares a reader array of the array type. Each column must therefore also be an
    // IArray, or storing it throws ArrayStoreException.
    final IPositionalReader[] columnArray = new IArray[underlyingMeasures.length];
    for (int i = 0; i < underlyingMeasures.length; i++) {
      columnArray[i] = result.getColumn(underlyingMeasures[i]);
    }
    procedure.bindSources(columnArray);

    result.forEachPoint(underlyingMeasures, procedure);
    addAdditionalMeasure(destMeasure, procedure.getReducedColumn());
  }

  /**
   * Reduces a measure of this result into at another position of the reduced result. The points of
   * the reduced result are retrieved and the value of this result are added to the reduced result
   * at the projected position of the original points onto the scope of the reduced result. Then
   * the value of each cell of the reduced result is transformed by
   * <code>postReductionTransformation</code>
   * <p>
   * If the scopes of this result and of the reduced result are the same, this call is equivalent
   * to {@link #transformInto(IInternalIterableAggregatesRetrievalResult,int[],MeasureSignature,ITransformProcedure)}
   * but much more expensive.
   *
   * @param result the result to aggregate into this result
   * @param underlyingMeasures the indices of the underlying measure to reduce in the result
   * @param destMeasure the new reduced measure
   * @param aggregationFunction the aggregation function used during the aggregation
   * @param preReductionTransform the transformation to apply to the actual underlying values in the result
   * during the aggregation
   * @param postReductionTransformation the transformation to apply to the aggregated value of each
   * cell
   */
  public void reduceAndTransformInto(final IIterableAggregatesRetrievalResult result,
                                     final int[] underlyingMeasures,
                                     final MeasureSignature destMeasure,
                                     final IAggregationFunction aggregationFunction,
                                     final ITransformProcedure preReductionTransform,
                                     final Consumer<IArrayCursor> postReductionTransformation) {
    final ReductionProcedureOnTransformedValues reductionProcedure =
        new ReductionProcedureOnTransformedValues(
            this.points,
            aggregationFunction,
            CancellationUtils.getCurrentInterruptor(),
            preReductionTransform
        );

    // Iterate over all points for this result and add the transformed value to the
    // reducedResult, while moving the points of this result towards the reduced positions
    result.forEachPoint(underlyingMeasures, reductionProcedure);

    final IColumn<?> reducedColumn = reductionProcedure.getReducedColumn();

    final IArrayCursor cursor = reducedColumn.createArrayCursor();

    // Only non-null cells are post-transformed. Cells that no point reached stay null.
    for (int i = 0; i < reducedColumn.getCapacity(); i++) {
      cursor.moveToPosition(i);
      if (!cursor.isNull()) {
        postReductionTransformation.accept(cursor);
      }
    }

    this.addAdditionalMeasure(destMeasure, reducedColumn);
  }

  /**
   * Accumulates all the aggregates from a list of results in one new measure of this result. All
   * the provided results must be located at the same points than this result.
   *
   * @param measure the new measure added to this result
   * @param aggregationFunction the function used to aggregate the values of the different results
   * @param inputTypes the data types of the contributing measures
   * @param results the results containing the measures to aggregate
   */
  public void aggregateInto(
      final MeasureSignature measure,
      final IAggregationFunction aggregationFunction,
      final int[] inputTypes,
      final List<? extends IIterableAggregatesRetrievalResult> results
  ) {
    final FilteredReductionProcedure proc = new FilteredReductionProcedure(
        this.points,
        aggregationFunction,
        inputTypes,
        CancellationUtils.getCurrentInterruptor(),
        PointListReductionFilterFactory.AcceptFilter.INSTANCE
    );

    final int[] measureId = new int[1];
    for (IIterableAggregatesRetrievalResult result : results) {
      if ((result != null) && !result.isEmpty()) {
        measureId[0] = result.getMeasureId(measure.name());
        // Results without the measure are skipped.
        if (measureId[0] >= 0) {
          IPositionalReader srcColumn = result.getColumn(measureId[0]);
          proc.bindAggregates(srcColumn);
          result.forEachPoint(measureId, proc);
        }
      }
    }
    this.addAdditionalMeasure(measure, proc.getReducedColumn());
  }

  /**
   * Accumulates all the aggregates from a list of results in one new measure of this result with
   * a {@link IMultiSourceAggregationFunction}.
   *
   * @param measure the new measure added to this result
   * @param aggregationFunction the function used to aggregate the values of the different results
   * @param sourceTypes the data types of the contributing measures
   * @param results the results containing the measures to aggregate
   */
  public void aggregateInto(
      final MeasureSignature measure,
      final IMultiSourceAggregationFunction aggregationFunction,
      final int[] sourceTypes,
      final List<? extends IIterableAggregatesRetrievalResult> results
  ) {
    final FilteredReductionProcedure procedure = new FilteredReductionProcedure(
        this.points,
        aggregationFunction,
        sourceTypes,
        CancellationUtils.getCurrentInterruptor(),
        PointListReductionFilterFactory.AcceptFilter.INSTANCE
    );

    final int[] measureId = new int[1];
    for (IIterableAggregatesRetrievalResult result : results) {
      if ((result != null) && !result.isEmpty()) {
        // The measure must exist in every non-empty result. A -1 id reaches getColumn unchecked.
        measureId[0] = result.getMeasureId(measure.name());
        procedure.bindAggregates(result.getColumn(measureId[0]));
        result.forEachPoint(measureId, procedure);
      }
    }
    this.addAdditionalMeasure(measure, procedure.getReducedColumn());
  }

  /**
   * Returns a new {@link IAggregatesRetrievalResult result} obtained by reducing a
   * {@link ILinearPostProcessor linear post-processed} measure on the providedscope.
   *
   * @param reducedLocation the location where to reduce this result. This location must be an
   * expanded location relative to this result location.
   * @param measure the linear post-processed measure to reduce
   * @param postProcessor the post-processor used to reduce the measure
   * @return the newly create reduced {@link IAggregatesRetrievalResult result}
   */
  @Override
  public IInternalAggregatesRetrievalResult reduceLinearPostProcessedMeasure(
      final IScopeLocation reducedLocation,
      final MeasureSignature measure,
      final ILinearPostProcessor postProcessor) {
    // Compute the point list reduction filter associated with the input and target scope
    final IPointListReductionFilter loacalFilter = this.points.createReductionFilter(reducedLocation);

    // Create the primitive reduction procedure and its data (reduced point list and reduced column)
    final int measureId = getMeasureId(measure.name());
    // A format of one column is built so that the reduction knows the source type.
    final IRecordFormat underlyingFormat = createRecordFormat(measureId);
    final int[] underlyingMeasureTypes = new int[]{underlyingFormat.getType(0)};
    final FilteredReductionProcedure proc =
        new FilteredReductionProcedure(
            AResultReductionProcedure.createReducedPointList(
                reducedLocation,
                reducedLocation.getHierarchicalMapping()
            ),
            postProcessor.getAggregationFunction(),
            underlyingMeasureTypes,
            CancellationUtils.getCurrentInterruptor(),
            loacalFilter
        );

    // Iterate over all the values and reduce them
    proc.bindSources(new IPositionalReader[]{getColumn(measureId)});
    forEachPoint(new int[]{measureId}, proc);

    // Create the reduced result
    return proc.createReducedResult(getFilter(), measure, this.tracker.spawn()); //TODO spawnWithCurrentCount? Why not just keep original?
  }

  /** @return Upper bound (exclusive) for rowIds. */
  @Override
  public int getRowIdUpperBound() {
    return points.size();
  }

  /**
   * @return the exclusive upper bound of the row ids that can be used to access aggregates, that is
   * the smallest of the number of points and the capacity of the aggregates.
   */
  protected int getMaxAggregatesRowId() {
    // Both bounds matter. Points may have been added without aggregates, or the store may be
    // larger than the point list.
    return Math.min(this.points.size(), this.aggregates.capacity());
  }

  @Override
  public IInternalAggregatesRetrievalResult clonePrimitives() {
    return clonePrimitives(true);
  }

  /**
   * Clones this result and keeps only the primitive measures. Depending on the flag, the point
   * list is also clones. This allows to add another layer of non primitives measures on the clone
   * or alternatively on the original result.
   *
   * @param clonePoints if <code>true</code> the clone point list is also cloned.
   * @return the cloned result.
   */
  @SneakyThrows
  public IInternalAggregatesRetrievalResult clonePrimitives(boolean clonePoints) {
    IRetrievalResultTracker newTracker;
    if (clonePoints) {
      // A cloned point list starts a fresh tracker charged with all of its points. A shared list
      // keeps the current count.
      newTracker = this.tracker.spawn();
      newTracker.contribute(this.points.size());
    } else {
      newTracker = this.tracker.spawnWithCurrentCount();
    }
    return new PointListRetrievalResult(
        this.scope,
        this.getFilter(),
        clonePoints ? this.points.clone() : this.points,
        this.aggregates.deepCopy(),
        this.aggregateMeasures,
        null,
        newTracker
    );
  }

  // #### UPGRADES ####

  @Override
  public void mergePrimitiveResultsByAggregating(IAggregatesRetrievalResult other) {
    assert getLocation().equals(((IInternalIterableAggregatesRetrievalResult) other).getLocation()) :
        "Cannot merge results from different scopes."
            + " This scope is "
            + getLocation()
            + " while the other scope is "
            + ((IInternalIterableAggregatesRetrievalResult) other).getLocation();
    assert other instanceof PointListRetrievalResult :
        "Unexpected type for a IAggregatesRetrievalResult: " + other.getClass().getName();
    final PointListRetrievalResult otherResult = (PointListRetrievalResult) other;

    // Additional columns are indexed by point, and they cannot be merged by aggregation. Both
    // results must therefore hold primitives only.
    if (this.additionalStorage != null) {
      throw new IllegalArgumentException("Cannot merge into a result that contains additional values");
    }

    if (otherResult.additionalStorage != null) {
      throw new IllegalArgumentException("Cannot merge a result that contains additional values");
    }

    aggregatePrimitive(otherResult);
    // The tracker is told the new total number of points after the merge, not the increment.
    tracker.contributeWithTotal(points.size());
  }

  protected void aggregatePrimitive(PointListRetrievalResult otherResult) {
    IPointLocationList otherPointsList = otherResult.getPointsList();
    if (otherPointsList instanceof PointLocationList otherLocationList) {
      // This cast assumes that this result has the same kind of point list as the other result.
      // The scopes were asserted to be equal by the caller.
      PointLocationList thisLocationList = (PointLocationList) this.points;
      // Merging two point lists with the same scope uses the identity projection. For example,
      // three expressed coordinates give wc = [0, 1, 2].
      int numWc = otherLocationList.getExpressedCoordinates().length;
      int[] wc = new int[numWc];
      for (int i = 0; i < numWc; i++) {
        wc[i] = i;
      }
      APointAggregator aggregator =
          new BatchPointAggregator(
              new PointAggregateStore(
                  otherLocationList.getPoints(),
                  otherResult.getAggregates(),
                  otherResult.getRetrievalResultTracker()
              ),
              new PointAggregateStore(
                  thisLocationList.getPoints(),
                  this.aggregates,
                  this.tracker
              ),
              wc
          );
      // Only rows below the other result's aggregate capacity are visited, because rows past it
      // hold no aggregates. The source row and the target row are both p, because the aggregator
      // maps the target point itself.
      for (int p = 0, interruptionCheck = 0, maxPointId = otherResult.getMaxAggregatesRowId(); p < maxPointId; p++) {
        interruptionCheck++;
        // The mask makes the interruption check run once every 256 rows. For example, it runs when
        // the counter reaches 255, 511 and so on.
        if ((interruptionCheck & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
          InterruptionUtil.checkInterruption();
        }
        aggregator.aggregateRow(p, p);
      }
      // complete() must run after the loop so the batch aggregator can flush its pending rows.
      aggregator.complete();
    } else if (otherPointsList instanceof SinglePointLocationList) {
      // Only a single point -> no need to iterate and just contract everything
      if (otherResult.aggregates.capacity() == 0 || otherResult.aggregates.count(0) == 0) {
        // The other result is empty, so no need to do anything.
        return;
      }
      IAggregateStoreBinding binding =
          aggregates.bindAggregates(otherResult.aggregates);
      // When this side is still empty, the other value is copied instead of aggregated.
      // Aggregating into an uninitialised row would combine the other value with whatever the
      // empty row holds. The capacity is grown first, because an empty store may have no row 0.
      if (aggregates.capacity() == 0 || aggregates.count(0) == 0) {
        // This value is empty, just copy the other value
        aggregates.ensureCapacity(1);
        binding.copy(0, 0);
      } else {
        binding.aggregate(0, 0);
      }
    } else {
      throw new IllegalArgumentException("Unknown point list type : " + otherPointsList.getClass().getName());
    }
  }

  /**
   * Reduces the primitive measures of this result to a new scope.
   *
   * @param location the scope of the reduced result.
   * @param measures the subset of measures to reduce.
   * @return the reduced result.
   */
  @Override
  public IInternalAggregatesRetrievalResult reducePrimitiveMeasures(
      IScopeLocation location,
      Collection<? extends IMeasureMember> measures
  ) {
    final PointListRetrievalResult reducedRetrievalResult =
        createEmptyResult(
            location,
            getFilter(),
            measures.toArray(new IAggregatedMeasure[0]),
            this.tracker.spawn()
        );

    // The coordinate projection is computed before any aggregation. It throws if the reduced
    // location is not compatible with this scope.
    final int[] wc = computeCoordinatesForReduction(reducedRetrievalResult);
    final IPointListReductionFilter reductionFilter =
        this.points.createReductionFilter(reducedRetrievalResult.getLocation());
    final IAggregateStore sourceAggregates = this.aggregates;
    APointAggregator aggregator =
        new BatchPointAggregator(
            new PointAggregateStore(
                getPointDictionaryOrCreateFakeOne(true),
                sourceAggregates,
                this.tracker
            ),
            new PointAggregateStore(
                reducedRetrievalResult.getPointDictionaryOrCreateFakeOne(false),
                reducedRetrievalResult.aggregates,
                reducedRetrievalResult.getRetrievalResultTracker()
            ),
            wc
        );
    PeriodicInterruptionChecker checker = new PeriodicInterruptionChecker(INTERRUPTION_MASK);
    // A null filter means every source point maps into the reduced scope. Points can still be
    // projected through wc.
    if (reductionFilter == null) {
      // There is no filtering: there may still be projections though.
      for (int p = 0, maxPointId = getMaxAggregatesRowId(); p < maxPointId; p++) {
        checker.checkInterruption();
        if (sourceAggregates.count(p) > 0) {
          aggregator.aggregateRow(p, p);
        }
      }
    } else {
      this.points.forEachPoint(new AInterruptiblePointProcedure() {
        // The bound is captured once so that it stays consistent for the whole iteration.
        final int maxRowId = PointListRetrievalResult.this.getMaxAggregatesRowId();

        @Override
        public boolean doExecute(IPointLocationReader pointReader, int rowId) {
          // Points rejected by the filter fall outside the reduced scope. Rows past the aggregate
          // capacity have no values to reduce.
          if (reductionFilter.test(pointReader) && rowId < maxRowId) {
            if (sourceAggregates.count(rowId) > 0) {
              aggregator.aggregateRow(rowId, rowId);
            }
          }
          return true;
        }
      });
    }
    // complete() flushes the batch aggregator. It must run before the points are counted below.
    aggregator.complete();
    // The reduced result starts from a spawned tracker, so it is charged its full final point
    // count.
    reducedRetrievalResult.tracker.contribute(reducedRetrievalResult.points.size());
    return reducedRetrievalResult;
  }

  protected IFixedLengthIntegerArrayDictionary getPointDictionaryOrCreateFakeOne(
      final boolean mapOnePointIfFake
  ) {
    // A single-point list has no point dictionary, so a dictionary with zero-length keys stands in
    // for it.
    if (points instanceof PointLocationList pointLocationList) {
      return pointLocationList.getPoints();
    } else { //SPLL
      // Create a fake dictionary for just the NOT_FOUND aggregates
      IntegerArrayDictionaryWithHash dic = new IntegerArrayDictionaryWithHash(0);
      // On the source side, the single point must exist at row 0 so that row 0 of the aggregates
      // can be read through it. The target side starts empty, and the aggregator maps its point
      // itself.
      if (mapOnePointIfFake) {
        dic.map(new int[0]);
      }
      return dic;
    }
  }

  /**
   * Calculates the indices of the coordinates that are expressed in the provided reduced
   * {@link PointLocationList} using the location of this result and the provided reduced point list
   * location.
   *
   * @param reducedResult A {@link PointListRetrievalResult}
   * @return An array filled with the indices of the coordinates that are expressed in the provided
   * reduced {@link PointLocationList}
   */
  protected int[] computeCoordinatesForReduction(PointListRetrievalResult reducedResult) {
    if (this.points instanceof PointLocationList && reducedResult.points instanceof PointLocationList) {
      final int[] initialExpressedCoords =
          ((PointLocationList) this.points).getExpressedCoordinates();
      final int[] reducedExpressedCoords =
          ((PointLocationList) reducedResult.points).getExpressedCoordinates();
      final int[] wc = new int[reducedExpressedCoords.length];
      /*
       * we iterate over the expressed coordinate of the reduced point list
       * while iterating over the expressed coordinates of the initial result scope:
       * each expressed coordinate of the initial scope is checked against the current
       * expressed coordinate of the reduced scope to decide if it leads to an
       * aggregation or not.
       */
      int reducedIndex = 0;
      // Both coordinate arrays are walked in step, and both are assumed to be sorted ascending. A
      // reduced coordinate must appear in the initial coordinates. If an initial coordinate passes
      // the current reduced coordinate before matching it, the reduced scope expresses a level the
      // initial scope does not, so an exception is thrown.
      for (int initialIndex = 0;
          initialIndex < initialExpressedCoords.length
              && reducedIndex < reducedExpressedCoords.length;
          initialIndex++) {
        final int initialCoord = initialExpressedCoords[initialIndex];
        final int reducedCoord = reducedExpressedCoords[reducedIndex];
        if (initialCoord == reducedCoord) {
          // wc maps each reduced coordinate to its index in the initial coordinates. For example,
          // initial [0, 2, 5] and reduced [2, 5] give wc = [1, 2].
          wc[reducedIndex++] = initialIndex;
        } else if (initialCoord >= reducedCoord) {
          throw createIncompatibleReductionLocationsException(
              this.points.getScope(),
              reducedResult.points.getScope()
          );
        }
      }
      // The loop may end because the initial coordinates ran out. Any reduced coordinate still
      // unmatched then makes the locations incompatible.
      if (reducedIndex != reducedExpressedCoords.length) {
        throw createIncompatibleReductionLocationsException(
            this.points.getScope(),
            reducedResult.points.getScope()
        );
      }
      return wc;
    }
    // When either side is a single-point list, there are no expressed coordinates to project, so
    // an empty projection is returned.
    return new int[0];
  }

  protected IxdaRoRuntimeException createIncompatibleReductionLocationsException(
      final IScopeLocation initialScope,
      final IScopeLocation reducedScope
  ) {
    return new IxdaRoRuntimeException(
        "Incompatible locations for reduction:" +
            "\n\tInitial=" + initialScope +
            "\n\tReduced=" + reducedScope
    );
  }

  /**
   * Adds a non primitive measure to this result from an existing measure of another result.
   *
   * @param other the result containing the measure to add to this result
   * @param measure the measure to add to this result
   * @return the column that has been added to this measure
   */
  public IColumn<?> addAdditionalMeasureFrom(IInternalIterableAggregatesRetrievalResult other,
                                             MeasureSignature measure) {
    assert this.getLocation().getCleansedLocation().equals(other.getLocation().getCleansedLocation()) :
        "Cannot merge results from different scopes. This scope is " +
            getLocation() +
            " while the other scope is " +
            other.getLocation();

    final int additionalMeasureId = other.getMeasureId(measure.name());
    // A missing measure is rejected before any column is created.
    if (additionalMeasureId < 0) {
      throw new IllegalArgumentException(
          "Target measure is not present in the input result" + measure.name()
      );
    }

    IColumn<?> column = createAdditionalColumnFrom(other, measure, additionalMeasureId);
    // The column is registered only when one was produced.
    if (column != null) {
      addAdditionalMeasure(measure, column);
    }

    return column;
  }

  protected IColumn<?> createAdditionalColumnFrom(
      IIterableAggregatesRetrievalResult other,
      MeasureSignature otherMeasure,
      int otherMeasureId) {
    return copyToColumn(other, otherMeasure, otherMeasureId, null);
  }

  protected IColumn<?> copyToColumn(
      IIterableAggregatesRetrievalResult other,
      MeasureSignature otherMeasure,
      int otherMeasureId,
      IColumn<?> targetColumn) {
    final IPositionalReader srcColumn = other.getColumn(otherMeasureId);
    final IGenericAggregation copyAggregation = extractCopyAggregationFunction(
        srcColumn,
        otherMeasure.dataType()
    );
    final IColumn<?> resultColumn;
    if (targetColumn == null) {
      // When the caller passes a column, values accumulate into it. Otherwise a new transient
      // column with the copy aggregation is made.
      resultColumn = createResultColumn(copyAggregation, DEFAULT_CHUNK_SIZE, true, null);
    } else {
      resultColumn = targetColumn;
    }

    // Every aggregation derive from IGenericAggregation can be used to copy values into a column.
    // In this case, we are binding a copy aggregation to our newly created result column, with the
    // column to copy values from exposed as a summand this way.
    final IAggregationBinding copyBinding = copyAggregation.bindAggregates(srcColumn, resultColumn);

    final IPointLocationList pointsList = this.points;
    final IRetrievalResultTracker localTracker = this.tracker;
    other.forEachPoint(new int[]{otherMeasureId}, new AInterruptiblePointProcedure() {

      int[] buffer = pointsList.createMappingBuffer();

      /** [resultColumn] capacity is computed once for the whole operation */
      int capacity = resultColumn.getCapacity();

      @Override
      public boolean doExecute(final IPointLocationReader pointReader, final int rowId) {
        long posWithFlags = pointsList.mapLocationInScope(pointReader, buffer);
        // The mapping result packs the target row together with status flags. This flag test
        // decides whether the source point created a new point in this result's list. Only new
        // points are counted against the tracker, so a point already present is never charged
        // twice.
        if (Bits.isSet(posWithFlags, 8589934592L)) {
          localTracker.contribute(1);
        }
        // When this flag is clear, the point list kept a reference to the mapping buffer as the
        // stored key. The buffer is then cloned so the next mapping does not overwrite a key that
        // is already stored. If the clone were removed, earlier points would silently change their
        // coordinates.
        if (!Bits.isSet(posWithFlags, 17179869184L)) {
          buffer = buffer.clone();
        }

        // The target row is unpacked from the same packed value, after both flags have been read.
        final int targetPoint = Bits.unpack2(posWithFlags);

        // The capacity is cached across calls and grown only when a target row falls past it. Each
        // point therefore does not query the column's capacity. The cache is refreshed from the
        // value that growCapacity returns, which may be larger than targetPoint + 1.
        if (targetPoint >= capacity) {
          capacity = resultColumn.growCapacity(targetPoint + 1);
        }
        // The copy binding treats the source column as the summand and this column as the target.
        // Rows are therefore addressed by source row id and by mapped target point respectively.
        copyBinding.copy(rowId, targetPoint);
        return true;
      }

    });
    return resultColumn;
  }

  @Override
  public void copyInCellSet(final IScopedCellSet cellSet) {
    new PointListRetrievalResultCopier(this).copyInCellSet(cellSet);
  }

  @Override
  public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(
      final IMeasureMember measure) {
    return new PostProcessedRetrievalResultWriter(this, measure);
  }

  @Override
  public int getColumnCount() {
    if (this.additionalStorage == null) {
      return this.numAggregateColumns;
    }
    return this.numAggregateColumns + this.additionalStorage.columns.size();
  }

  @Override
  public boolean isNull(int row, int column) {
    if (column < numAggregateColumns) {
      return (row >= aggregates.capacity())
          || (aggregates.count(row) <= 0)
          || aggregates.isNull(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return (row >= additionalColumn.getCapacity()) || (additionalColumn.read(row) == null);
    }
  }

  @Override
  public Object read(int row, int column) {
    if (column < numAggregateColumns) {
      if ((row >= aggregates.capacity()) || (aggregates.count(row) <= 0)) {
        return null;
      }
      return aggregates.read(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      if (row >= additionalColumn.getCapacity()) {
        return null;
      }
      return additionalColumn.read(row);
    }
  }

  @Override
  public boolean readBoolean(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readBoolean(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readBoolean(row);
    }
  }

  @Override
  public int readInt(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readInt(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readInt(row);
    }
  }

  @Override
  public long readLong(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readLong(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readLong(row);
    }
  }

  @Override
  public double readDouble(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readDouble(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readDouble(row);
    }
  }

  @Override
  public float readFloat(int row, int column) {
    if (column < numAggregateColumns) {
      return aggregates.readFloat(row, column);
    } else {
      IColumn<?> additionalColumn = additionalStorage.columns.get(column - numAggregateColumns);
      return additionalColumn.readFloat(row);
    }
  }

  @Override
  public PointListRetrievalResult join(IScopeLocation extendedLocation,
                                       IScopeLocation prefetchLocation,
                                       ICubeFilter filter,
                                       IActivePivotVersion pivot,
                                       IAnalysisAggregationProcedure<?>[] procedures,
                                       ExternalResult[] results,
                                       Collection<? extends IJoinMeasure> measures,
                                       Map<String, IAggregatedMeasure> managerUnderlyingMeasures) {
    return PointListRetrievalResultJoiner.join(
        this,
        extendedLocation,
        prefetchLocation,
        filter,
        pivot,
        procedures,
        results,
        measures,
        managerUnderlyingMeasures
    );
  }

  @Override
  public PointListRetrievalResult mergeByCopying(final IAggregatesRetrievalResult otherResult) {
    return combineWith(Collections.singletonList(otherResult), false);
  }

  @Override
  public IInternalAggregatesRetrievalResult combineWith(final List<? extends IAggregatesRetrievalResult> otherResults) {
    return combineWith(otherResults, true);
  }

  @SneakyThrows
  @SuppressWarnings("unchecked")
  protected PointListRetrievalResult combineWith(
      final List<? extends IAggregatesRetrievalResult> otherResultsList,
      final boolean aggregateDuplicateValues
  ) {
    // This unchecked cast means every element must be a PointListRetrievalResult. Otherwise a
    // ClassCastException is thrown when the element is read.
    final List<PointListRetrievalResult> otherResults =
        (List<PointListRetrievalResult>) otherResultsList;
    final int numOthers = otherResults.size();

    // Clone the points/
    IPointLocationList combinedLocationList = this.points.clone();
    int[][] otherToCombinedPointIndexes = new int[numOthers][];
    // Associate the points from other results into the new result
    for (int i = 0; i < numOthers; i++) {
      PointListRetrievalResult otherResult = otherResults.get(i);
      // Only the cleansed locations have to match. Results whose scopes differ only before
      // cleansing can still be combined.
      if (!this.getLocation().getCleansedLocation().equals(otherResult.getLocation().getCleansedLocation())) {
        throw new IllegalArgumentException(
            "Cannot merge results from different scopes. This scope is "
                + getLocation()
                + " while the other scope is "
                + otherResult.getLocation()
        );
      }
      assert Objects.equals(otherResult.getFilter(), this.getFilter()) :
          "Expected same filter, was " + otherResult.getFilter() + " expected " + this.getFilter();
      otherToCombinedPointIndexes[i] = otherResult.mapAllLocationsInto(combinedLocationList);
      // The tracker receives the running total after each merge, so points added by each other
      // result count toward the limit.
      this.tracker.contributeWithTotal(combinedLocationList.size());
    }

    // Merge the aggregates
    final int combinedColumnsSize = combinedLocationList.size();
    // Metadata
    final Map<String, Integer> combinedAggregateMeasures =
        new HashMap<>(this.aggregateMeasures.mapping());
    final IAggregateStore[] otherStores = new IAggregateStore[numOthers];
    for (int i = 0; i < numOthers; i++) {
      PointListRetrievalResult otherResult = otherResults.get(i);
      otherStores[i] = otherResult.aggregates;
      combinedAggregateMeasures.putAll(otherResult.aggregateMeasures.mapping());
    }
    IAggregateStore storeToCombine = this.aggregates;
    // A replicated store is deep-copied first so that combining never writes into storage shared
    // with other results.
    if (storeToCombine instanceof ReplicatedAggregateStore) {
      storeToCombine = storeToCombine.deepCopy();
    }
    // When neither side has primitive measures, the empty store is used instead of combining.
    final IAggregateStore combinedStore =
        combinedAggregateMeasures.isEmpty()
            ? EmptyAggregateStore.INSTANCE
            : storeToCombine.combineWith(
                otherStores,
                otherToCombinedPointIndexes,
                new ArrayList<>(combinedAggregateMeasures.keySet()),
                combinedColumnsSize,
                aggregateDuplicateValues
            );

    // The combined result keeps this result's scope, filter and tracker.
    PointListRetrievalResult combinedResult = new PointListRetrievalResult(
            this.scope,
            this.getFilter(),
            combinedLocationList,
            combinedStore,
            new MeasureTypeByName(combinedAggregateMeasures),
            null,
            this.tracker
    );

    // Copy the additional measures
    if (this.additionalStorage != null) {
      // This result's additional columns are reused as they are, without copying. Its point
      // indexes are unchanged, because the clone keeps existing points at the same rows.
      for (MeasureSignature additionalMeasure : this.additionalStorage.measureSignatures) {
        int position = this.additionalStorage.measureNames.getPosition(additionalMeasure.name());
        combinedResult.addAdditionalMeasure(
            additionalMeasure,
            this.additionalStorage.columns.get(position)
        );
      }
    }

    // The additional columns are completed
    for (int i = 0; i < numOthers; i++) {
      final PointListRetrievalResult otherResult = otherResults.get(i);
      // The other results' additional values must be remapped point by point, because their rows
      // differ from the combined rows.
      if (otherResult.additionalStorage != null && !otherResult.additionalStorage.isEmpty()) {
        for (MeasureSignature additionalMeasure : otherResult.additionalStorage.measureSignatures) {
          combinedResult.copyAdditionalMeasure(
              additionalMeasure,
              otherResult,
              otherToCombinedPointIndexes[i],
              combinedColumnsSize
          );
        }
      }
    }
    return combinedResult;
  }

  /**
   * Maps all the locations of this result into the provided other location list and returns the
   * list of the indexes on the other list for all the points of the result.
   *
   * @param otherLocationList the list into which it is to map the locations
   * @return an array of int with, for the index I of the point in this result, the value I of the
   * returned point to the mapped point
   */
  protected int[] mapAllLocationsInto(IPointLocationList otherLocationList) {
    int[] result = new int[this.points.size()];

    this.points.forEachPoint(new AInterruptiblePointProcedure() {
      int[] buffer = otherLocationList.createMappingBuffer();

      @Override
      public boolean doExecute(IPointLocationReader pointReader, int rowId) {
        long posWithFlags = otherLocationList.mapLocationInScope(pointReader, buffer);
        // This uses the same buffer-ownership rule as the other mapping loops. Without the clone,
        // the stored key for an earlier point would be overwritten by the next mapping. No tracker
        // is charged here; the caller contributes the total size after mapping.
        if (!Bits.isSet(posWithFlags, 17179869184L)) {
          buffer = buffer.clone();
        }
        // Entry rowId of the result holds the index of this point in the other list. For example,
        // with this result's points [A, B] and the other list [B, C], the result is [2, 0] once A
        // is appended at index 2.
        result[rowId] = Bits.unpack2(posWithFlags);
        return true;
      }
    });

    return result;
  }

  /**
   * Copies the non primitive measure into the column of this result. For an additional measure M in
   * the other results, the column of the additional measure storage of the result is filled as follows:
   * <ul>
   * <li>if M exists in this result then the values are copied into the existing column</li>
   * <li>if M is new in this result then a new column is added and filled</li>
   * </ul>
   *
   * @param measure the non primitive measure to combine
   * @param other the other result from which get the values to copy
   * @param otherToThisPointIndex the index map of the points from the other results into this
   * result
   * @param columnCapacity the target column capacity
   */
  protected void copyAdditionalMeasure(
      MeasureSignature measure,
      PointListRetrievalResult other,
      int[] otherToThisPointIndex,
      int columnCapacity) {
    // Initializes variables
    final String measureName = measure.name();
    final IAggregation copyAggregation = CopyFunction.createAggregation(measure.dataType());
    final int otherMeasureId = other.getMeasureId(measureName);
    final IColumn<?> columnToReadFrom = other.getColumn(otherMeasureId);
    final int readColumnCapacity = columnToReadFrom.getCapacity();
    // An empty source column contributes nothing. Returning early also avoids creating an empty
    // column for a new measure.
    if (readColumnCapacity == 0) {
      return; // nothing to copy
    }

    final int measureId = this.getMeasureId(measureName);
    final IColumn<?> columnToWriteTo;
    // A negative id means this result does not have the measure yet, so a new column is created
    // and registered. Otherwise the values are written into the existing column, possibly a column
    // shared with this result's source.
    if (measureId < 0) { // Measure not already present in this result (it can be a new result)
      columnToWriteTo = createResultColumn(copyAggregation, DEFAULT_CHUNK_SIZE, true, null);
      this.addAdditionalMeasure(measure, columnToWriteTo);
    } else { // The column already exists so read its data
      columnToWriteTo = getColumn(measureId);
    }
    final IAggregationBinding copyBinding =
        copyAggregation.bindSource(columnToReadFrom, columnToWriteTo);
    // Copy data
    columnToWriteTo.ensureCapacity(columnCapacity);
    for (int j = 0; j < otherToThisPointIndex.length; j++) {
      // Source rows past the read column's capacity have no value and are skipped.
      if (j < readColumnCapacity) {
        copyBinding.copy(j, otherToThisPointIndex[j]);
      }
    }
  }

  /** Storage for all the additional measures based on two list mapped according to their indices. */
  public static class AdditionalMeasureStorage {

    /** Dictionary of the measure names, in the order in which they were registered. */
    public final IWritableDictionary<String> measureNames;
    /** List of the signatures of the non primitive measures. */
    public final List<MeasureSignature> measureSignatures;
    /** Values of the non primitive measures. */
    public final List<IColumn<?>> columns;

    /**
     * Basic constructor
     *
     * @param measureNames set of non primitive measures
     * @param measureSignatures their matching signature
     * @param columns the columns containing the matching values
     */
    public AdditionalMeasureStorage(
        final IWritableDictionary<String> measureNames,
        final List<MeasureSignature> measureSignatures,
        final List<IColumn<?>> columns) {
      this.measureNames = measureNames;
      this.measureSignatures = measureSignatures;
      this.columns = columns;
    }

    /** Factory method creating the initial empty additional storage. */
    public static AdditionalMeasureStorage createBasicStorage() {
      return new AdditionalMeasureStorage(
          new ChristmasDictionary<>(true),
          new ArrayList<>(),
          new ArrayList<>()
      );
    }

    /**
     * Thread safe method to add a new non primitive measure.
     *
     * @param measure the new measure signature to add.
     * @param column the column to store the values of the new measure.
     * @return <tt>true</tt> if the measure could be added
     */
    public boolean addMeasure(MeasureSignature measure, IColumn<?> column) {
      synchronized (measureNames) {
        return unsafeAddMeasure(measure, column);
      }
    }

    /**
     * Thread safe method to replace the column of an existing measure that has already been added
     * (and for which the column has already been created).
     *
     * @param measure Name of the measure to replace
     * @param column The new column.
     */
    private void replaceColumn(String measure, final IColumn<?> column) {
      synchronized (measureNames) {
        unsafeReplaceMeasure(measure, column);
      }
    }

    /**
     * Method to add the measure in the internal structures. The calling method should ensure to
     * call this method in a thread safe way (using the lock of the {@link #measureNames} for
     * example).
     *
     * @param measure the measure to add
     * @param column the column to store the values of the new measure.
     * @return a boolean indicating if the measure was added (false if the measure is already
     * mapped)
     */
    protected boolean unsafeAddMeasure(MeasureSignature measure, IColumn<?> column) {
      int numAdditionalMeasures = measureNames.size();
      // map returns the next free id for a new name. A smaller id means the name was already
      // mapped, so nothing is added. This keeps names, signatures and columns aligned by index.
      int additionalMeasureId = measureNames.map(measure.name());
      if (additionalMeasureId == numAdditionalMeasures) {
        // unique mapping, store the measure definitions
        measureSignatures.add(measure);
        columns.add(column);
        return true;
      }
      return false;
    }

    /**
     * Method to replace the column of an existing measure in the internal structures.
     * The calling method should ensure this method is called in a thread safe manner.
     *
     * @param measure Name of the measure to replace
     * @param column The new column.
     */
    protected void unsafeReplaceMeasure(final String measure, final IColumn<?> column) {
      int additionalMeasureId = measureNames.getPosition(measure);
      if (additionalMeasureId < 0) {
        throw new IllegalStateException("Cannot find measure " + measure);
      }
      // Only the column is replaced; the name and the signature keep their position.
      columns.set(additionalMeasureId, column);
    }

    /**
     * Indicates whether none of the additional columns holds any value.
     *
     * @return true if all the additional columns have a zero capacity, false otherwise.
     */
    public boolean isEmpty() {
      synchronized (measureNames) {
        final int numAdditional = measureNames.size();
        for (int i = 0; i < numAdditional; i++) {
          // Empty means every column has zero capacity, not that every value is null.
          if (columns.get(i).getCapacity() > 0) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Clears an additional measure.
     *
     * @param measure Name of the measure to clear.
     * @return <code>true</code> if an additional measure with the given name was found and cleared, <code>false</code> otherwise.
     */
    public boolean clearMeasure(final String measure) {
      final int position = this.measureNames.getPosition(measure);
      if (position >= 0) {
        // A cleared measure keeps its slot and name, with a tombstone column, so the ids of the
        // later measures do not shift.
        this.columns.set(position, TombstoneColumn.INSTANCE);
        return true;
      }
      return false;
    }

  }

  /** implementation of {@link IRecordReader} to read the position of a point in successive columns. */
  protected class ResultRecordReader extends ARecordReader {

    /** Initial format */
    protected final IRecordFormat format;
    /** Measure ids of the underlying measures. <code>measureIds[i]</code> is the column id of the format[i] field of the reader. */
    protected final int[] measureIds;
    /** Position of the point in the result to get the values from. */
    protected int rowId;

    /**
     * Builds a reader from a format and a set of measure ids.
     *
     * @param format required format
     * @param measureIds measure ids
     */
    public ResultRecordReader(final IRecordFormat format, final int[] measureIds) {
      this.format = format;
      this.measureIds = measureIds;
    }

    /**
     * Sets the position of the point in the result from which to get the values.
     *
     * @param rowId the new point index.
     */
    public void setRow(final int rowId) {
      this.rowId = rowId;
    }

    @Override
    public boolean isNull(final int position) {
      final int currentRowId = this.rowId;

      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        // A row counts as null when it is past the store's capacity, has no contribution, or holds
        // null in the column.
        return currentRowId >= store.capacity()
            || store.count(currentRowId) == 0
            || store.isNull(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        return currentRowId >= column.getCapacity() || column.isNull(currentRowId);
      }
    }

    @Override
    public Object read(final int position) {
      final int currentRowId = this.rowId;
      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        if (currentRowId >= store.capacity() || store.count(currentRowId) <= 0) {
          return null;
        }
        return store.read(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (currentRowId >= column.getCapacity()) {
          return null;
        }
        return column.read(currentRowId);
      }
    }

    @Override
    public boolean readBoolean(final int position) {
      final int currentRowId = this.rowId;
      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        // Missing rows yield the format's default value instead of failing. Unboxing assumes that
        // the default is not null.
        if (currentRowId >= store.capacity() || store.count(currentRowId) <= 0) {
          return (Boolean) this.format.getDefault(position);
        }
        return store.readBoolean(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (currentRowId >= column.getCapacity() || column.isNull(currentRowId)) {
          return (Boolean) this.format.getDefault(position);
        }
        return column.readBoolean(currentRowId);
      }
    }

    @Override
    public int readInt(final int position) {
      final int currentRowId = this.rowId;
      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        if (currentRowId >= store.capacity() || store.count(currentRowId) <= 0) {
          return (Integer) this.format.getDefault(position);
        }
        return store.readInt(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (currentRowId >= column.getCapacity() || column.isNull(currentRowId)) {
          return (Integer) this.format.getDefault(position);
        }
        return column.readInt(currentRowId);
      }
    }

    @Override
    public long readLong(final int position) {
      final int currentRowId = this.rowId;
      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        if (currentRowId >= store.capacity() || store.count(currentRowId) <= 0) {
          return (Long) this.format.getDefault(position);
        }
        return store.readLong(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (currentRowId >= column.getCapacity() || column.isNull(currentRowId)) {
          return (Long) this.format.getDefault(position);
        }
        return column.readLong(currentRowId);
      }
    }

    @Override
    public double readDouble(final int position) {
      final int currentRowId = this.rowId;
      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        if (currentRowId >= store.capacity() || store.count(currentRowId) <= 0) {
          return (Double) this.format.getDefault(position);
        }
        return store.readDouble(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (currentRowId >= column.getCapacity() || column.isNull(currentRowId)) {
          return (Double) this.format.getDefault(position);
        }
        return column.readDouble(currentRowId);
      }
    }

    @Override
    public float readFloat(final int position) {
      final int currentRowId = this.rowId;
      final int measureId = this.measureIds[position];
      if (measureId < numAggregateColumns) {
        final IAggregateStore store = aggregates;
        if (currentRowId >= store.capacity() || store.count(currentRowId) <= 0) {
          return (Float) this.format.getDefault(position);
        }
        return store.readFloat(currentRowId, measureId);
      } else {
        final IColumn<?> column = getAdditionalColumn(measureId);
        if (currentRowId >= column.getCapacity() || column.isNull(currentRowId)) {
          return (Float) this.format.getDefault(position);
        }
        return column.readFloat(currentRowId);
      }
    }

    @Override
    public IRecordFormat getFormat() {
      return this.format;
    }

    @Override
    public int readHashCode(int fieldIndex) {
      // Hash codes per field are not supported by this reader.
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
      return super.equals(other);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

  }

  /**
   * A transformation procedure copying the first underlying value unchanged into the result cell.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static class IdentityTransformProcedure implements ITransformProcedure {

    private final int transformedType;
    private final BiConsumer<IArrayReader, IWritableCell> copier;

    public IdentityTransformProcedure(int transformedType) {
      this.transformedType = transformedType;
      // The value at index 0 of the source row is always copied, whatever the number of columns.
      this.copier =
          PostProcessorUtils.createPrimitiveTypeBiConsumerAtSpecificIndex(0, transformedType);
    }

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return this.transformedType;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      copier.accept(sourceRow, targetCell);
    }

  }

  /**
   * A base class for type safe transformation procedures.
   */
  public abstract static class AObjectTransformationProcedure<T> implements ITransformProcedure {

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return Types.TYPE_OBJECT;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      // The typed subclasses write through the matching typed cell method, so no boxing happens
      // except for objects.
      targetCell.write(doTransform(source, position, sourceRow));
    }

    protected abstract T doTransform(IPointLocationReader source,
                                     int position,
                                     IRecordReader sourceRow);

  }

  /**
   * A base class for type safe boolean transformation procedures.
   */
  public abstract static class ABooleanTransformationProcedure implements ITransformProcedure {

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return Types.TYPE_BOOLEAN;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      targetCell.writeBoolean(doTransform(source, position, sourceRow));
    }

    protected abstract boolean doTransform(IPointLocationReader source,
                                           int position,
                                           IRecordReader sourceRow);

  }

  /**
   * A base class for type safe int transformation procedures.
   */
  public abstract static class AIntegerTransformationProcedure implements ITransformProcedure {

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return Types.TYPE_INT;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      targetCell.writeInt(doTransform(source, position, sourceRow));
    }

    protected abstract int doTransform(IPointLocationReader source,
                                       int position,
                                       IRecordReader sourceRow);

  }

  /**
   * A base class for type safe long transformation procedures.
   */
  public abstract static class ALongTransformationProcedure implements ITransformProcedure {

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return Types.TYPE_LONG;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      targetCell.writeLong(doTransform(source, position, sourceRow));
    }

    protected abstract long doTransform(IPointLocationReader source,
                                        int position,
                                        IRecordReader sourceRow);

  }

  /**
   * A base class for type safe float transformation procedures.
   */
  public abstract static class AFloatTransformationProcedure implements ITransformProcedure {

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return Types.TYPE_FLOAT;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      targetCell.writeFloat(doTransform(source, position, sourceRow));
    }

    protected abstract float doTransform(IPointLocationReader source,
                                         int position,
                                         IRecordReader sourceRow);

  }

  /**
   * A base class for type safe double transformation procedures.
   */
  public abstract static class ADoubleTransformationProcedure implements ITransformProcedure {

    /** @see com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure#getTransformedType() */
    @Override
    public int getTransformedType() {
      return Types.TYPE_DOUBLE;
    }

    @Override
    public void doTransform(
        IPointLocationReader source,
        int position,
        IRecordReader sourceRow,
        IWritableCell targetCell) {
      targetCell.writeDouble(doTransform(source, position, sourceRow));
    }

    protected abstract double doTransform(IPointLocationReader source,
                                          int position,
                                          IRecordReader sourceRow);

  }

  @Override
  public boolean removeMeasure(final String measure) {
    boolean removed = removePrimitiveMeasure(measure) || removePostProcessedMeasure(measure);
    // The count mapping is kept, because point existence checks rely on the count column.
    if (!measure.equals("contributors.COUNT")) {
      // This mutates the mapping shared with results built without a fresh copy, such as
      // expandScope results.
      this.aggregateMeasures.mapping().remove(measure);
    }
    return removed;
  }

  protected boolean removePostProcessedMeasure(final String measure) {
    if (this.additionalStorage != null) {
      return this.additionalStorage.clearMeasure(measure);
    }
    return false;
  }

  protected boolean removePrimitiveMeasure(final String measure) {
    return this.aggregates.clearMeasure(measure);
  }

  /** Uses the input column aggregation if it exists, or a copy aggregation built from the {@code otherDataType} type. */
  public static IGenericAggregation extractCopyAggregationFunction(final IPositionalReader srcColumn,
                                                                   final int otherDataType) {
    // An aggregation attached to the source column is preferred, because it can copy that column's
    // values whatever their type.
    if (srcColumn instanceof LazyChunkedColumnWithAggregation lazyChunkedColumnWithAggregation) {
      final IGenericAggregation aggregation = lazyChunkedColumnWithAggregation.getAggregation();
      if (aggregation != null) {
        // If the column has a aggregation attached to it, use that one as it will work on any column
        return aggregation;
      }
    }
    // Otherwise a copy function for the declared type is used.
    return CopyFunction.createAggregation(otherDataType);
  }

  @Override
  public String toString() {
    return toString(this);
  }

  public static String toString(final IIterableAggregatesRetrievalResult result) {
    StringBuilder b = new StringBuilder();
    String empty = "EMPTY";
    // An empty result prints EMPTY without iterating.
    if (result.isEmpty()) {
      return "EMPTY";
    }
    result.forEachPoint(
        result.getMeasureIds(result.getMeasures().stream().toList()),
        (IPointProcedure) (pointReader, rowId) -> {
          b.append(pointReader).append(": {");
          boolean hasValue = false;
          for (String measure : result.getMeasures()) {
            int measureId = result.getMeasureId(measure);
            Object value;
            try {
              value = result.read(rowId, measureId);
            } catch (UnsupportedOperationException e) {
              // Reads that the column does not support print a placeholder instead of failing.
              value = "UNREACHEABLE";
            }
            if (value != null) {
              b.append(measure);
              b.append(" = ");
              b.append(value);
              b.append(", ");
              hasValue = true;
            }
          }
          if (hasValue) {
            int len = b.length();
            // This replaces the trailing ", " with "}". For example, "{a = 1, " becomes "{a = 1}".
            b.setCharAt(len - 2, '}');
            b.setLength(len - 1);
          } else {
            b.append('}');
          }
          b.append(System.lineSeparator());
          return true;
        }
    );
    final String toString = b.toString();
    // If no point had values, EMPTY is printed as well.
    return toString.isEmpty() ? empty : toString;
  }
}
