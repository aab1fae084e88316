package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.ReplicatedColumn;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.ReplicatedColumnDecorateArray;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.store.impl.EmptyAggregateStore;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;

import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link IAggregateStore} that replicates user measures from a local {@link IAggregateStore}.
 * Values are read from the wrapped {@link IAggregateStore local store}.
 *
 * <p>It requires to define the set of user measures in the target {@link AggregateStore global
 * store}, alongside the {@link IAggregateStore local store} from which the user measures are copied
 * and the replication factor.
 */
@SuppressWarnings({"PMD.AccessorClassGeneration", "deprecation"})
public class ReplicatedAggregateStore implements IAggregateStore {

  private static final long serialVersionUID = 1L;

  /** Local underlying {@link IAggregateStore}. This is the store that is read to retrieve values. */
  protected final IAggregateStore localStore;

  /**
   * Empty global {@link IAggregateStore} built from the global aggregated measures, without data.
   * This is the store that gives the structure of the replicated store.
   */
  protected final IAggregateStore emptyGlobalStore;

  /**
   * Replication factor.
   */
  protected final int factor;

  /**
   * The provider in which all the measures lie.
   */
  protected final IMeasuresProvider measuresProvider;

  /**
   * See {@link MeasuresUtil#cleanseMeasureName(String, boolean, String)}.
   */
  protected final String applicationId;

  /**
   * See {@link MeasuresUtil#cleanseMeasureName(String, boolean, String)}.
   */
  protected final boolean useApplicationMeasureNames;

  /**
   * The conversions of indices between the {@link #localStore} and {@link #emptyGlobalStore}.
   */
  private final TIntIntHashMap globalToLocalColumnIndex;

  /**
   * Reference counts per measure; a measure is only cleared from the {@link #localStore} once it
   * is no longer referenced.
   */
  private final Map<String, AtomicInteger> storeReferencesCounter;

  /**
   * Constructor.
   *
   * @param localStore source {@link IAggregateStore} from which the user measures are copied
   * @param globalAggregatedMeasures {@link IAggregatedMeasure} of the global {@link
   *     IAggregateStore store}
   * @param factor replication factor
   * @param measuresProvider {@link IMeasuresProvider} in which the measures lie
   * @param applicationId See {@link MeasuresUtil#cleanseMeasureName}.
   * @param useApplicationMeasureNames See {@link MeasuresUtil#cleanseMeasureName}.
   * @param storeReferencesCounter reference counts per measure, see {@link #clearMeasure}.
   */
  public ReplicatedAggregateStore(
      IAggregateStore localStore,
      List<IAggregatedMeasure> globalAggregatedMeasures,
      int factor,
      IMeasuresProvider measuresProvider,
      String applicationId,
      boolean useApplicationMeasureNames,
      Map<String, AtomicInteger> storeReferencesCounter) {

    this.storeReferencesCounter = storeReferencesCounter;
    // A replicated store must read from a store that holds data, so an empty local store is
    // rejected when assertions are enabled.
    assert !(localStore instanceof EmptyAggregateStore);
    this.localStore = localStore;

    this.factor = factor;
    this.measuresProvider = measuresProvider;

    this.applicationId = applicationId;
    this.useApplicationMeasureNames = useApplicationMeasureNames;

    // This store has capacity 0 and holds no data; it only supplies column names, indices, types
    // and aggregations for the global view.
    this.emptyGlobalStore =
        new AggregateStore(
            globalAggregatedMeasures, 0, true, Vectors.DEFAULT_BLOCK_SIZE);

    this.globalToLocalColumnIndex =
        createColumnMapping(
            localStore,
            this.emptyGlobalStore,
            applicationId,
            useApplicationMeasureNames,
            globalAggregatedMeasures);
  }

  /**
   * Returns a mapping from the set of columns of the empty global {@link IAggregateStore store} to
   * the set of columns of the local {@link IAggregateStore store}.
   *
   * @param localStore source {@link IAggregateStore} from which the user measures are copied
   * @param globalStore target {@link IAggregateStore} to which the local measures will be
   *     replicated
   * @param applicationId See {@link MeasuresUtil#cleanseMeasureName}.
   * @param useApplicationMeasureNames See {@link MeasuresUtil#cleanseMeasureName}.
   * @param globalAggregatedMeasures {@link IAggregatedMeasure} of the global {@link
   *     IAggregateStore store}
   * @return Mapping between the set of columns of the local {@link IAggregateStore store} and the
   *     set of columns of the empty global {@link IAggregateStore store}.
   */
  protected static TIntIntHashMap createColumnMapping(
      IAggregateStore localStore,
      IAggregateStore globalStore,
      String applicationId,
      boolean useApplicationMeasureNames,
      List<IAggregatedMeasure> globalAggregatedMeasures) {
    // Global column indices that have no mapping read back as -1.
    final TIntIntHashMap globalToLocalColumnIndex = new QIntIntHashMap(-1);
    for (IAggregatedMeasure globalAggregatedMeasure : globalAggregatedMeasures) {
      final String localName =
          MeasuresUtil.cleanseMeasureName(
              globalAggregatedMeasure.getName(), useApplicationMeasureNames, applicationId);
      // Local columns are looked up by the cleansed name, while global columns keep the raw
      // measure name, so the two stores may name the same measure differently.
      int srcColumnIdx = localStore.getColumnIndex(localName);
      if (srcColumnIdx < 0) {
        // contributors.COUNT has no ordinary column in the local store, so it is mapped to the
        // local count column.
        if (localName.equals("contributors.COUNT")) {
          srcColumnIdx = localStore.getCountColumnIndex();
        } else {
          throw new IxdaRoRuntimeException(
              "There is no column in the local store for the measure '"
                  + localName
                  + "'. Available columns are:"
                  + localStore.getColumnNames());
        }
      }
      final int targetColumnIdx = globalStore.getColumnIndex(globalAggregatedMeasure.getName());
      globalToLocalColumnIndex.put(targetColumnIdx, srcColumnIdx);
    }
    // Add COUNT if it is not among the global aggregated measures
    if (globalAggregatedMeasures.stream()
        .map(IOlapElement::getName)
        .noneMatch(measure -> measure.equals("contributors.COUNT"))) {
      final int srcColumnIdx = localStore.getCountColumnIndex();
      final int targetColumnIdx = globalStore.getCountColumnIndex();
      globalToLocalColumnIndex.put(targetColumnIdx, srcColumnIdx);
    }
    return globalToLocalColumnIndex;
  }

  @Override
  public boolean isTransient() {
    return true;
  }

  @Override
  public IAggregateStore deepCopy() {
    return AggregateStore.deepCopyAggregateStore(this);
  }

  @Override
  public IColumn<?> getColumn(int columnIndex) {
    // Each global row r reads local row r / factor. With factor 3, global rows 0, 1 and 2 all read
    // local row 0.
    return wrap(this.localStore.getColumn(this.globalToLocalColumnIndex.get(columnIndex)), factor);
  }

  /**
   * Wraps the local {@code column} to match the {@code factor}.
   *
   * @param factor Factor
   * @param column Column to be wrapped
   * @return Wrapped version of the column
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static IColumn<?> wrap(IColumn<?> column, int factor) {
    // A factor of 1 or less needs no replication, so the local column is returned unchanged.
    return factor <= 1
        ? column
        : column instanceof IDecoratedArray
            // a decorated column of the store is also a vector writer (the bounds of the class)
            ? new ReplicatedColumnDecorateArray(column, factor)
            : new ReplicatedColumn<>(column, factor);
  }

  @Override
  public int getColumnIndex(String columnName) {
    return this.emptyGlobalStore.getColumnIndex(columnName);
  }

  @Override
  public List<String> getColumnNames() {
    return this.emptyGlobalStore.getColumnNames();
  }

  @Override
  public String getColumnName(int columnIdx) {
    return this.emptyGlobalStore.getColumnName(columnIdx);
  }

  @Override
  public int getType(int columnIdx) {
    return this.emptyGlobalStore.getType(columnIdx);
  }

  @Override
  public int getColumnCount() {
    return this.emptyGlobalStore.getColumnCount();
  }

  @Override
  public String[] getColumnInputFieldNames(int columnIdx) {
    return this.emptyGlobalStore.getColumnInputFieldNames(columnIdx);
  }

  @Override
  public int getCountColumnIndex() {
    return this.emptyGlobalStore.getCountColumnIndex();
  }

  @Override
  public int getChunkSize() {
    return this.emptyGlobalStore.getChunkSize();
  }

  @Override
  public Set<String> getAvailableMeasures() {
    return this.emptyGlobalStore.getAvailableMeasures();
  }

  @Override
  public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
    return this.emptyGlobalStore.getColumnNamesAndAggregations();
  }

  @Override
  public boolean isNull(int row, int column) {
    // Every row-based read divides by factor and goes through the global-to-local column mapping.
    // For example, row 7 with factor 2 reads local row 3.
    return this.localStore.isNull(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public Object read(int row, int column) {
    return this.localStore.read(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public boolean readBoolean(int row, int column) {
    return this.localStore.readBoolean(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public int readInt(int row, int column) {
    return this.localStore.readInt(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public long readLong(int row, int column) {
    return this.localStore.readLong(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public double readDouble(int row, int column) {
    return this.localStore.readDouble(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public float readFloat(int row, int column) {
    return this.localStore.readFloat(row / factor, this.globalToLocalColumnIndex.get(column));
  }

  @Override
  public long count(int row) {
    return this.localStore.count(row / factor);
  }

  @Override
  public int capacity() {
    // The capacity is the local capacity times factor, which matches the row / factor reads. A
    // local capacity of 10 with factor 4 gives 40.
    return this.localStore.capacity() * this.factor;
  }

  @Override
  public IAggregateStore filterByName(Collection<String> selectedColumns) {
    final List<IMeasureMember> measures = new ArrayList<>();
    for (final String selectedMeasure : selectedColumns) {
      measures.add(this.measuresProvider.getMeasure(selectedMeasure));
    }
    return filterByMember(measures);
  }

  // A null or empty selection is rejected, and every selected member must be an aggregated
  // measure. A name the provider does not know would fail at this point.
  private IAggregateStore filterByMember(Collection<? extends IMeasureMember> selectedMeasures) {
    final int numSelectedMeasures = selectedMeasures == null ? 0 : selectedMeasures.size();
    if (numSelectedMeasures == 0) {
      throw new IllegalArgumentException("No measures are selected");
    }

    final List<IAggregatedMeasure> selectedMeasureByName = new ArrayList<>();
    for (IMeasureMember measure : selectedMeasures) {
      if (!(measure instanceof IAggregatedMeasure)) {
        throw new IllegalArgumentException(measure + " is not a " + IAggregatedMeasure.class);
      }
      selectedMeasureByName.add((IAggregatedMeasure) measure);
    }

    // Do not spawn a new ReplicatedAggregateStore backed by the empty store :
    // return a new one backed by the same local store.
    return new ReplicatedAggregateStore(
        this.localStore,
        selectedMeasureByName,
        this.factor,
        this.measuresProvider,
        this.applicationId,
        this.useApplicationMeasureNames,
        this.storeReferencesCounter);
  }

  @Override
  public IAggregateStore spawn(boolean isTransient) {
    // The new store is built from the global structure, not the local data, with a fixed chunk
    // size of 1024.
    return emptyGlobalStore.spawn(1_024, isTransient);
  }

  @Override
  public IAggregateStore spawn(int chunkSize, boolean isTransient) {
    return emptyGlobalStore.spawn(chunkSize, isTransient);
  }

  @Override
  public boolean clearMeasure(String measureName) {
    // The reference count is decremented atomically. The entry is removed when it reaches zero,
    // and only then is the measure cleared from the shared local store. A measure with no counter
    // entry also clears it right away.
    final AtomicInteger counter =
        this.storeReferencesCounter.computeIfPresent(
            measureName,
            (k, v) -> {
              if (v.decrementAndGet() == 0) {
                return null;
              }
              return v;
            });
    if (counter == null) {
      return localStore.clearMeasure(measureName);
    } else {
      return false;
    }
  }

  @Override
  public IAggregateStore combineWith(
      IAggregateStore[] otherStores,
      int[][] otherToThisPointIndexes,
      List<String> combinedMeasureNames,
      int combinedColumnsSize,
      boolean aggregateDuplicateAggregates) {
    // The store is read only: combining, binding and writing all throw.
    throw new UnsupportedOperationException(this + " is read only. clone() it first");
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   *
   * @param capacity ignored
   */
  @Override
  public int ensureCapacity(int capacity) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public IAggregationBinding bindSource(IPositionalReader source, int column) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public IAggregateStoreBinding bindSource(IColumnarTable source) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public IAggregationBinding bindAggregates(IPositionalReader aggregateSource, int column) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public IAggregateStoreBinding bindAggregates(IColumnarTable aggregateStore)
      throws IllegalArgumentException {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public IAggregateStoreBinding partialBindAggregates(
      IAggregateStore aggregateStore, boolean bindCount) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public void write(int row, int column, Object value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public void writeBoolean(int row, int column, boolean value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public void writeInt(int row, int column, int value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public void writeLong(int row, int column, long value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public void writeDouble(int row, int column, double value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws an {@link UnsupportedOperationException}.
   */
  @Override
  public void writeFloat(int row, int column, float value) {
    throw new UnsupportedOperationException();
  }
}
