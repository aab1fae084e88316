/*
 * Holds aggregated values in chunked columns, one column per aggregation, and gives each column a
 * user-facing name. Three name maps are kept in step with the aggregations and columns arrays. The
 * main constructor appends a "contributors.COUNT" column when no measure provides one, and the
 * count read from that column decides which rows hold data. Binding methods read from source
 * tables or other stores to fill or aggregate into these columns. combineWith builds a new store
 * from this one and others: it reuses this store's chunks, then runs copy bindings and then
 * aggregation bindings. A per-chunk bitmap of freed rows (unreachableRows) is resized with the
 * chunk count and released when a chunk is destroyed.
 */
package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.ITypedAggregatedElement;
import com.ixdaro.tech.aggregation.internal.impl.AggregationChunkFactoryUtil;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.chunkset.impl.AColumnStore;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.chunkset.impl.TombstoneColumn;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;
import com.ixdaro.tech.core.internal.util.ListUtil;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Store of aggregated elements.
 */
public class AggregateStore extends AColumnStore implements IAggregateStore {

  private static final long serialVersionUID = 1L;
  /**
   * Handle on the volatile unreachableRows field, used for the compare-and-set loop in
   * onDestroyCallback.
   */
  private static final VarHandle UNREACHABLE_ROWS_HANDLE;

  static {
    try {
      // The field is looked up by name and array type, so renaming unreachableRows or changing its
      // type makes class initialisation fail.
      UNREACHABLE_ROWS_HANDLE =
          MethodHandles.lookup()
              .findVarHandle(
                  AggregateStore.class, "unreachableRows", ChunkedBitmap[].class
              );
    } catch (final ReflectiveOperationException e) {
      // A lookup failure is rethrown as an initialiser error, so the class can't load at all
      // rather than running without the handle.
      throw new ExceptionInInitializerError(e);
    }
  }

  /** The default chunk capacity. */
  public static final int DEFAULT_CHUNK_SIZE = 1024;

  /** marker index to define here is no measure with the given name */
  public static final int NON_EXISTING_MEASURE = -1;



  // ============================================================= MEMBERS =============================================================


  /** The aggregations of the folder. */
  protected IGenericAggregation[] aggregations;
  /** The column views, one per aggregation. */
  protected AColumnStore.ColumnView<?>[] columns;

  /** The index of the count column. */
  protected int countColumnIndex;

  /** Mapping of the columns: difference with the mapping "aggregations", keys can be user readable names and not the actual mangled inputs of the aggregations */
  private TObjectIntHashMap<String> columnIndex;
  /** Mapping of the columns: difference with the mapping "aggregations", values can be user readable names and not the actual mangled inputs of the aggregations */
  private Map<Integer, String> indexToColumnName;
  /** The measure to column mapping. Normally, this mapping is redundant with columns/aggregations/columnIndex/indexToColumnName.
   The difference is that this map does not contain the columns that are used to compute the average of another measure.
   For example, for a measure m with an AVG aggregation the columns store contain both "m.SUM" and "m.COUNT" columns, but 'measureToColumnIndex' only contains "m" */
  private TObjectIntHashMap<String> measureToColumnIndex;

  /** The unreachable rows. */
  protected volatile ChunkedBitmap[] unreachableRows;

  /** The off-heap vector block size. */
  protected int vectorBlockSize;

  /** Columns of this store that are holding off heap vectors. */
  protected final TIntList offHeapVectors = new TIntArrayList();

  /** Creates an empty aggregate store. */
  public AggregateStore() {}

  /**
   * Create a new aggregate table with default chunk size and contents.
   *
   * @param measures the aggregate measure descriptions
   * @param isTransient whether the store is transient
   */
  public AggregateStore(final Collection<? extends IAggregatedElement> measures, boolean isTransient) {
    // Uses the default chunk size of 1024 and the default off-heap vector block size.
    this(measures, DEFAULT_CHUNK_SIZE, isTransient, Vectors.DEFAULT_BLOCK_SIZE);
  }

  /**
   * @param measures          the aggregate measure descriptions
   * @param chunkSize         the chunk size to use
   * @param isTransient       whether the chunkset is transient
   * @param vectorBlockSize   the off-heap vector block size in bytes
   */
  public AggregateStore(final Collection<? extends IAggregatedElement> measures, final int chunkSize, final boolean isTransient, final int vectorBlockSize) {
    // The superclass holds the chunk size and the transient flag.
    super(chunkSize, isTransient);
    final int numMeasures = measures.size();
    // The map returns NON_EXISTING_MEASURE (-1) for unknown names, which the duplicate check below
    // and getColumnIndex both rely on.
    this.columnIndex = new QObjectIntMap<>(NON_EXISTING_MEASURE, numMeasures);
    this.indexToColumnName = new HashMap<>(numMeasures);
    this.measureToColumnIndex = new QObjectIntMap<>(NON_EXISTING_MEASURE, numMeasures);
    this.vectorBlockSize = vectorBlockSize;

    // columnCount is both the number of columns assigned so far and the index of the next one, so
    // measures get indices 0..n-1 in the collection's iteration order.
    int columnCount = 0;
    IGenericAggregation[] aggregationsArray = new IGenericAggregation[numMeasures];
    for (final IAggregatedElement am : measures) {
      final String aggregateName = am.getName();

      // A name seen twice is rejected; the first occurrence has already been put, so get no longer
      // returns -1.
      if (this.columnIndex.get(aggregateName) != NON_EXISTING_MEASURE) {
        throw new IllegalStateException("The measure " + aggregateName + " has already been defined");
      }

      // The aggregation is built from the measure's function, field names and source types.
      aggregationsArray[columnCount] = retrieveAggregation(am);
      this.columnIndex.put(aggregateName, columnCount);
      this.indexToColumnName.put(columnCount, aggregateName);
      // At this point all three maps hold the same name/index pairs; only the other constructors
      // and combineWith let them differ.
      this.measureToColumnIndex.put(aggregateName, columnCount);

      columnCount++;

    }

    // If a measure is itself named "contributors.COUNT", its column is reused as the count column.
    // Example: measures ["a", "contributors.COUNT"] give count index 1 and no extra column.
    int countColumnIndexCandidate = this.measureToColumnIndex.get("contributors.COUNT");
    if (countColumnIndexCandidate == NON_EXISTING_MEASURE) {
      // In this constructor both maps hold the same keys, so this second lookup gives the same
      // answer as the first.
      countColumnIndexCandidate = this.columnIndex.get("contributors.COUNT");
    }
    // (in most cases) the count column is not part of the measures.
    // => create a dummy count aggregation in the store, consuming itself as a source
    if (countColumnIndexCandidate == NON_EXISTING_MEASURE) {
      // The registered COUNT function is cast to IAggregationFunction; any other implementation
      // would fail here with a ClassCastException.
      final IAggregationFunction countFunction = (IAggregationFunction) IGenericAggregationFunction.getFunction("COUNT");
      // The count aggregation lists its own column name as its only source, typed as long.
      final IGenericAggregation countAgg = countFunction.createAggregation(Collections.singletonList("contributors.COUNT"), new int[]{Types.TYPE_LONG});
      // The count column is appended after every measure. Example: with 3 measures it gets index 3
      // and columnCount becomes 4.
      countColumnIndexCandidate = columnCount++;
      this.measureToColumnIndex.put("contributors.COUNT", countColumnIndexCandidate);
      this.columnIndex.put("contributors.COUNT", countColumnIndexCandidate);
      this.indexToColumnName.put(countColumnIndexCandidate, "contributors.COUNT");
      // The array was sized for the measures only, so it grows by one slot to make room for the
      // appended count aggregation.
      if (aggregationsArray.length < columnCount) {
        aggregationsArray = Arrays.copyOf(aggregationsArray, columnCount);
      }
      aggregationsArray[countColumnIndexCandidate] = countAgg;
    }
    this.countColumnIndex = countColumnIndexCandidate;


    // To fit
    this.aggregations = columnCount != aggregationsArray.length ? Arrays.copyOf(aggregationsArray, columnCount) : aggregationsArray;

    // Records which columns aggregate into off-heap vectors; only this constructor fills
    // offHeapVectors.
    for (int i = 0; i < this.aggregations.length; i++) {
      final int aggregatedDataType = this.aggregations[i].getAggregatedDataType();
      if (Types.isOffHeapVector(aggregatedDataType)) {
        this.offHeapVectors.add(i);
      }
    }
    // createColumns reads this.aggregations, so it must run after that array is assigned.
    this.columns = createColumns(columnCount);
  }












  /**
   * Private constructor for an empty {@link AggregateStore}, used when combining stores.
   */
  private AggregateStore(final int chunkSize, final boolean isTransient, int vectorBlockSize) {
    // Leaves the maps, aggregations and columns unset; combineWith fills them in on the new
    // instance.
    super(chunkSize, isTransient);
    this.vectorBlockSize = vectorBlockSize;
  }

  /** Constructor for a spawned chunkset. */
  protected AggregateStore(
      AggregateStore toClone,
      final int chunkSize,
      boolean isTransient
  ) {
    super(chunkSize, isTransient);
    // The array is cloned but the aggregation objects inside it are shared with the source store.
    this.aggregations = toClone.aggregations.clone();
    this.vectorBlockSize = toClone.vectorBlockSize;
    // Fresh map instances, so renaming or adding entries in the spawned store doesn't change the
    // source store's maps.
    this.columnIndex = new TObjectIntHashMap<>(toClone.columnIndex);
    this.indexToColumnName = new HashMap<>(toClone.indexToColumnName);
    this.measureToColumnIndex = new TObjectIntHashMap<>(toClone.measureToColumnIndex);
    this.countColumnIndex = toClone.countColumnIndex;

    // Only new column views are created, so the spawned store starts with the same layout but
    // holds no data.
    this.columns = createColumns(toClone.columns.length);
  }




  /**
   * Builds a store whose column c is column selectedColumns[c] of toClone, with the same
   * aggregation object and name. Example: selectedColumns [2, 0] maps toClone's columns 2 and 0 to
   * new columns 0 and 1.
   */
  protected AggregateStore(AggregateStore toClone,
                           int inputChunkSize,
                           int[] selectedColumns,
                           TObjectIntMap<String> filterMeasureToColumnIndex,
                           boolean isTransient) {
    super(inputChunkSize, isTransient);
    this.vectorBlockSize = toClone.vectorBlockSize;

    //each selected column gets mapped to an index on the new chunk set
    //the values are copied blindly
    final int numSelectedColumns = selectedColumns.length;
    aggregations = new IGenericAggregation[numSelectedColumns];
    columnIndex = new QObjectIntMap<>(NON_EXISTING_MEASURE, numSelectedColumns);
    indexToColumnName = new HashMap<>(numSelectedColumns);
    for(int c = 0; c < numSelectedColumns; ++c) {
      int selectedColumn = selectedColumns[c];
      aggregations[c] = toClone.aggregations[selectedColumn];
      String measureName = toClone.indexToColumnName.get(selectedColumn);
      columnIndex.put(measureName, c);
      indexToColumnName.put(c, measureName);
      // The count column keeps its role under its new position.
      if (selectedColumn == toClone.countColumnIndex) {
        countColumnIndex = c;
      }
    }
    if(countColumnIndex < 0) {
      throw new IllegalArgumentException("The count column must be selected");
    }
    measureToColumnIndex = new QObjectIntMap<>(NON_EXISTING_MEASURE, numSelectedColumns);
    // Only the names in the filter map are used; each name's index comes from the new columnIndex,
    // and a name that no selected column carries throws.
    filterMeasureToColumnIndex.forEachEntry((measureName, filterColumnIdx) -> {
      int spawnColumnIdx = columnIndex.get(measureName);
      if(spawnColumnIdx < 0) {
        throw new IllegalStateException("Missing measure: " + measureName);
      }
      measureToColumnIndex.put(measureName,spawnColumnIdx);
      return true;
    });


    // Column views are created after the aggregations array is filled, because createColumns reads
    // it.
    this.columns = createColumns(numSelectedColumns);
  }

  /**
   * When a typed element supplies field types, those are used as source types. Otherwise the
   * element's single data type is repeated once per field name. Example: 3 field names with data
   * type T give {T, T, T}.
   */
  private static IGenericAggregation retrieveAggregation(final IAggregatedElement measure) {
    final int[] sourceTypes;
    if(measure instanceof ITypedAggregatedElement && ((ITypedAggregatedElement)measure).getFieldTypes() != null) {
      sourceTypes = ((ITypedAggregatedElement)measure).getFieldTypes();
    } else {
      sourceTypes = IntStream.generate(measure::getDataType).limit(measure.getFieldNames().size()).toArray();
    }
    return measure.getAggregationFunction().createAggregation(measure.getFieldNames(), sourceTypes);
  }

  /**
   * Array-typed aggregations get vector allocation settings built from this store's block size and
   * the content type of that array type. Every other type gets null.
   */
  protected IAllocationSettings createAllocSettingsFromAggregation(IGenericAggregation agg) {
    final int aggType = agg.getAggregatedDataType();
    if (Types.isArray(aggType)) {
      return VectorsAllocationSettings.create(this.vectorBlockSize, ContentType.fromType(aggType));
    }
    return null;
  }



  /** @return whether this store is transient */
  @Override
  public boolean isTransient() {
    // Returns the flag held by the superclass, set at construction or forced to true by
    // readExternal.
    return isTransient;
  }

  /** @return the off-heap vectors fields of this store. */
  @Override
  public TIntList getOffHeapVectorFields() {
    // Returns the live list, not a copy, so callers must not change it.
    return this.offHeapVectors;
  }

  /**
   * Creates an empty store with the same columns as this one.
   *
   * @param chunkSize the chunk size of the new store
   * @param isTransient whether the new store is transient
   * @return a new store
   */
  @Override
  public AggregateStore spawn(int chunkSize, boolean isTransient) {
    // The new store takes its layout from this one but none of its rows.
    return new AggregateStore(
        this,
        chunkSize,
        isTransient
    );
  }

  @Override
  public IAggregateStore spawn(boolean isTransient) {
    // Uses the default chunk size of 1024.
    return spawn(DEFAULT_CHUNK_SIZE, isTransient);
  }

  /**
   * Builds a new store with the requested measures plus the count column. It first takes the
   * matching columns of this store, in this store's column order. Then it walks each other store's
   * columns and either binds them to an existing result column or appends a new one. The result
   * shares this store's chunks for common columns, and finally runs every copy binding and then
   * every aggregation binding.
   */
  @Override
  public AggregateStore combineWith(IAggregateStore[] otherStores,
                                    int[][] otherToThisPointIndex,
                                    List<String> combinedMeasureNames,
                                    int combinedColumnsSize,
                                    boolean aggregateDuplicateAggregates) {
    // An empty request is rejected before anything is allocated.
    if (combinedMeasureNames.isEmpty()) {
      throw new IllegalStateException("No combined measures specified");
    }
    final List<String> resultMeasureNames = new ArrayList<>(combinedMeasureNames);
    // The count column is always carried into the result, because the bindings below skip rows
    // whose count is 0.
    if (!combinedMeasureNames.contains("contributors.COUNT")) {
      resultMeasureNames.add("contributors.COUNT");
    }
    final int numAggregations = resultMeasureNames.size();

    // Starts from an empty store with this store's chunk size, transient flag and block size.
    AggregateStore result = new AggregateStore(getChunkSize(), isTransient, vectorBlockSize);
    // Uses the same no-entry value as this store's map, so the putIfAbsent test below can compare
    // against it.
    result.columnIndex = new QObjectIntMap<>(columnIndex.getNoEntryValue(), numAggregations);
    result.indexToColumnName = new HashMap<>(numAggregations);
    // Sized for every requested name; slots are filled as names are found in this store or in the
    // other stores.
    result.columns = new AColumnStore.ColumnView[numAggregations];
    result.aggregations = new IGenericAggregation[numAggregations];
    int aggIdx = 0;
    final int numAgg = this.aggregations.length;
    for(int a = 0; a < numAgg; ++a) {
      final IGenericAggregation agg = this.aggregations[a];
      final String measureName = this.indexToColumnName.get(a);
      // Result indices are packed in this store's order. Example: this store [a, b,
      // contributors.COUNT] with request [b] gives b at 0 and contributors.COUNT at 1.
      if(resultMeasureNames.contains(measureName)) {
        result.columnIndex.put(measureName, aggIdx);
        result.indexToColumnName.put(aggIdx, measureName);
        result.aggregations[aggIdx] = agg;
        // User-defined aggregations need a composite column built with the terminate function and
        // buffer types.
        if (agg instanceof IUserDefinedAggregation) {
          final IUserDefinedAggregation udagg = (IUserDefinedAggregation) agg;
          result.columns[aggIdx] = result.wrapCompositeColumn(
              aggIdx,
              createAllocSettingsFromAggregation(udagg),
              udagg.getTerminateFunction(),
              udagg.getBufferTypes()
          );
        } else {
          result.columns[aggIdx] = result.wrapColumn(
              aggIdx,
              createAllocSettingsFromAggregation(agg)
          );
        }
        // Moves the count column's role to its position in the result.
        if(a == this.countColumnIndex) {
          result.countColumnIndex = aggIdx;
        }
        ++aggIdx;
      }
    }

    final List<CombiningCopyBinding> copyBindings = new ArrayList<>();
    final Map<String, CombiningAggregationBinding> aggBindings = new HashMap<>();
    final int numStores = otherStores.length;
    for(int s = 0; s < numStores; ++s) {
      final IAggregateStore otherStore = otherStores[s];
      // Checked only when assertions are enabled.
      assert otherStore.isTransient();
      Map<String, IGenericAggregation> aggregationsByName = otherStore.getColumnNamesAndAggregations();
      final int numOtherColumns = otherStore.getColumnCount();
      for(int c = 0; c < numOtherColumns; ++c) {
        final String measureName = otherStore.getColumnName(c);
        // agg is null when the name wasn't requested or the other store has no aggregation under
        // that name; such columns are skipped.
        final IGenericAggregation agg = resultMeasureNames.contains(measureName) ?
            aggregationsByName.get(measureName) :
            null;
        if(agg != null) {
          // putIfAbsent returns the existing index, or the no-entry value after reserving aggIdx,
          // so a single call both tests for the name and claims a slot for a new one.
          int existingColumnIdx = result.columnIndex.putIfAbsent(
              measureName, aggIdx
          );
          if(existingColumnIdx != result.columnIndex.getNoEntryValue()) {
            final IColumn<?> resultColumn = result.getColumn(existingColumnIdx);
            final IColumn<?> otherColumn = otherStore.getColumn(c);
            // The aggregation already registered in the result for this name, coming from this
            // store or from an earlier other store.
            final IGenericAggregation aggSource = result.aggregations[result.columnIndex.get(measureName)];
            IAggregationBinding b;
            // a history aggregation only binds through the existing aggregation when that one is not a history aggregation
            if (agg instanceof HistoryAggregation && !(aggSource instanceof HistoryAggregation)) {
              b = aggSource.bindAggregates(otherColumn, resultColumn);
            } else {
              // In every other case the other store's own aggregation builds the binding from its
              // column to the result column.
              b = agg.bindAggregates(otherColumn, resultColumn);
            }

            // In aggregate mode, rows already filled for this name are merged with the other
            // store's rows instead of being overwritten.
            if(aggregateDuplicateAggregates) {
              CombiningAggregationBinding combinedBinding = aggBindings.get(measureName);
              if(combinedBinding == null) {
                // A name that first came from this store starts with this store as initial store
                // and a null row map, so its rows are taken to be at the same positions in the
                // result.
                combinedBinding = new CombiningAggregationBinding(combinedColumnsSize, agg, this, null);
                aggBindings.put(measureName, combinedBinding);
              }
              combinedBinding.addStore(otherStore, b, otherToThisPointIndex[s]);
            } else {
              // In copy mode, stores that write the same target row overwrite each other in the
              // order of otherStores.
              copyBindings.add(new CombiningCopyBinding(
                  b,
                  otherStore,
                  otherToThisPointIndex[s]
              ));
            }
          } else {
            // The index aggIdx was already reserved in columnIndex by the putIfAbsent above.
            result.indexToColumnName.put(aggIdx, measureName);
            result.aggregations[aggIdx] = agg;
            AColumnStore.ColumnView<?> resultColumn;
            if (agg instanceof IUserDefinedAggregation) {
              final IUserDefinedAggregation udagg = (IUserDefinedAggregation) agg;
              resultColumn = result.wrapCompositeColumn(
                  aggIdx,
                  createAllocSettingsFromAggregation(udagg),
                  udagg.getTerminateFunction(),
                  udagg.getBufferTypes()
              );
            } else {
              resultColumn = result.wrapColumn(
                  aggIdx,
                  createAllocSettingsFromAggregation(agg)
              );
            }
            result.columns[aggIdx] = resultColumn;

            final IColumn<?> otherColumn = otherStore.getColumn(c);
            // Copies this store's column into the newly appended result column.
            IAggregationBinding binding = agg.bindAggregates(otherColumn, resultColumn);
            copyBindings.add(new CombiningCopyBinding(
                binding,
                otherStore,
                otherToThisPointIndex[s]
            ));

            // aggIdx advances only for newly appended columns, never for names that were already
            // present.
            ++aggIdx;

            //the combining binding of a column first seen in this store starts from this store
            //rather than from the initial store
            aggBindings.put(
                measureName,
                new CombiningAggregationBinding(combinedColumnsSize, agg, otherStore, otherToThisPointIndex[s])
            );
          }
        }
      }
    }

    // Only the requested names are mapped; an appended count column stays out unless it was
    // requested, and a name found in no store maps to -1.
    result.measureToColumnIndex = new QObjectIntMap<>(measureToColumnIndex.getNoEntryValue(), numAggregations);
    for (String measureName : combinedMeasureNames) {
      final int columnIdx = result.getColumnIndex(measureName);
      result.measureToColumnIndex.put(measureName, columnIdx);
    }

    //already allocate all chunks;
    result.chunks = result.expandChunks(this.chunks, this.columnIndex);
    //make sure at least 'capacity' number of points is present so that binding.copy works
    result.ensureCapacity(combinedColumnsSize);



    // Copies must run before aggregations: for a name first seen in another store, the aggregation
    // binding merges later stores into rows that this copy has already filled. In copy mode, the
    // aggregation bindings have no source stores and do nothing.
    for(CombiningCopyBinding copyBinding : copyBindings) {
      copyBinding.perform();
    }

    // Each aggregation binding writes to the column of its own name, so the map's iteration order
    // doesn't change the result.
    for(CombiningAggregationBinding aggBinding : aggBindings.values()) {
      aggBinding.perform();
    }

    return result;
  }

  @Override
  public boolean clearMeasure(final String measureName) {
    // The count column can't be cleared, because row presence depends on it.
    if (measureName.equals("contributors.COUNT")) {
      return false;
    }
    // -1 for an unknown name, reported as false without changing anything.
    final int position = getColumnIndex(measureName);
    if (position < 0) {
      return false;
    }
    // Clear the aggregation and the column for each chunk
    this.columns[position] = TombstoneColumn.INSTANCE;
    // chunks may be null when no chunk has been allocated yet.
    if (this.chunks != null) {
      for (final ChunkSet chunk : this.chunks) {
        // Frees each chunk's data for this column; the column view is already replaced by the
        // tombstone.
        chunk.getColumn(position).destroy();
      }
    }
    // The name stays mapped in columnIndex and the column count doesn't change, while getType
    // reports TYPE_OBJECT for this column from now on.
    this.aggregations[position] = null;

    return true;
  }

  /**
   * Class that binds an aggregate store to another, copying the data of the source store into the result store when performed.
   */
  protected static class CombiningCopyBinding {

    /**
     * The source aggregate store to copy aggregates from.
     */
    protected final IAggregateStore sourceStore;

    /**
     * The actual copy binding between the result store and the other store at hands.
     */
    protected final IAggregationBinding binding;

    /**
     * Integer array between original store points ids and the target rows ids in the result store.
     */
    protected final int[] sourceStoreToResultPointIndex;

    /**
     * The row map sends each source row to its target row in the result.
     */
    public CombiningCopyBinding(IAggregationBinding binding,
                                IAggregateStore sourceStore,
                                int[] sourceStoreToResultPointIndex) {
      this.binding = binding;
      this.sourceStore = sourceStore;
      this.sourceStoreToResultPointIndex = sourceStoreToResultPointIndex;
    }

    /**
     * Rows with a zero count hold no data and are skipped. The loop stops at the shorter of the
     * store's capacity and the row map. Example: capacity 2048 and a map of length 1500 visit rows
     * 0..1499.
     */
    public void perform() {
      final IAggregateStore store = sourceStore;
      final int[] otherToResultPointIndex = sourceStoreToResultPointIndex;
      final int maxRow = Math.min(store.capacity(), otherToResultPointIndex.length);
      for (int row = 0; row < maxRow; ++row) {
        if (store.count(row) != 0) {
          binding.copy(row, otherToResultPointIndex[row]);
        }
      }
    }
  }


  /**
   * Class that binds an aggregate store to another, aggregating the data of the source store with any data that may already
   * be present in the result store, and copying the source store data into the result store otherwise.
   */
  protected static class CombiningAggregationBinding {

    /**
     * Result store capacity.
     */
    protected final int resultCapacity;

    /**
     * Currently considered aggregation.
     */
    protected final IGenericAggregation aggregation;

    /**
     * Initial store.
     */
    protected final IAggregateStore initialStore;
    /**
     * Integer array between initial store points ids and the target rows ids in the result store,
     * or {@code null} when the rows are the same.
     */
    protected final int[] initialStoreToResultPointIndex;

    /**
     * Source store to aggregate from.
     */
    protected final List<IAggregateStore> sourceStores;

    /**
     * The actual aggregation bindings between the result store and the other store at hands.
     */
    protected final List<IAggregationBinding> bindings = new ArrayList<>();

    /**
     * List of integer arrays between current source store points ids and the target rows ids in
     * the result store.
     */
    protected final List<int[]> sourceStoresToResultPointIndex = new ArrayList<>();

    /**
     * For each source store, the result rows already holding data before that store is applied.
     */
    protected final List<Bitmap> sourceStoresAggregateBitmaps = new ArrayList<>();

    /**
     * store is the store whose data is already in the result for this column; a null row map means
     * its rows sit at the same positions in the result.
     */
    public CombiningAggregationBinding(int resultCapacity,
                                       IGenericAggregation aggregation,
                                       IAggregateStore store,
                                       int[] storeToResultPointIndex) {
      this.sourceStores = new ArrayList<>();
      this.resultCapacity = resultCapacity;
      this.aggregation = aggregation;
      this.initialStore = store;
      this.initialStoreToResultPointIndex = storeToResultPointIndex;
    }

    /**
     * Builds the set of result rows that hold data before the next source store is applied. The
     * first bitmap is sized from that store's capacity. Each later bitmap starts as a copy of the
     * previous one, sized for the result capacity, so the bitmaps are cumulative.
     */
    protected void generateAggregationBitmap(IAggregateStore store, int[] storeToResultPointIndex) {
      final Bitmap aggBitmap;
      if(sourceStoresAggregateBitmaps.isEmpty()) {
        aggBitmap = new Bitmap(Bitmap.computeTargetCapacity(store.capacity()));
      } else {
        aggBitmap = new Bitmap(ListUtil.getLast(sourceStoresAggregateBitmaps), Bitmap.computeTargetCapacity(resultCapacity));
      }
      sourceStoresAggregateBitmaps.add(aggBitmap);
      // With a row map, the mapped target row is marked; without one, the store's own row index is
      // marked.
      if(storeToResultPointIndex != null) {
        final int maxRow = Math.min(store.capacity(), storeToResultPointIndex.length);
        for (int row = 0; row < maxRow; ++row) {
          if (store.count(row) != 0) {
            aggBitmap.set(storeToResultPointIndex[row]);
          }
        }
      } else {
        final int maxRow = store.capacity();
        for (int row = 0; row < maxRow; ++row) {
          if (store.count(row) != 0) {
            aggBitmap.set(row);
          }
        }
      }
    }

    /**
     * Before store i is added, a bitmap is built from the store applied just before it (the
     * initial store for i = 0). So bitmap i covers every earlier contributor. Example: initial A,
     * then add B and C: bitmap 0 holds A's rows, bitmap 1 holds A's and B's rows.
     */
    public void addStore(final IAggregateStore store,
                         final IAggregationBinding binding,
                         final int[] otherToResultPointIndex) {
      final IAggregateStore prevStore = ListUtil.getLast(sourceStores);
      if(prevStore == null) {
        //need to keep track of points for which the initial store has data
        //thanks to the aggregation bitmap
        generateAggregationBitmap(this.initialStore, this.initialStoreToResultPointIndex);
      } else {
        generateAggregationBitmap(prevStore, ListUtil.getLast(sourceStoresToResultPointIndex));
      }
      bindings.add(binding);
      sourceStores.add(store);
      sourceStoresToResultPointIndex.add(otherToResultPointIndex);
    }

    /**
     * For each source store in the order added, a row with data is aggregated into its target when
     * that target is in the store's bitmap, and copied into it otherwise.
     */
    public void perform() {
      final int numStores = sourceStores.size();
      for(int i = 0; i < numStores; ++i) {
        final IAggregateStore store = sourceStores.get(i);
        final IAggregationBinding binding = bindings.get(i);
        final int[] storeToResultPointIdx = sourceStoresToResultPointIndex.get(i);
        final IBitmap aggBitmap = sourceStoresAggregateBitmaps.get(i);

        // Source stores always come with a row map, so it is read here without a null check.
        final int maxRow = Math.min(store.capacity(), storeToResultPointIdx.length);
        for (int row = 0; row < maxRow; ++row) {
          if (store.count(row) != 0) {
            final int targetRow = storeToResultPointIdx[row];
            if (aggBitmap.get(targetRow)) {
              binding.aggregate(row, targetRow);
            } else {
              binding.copy(row, targetRow);
            }
          }
        }

      }
    }
  }

  /**
   * A store with no allocated chunks stays without chunks.
   */
  protected ChunkSet[] expandChunks(ChunkSet[] toExpand, TObjectIntMap<String> toExpandColumnIndex) {
    if(toExpand == null) {
      return null;
    }
    ChunkSet[] result = new ChunkSet[toExpand.length];
    for(int i = 0; i < toExpand.length; ++i) {
      result[i] = expandChunkSet(toExpand[i], toExpandColumnIndex);
    }
    return result;
  }

  /**
   * Reads this.aggregations[0..numColumns), so that array must be set first. User-defined
   * aggregations get composite columns and all others plain ones.
   */
  protected AColumnStore.ColumnView<?>[] createColumns(int numColumns) {
    AColumnStore.ColumnView<?>[] columnViews = new AColumnStore.ColumnView[numColumns];
    for(int c = 0; c < numColumns; ++c) {
      if (this.aggregations[c] instanceof IUserDefinedAggregation) {
        IUserDefinedAggregation udagg = (IUserDefinedAggregation) this.aggregations[c];
        columnViews[c] = wrapCompositeColumn(c,
            createAllocSettingsFromAggregation(udagg),
            udagg.getTerminateFunction(),
            udagg.getBufferTypes());
      } else {
        columnViews[c] = wrapColumn(c, createAllocSettingsFromAggregation(this.aggregations[c]));
      }
    }
    return columnViews;
  }

  /**
   * @return The vector allocation block size in bytes.
   */
  public int getVectorBlockSize() {
    return this.vectorBlockSize;
  }

  /**
   * Return the array of chunksets of this store
   *
   * @return The chunksets of the store
   */
  public ChunkSet[] getChunks() {
    // Returns the live array, not a copy.
    return this.chunks;
  }

  /**
   * Keeps unreachableRows the same length as the chunk array. Existing bitmaps are kept and new
   * empty ones are made for added chunks. Arrays.copyOf drops trailing ones when shrinking.
   * Example: 2 to 5 chunks keeps bitmaps 0 and 1 and creates 2, 3 and 4.
   */
  @Override
  protected void unsafeSetChunkCount(int numChunks) {
    super.unsafeSetChunkCount(numChunks);

    final ChunkedBitmap[] oldChunks = unreachableRows;
    final int numOldChunks = (oldChunks != null) ? oldChunks.length : 0;

    final ChunkedBitmap[] newChunks = (oldChunks != null) ?
        Arrays.copyOf(oldChunks, numChunks) :
        new ChunkedBitmap[numChunks];
    if(numChunks > numOldChunks) {
      for (int c = numOldChunks; c < numChunks; ++c) {
        newChunks[c] = new ChunkedBitmap(getChunkSize());
      }
    }
    // The new array is fully built before this volatile write publishes it.
    this.unreachableRows = newChunks;
  }


  @Override
  protected ChunkSet allocateChunkSet() {
    // The chunk size is a power of two taken from chunkOrder, e.g. order 10 gives 1024.
    final int chunkSize = 1 << this.chunkOrder;
    return new ChunkSet(
        createChunkFactories(),
        chunkSize,
        this.columnIndex.size()
    );
  }

  /**
   * @return The array of chunk factories
   */
  @Override
  protected IChunkFactory<?>[] createChunkFactories() {
    // One factory per column view, using that column's allocation settings.
    final IChunkFactory<?>[] result = new IChunkFactory<?>[this.columns.length];
    for(int i = 0; i < result.length; ++i) {
      result[i] = createChunkFactory(i, true);
    }
    return result;
  }

  /**
   * Creates a chunk factory for the give aggregation index
   *
   * @param aggregationIndex The index of the aggregation to find the factory of
   * @param useSettings Whether or not to use the allocation settings
   * @return A factory
   */
  protected IChunkFactory<?> createChunkFactory(int aggregationIndex, boolean useSettings) {
    // Without settings, a null allocation is passed to the factory lookup.
    final IAllocationSettings allocations = (useSettings) ? columns[aggregationIndex].getAllocationSettings() : null;

    return AggregationChunkFactoryUtil.
        getChunkFactory(this.aggregations[aggregationIndex], this.isTransient, allocations);
  }

  /**
   * @param chunkSetToExpand A chunk set that needs to be expanded
   * @return the newly created expanded chunk set (its chunk size is the same, but has more columns to match
   * the columns of this store
   */
  protected ChunkSet expandChunkSet(ChunkSet chunkSetToExpand, TObjectIntMap<String> toExpandColumnIndex) {
    // For each column of this store, takes the input's chunk that has the same name, or creates a
    // fresh chunk. Example: input {a:0, contributors.COUNT:1} with columns [a, b,
    // contributors.COUNT] reuses chunk 0, creates b, and reuses chunk 1.
    final IChunk<?>[] expandedChunks = new IChunk[this.aggregations.length];

    int chunkSize = 1 << this.chunkOrder;
    final int numAgg = this.aggregations.length;
    for(int a = 0; a < numAgg; ++a) {
      final String measureName = this.indexToColumnName.get(a);
      final int inputChunkIdx = toExpandColumnIndex.get(measureName);
      if(inputChunkIdx != toExpandColumnIndex.getNoEntryValue()) {
        // The input's chunk is used directly rather than copied into a newly allocated one.
        expandedChunks[a] = chunkSetToExpand.getColumn(inputChunkIdx);
      } else {
        expandedChunks[a] = createChunkFactory(a, true).createChunk(chunkSize);
      }
    }
    return new ChunkSet(
        createChunkFactories(),
        expandedChunks,
        chunkSize
    );
  }






  // ============================================================ COLUMN STORE ================================================
  @Override
  public int getColumnCount() {
    // Counts every column, including the count column and columns emptied by clearMeasure.
    return this.aggregations.length;
  }

  @Override
  public int getColumnIndex(final String columnName) {
    // Returns -1 for an unknown name when the map was built with NON_EXISTING_MEASURE.
    return this.columnIndex.get(columnName);
  }

  @Override
  public String getColumnName(final int columnIdx) {
    return this.indexToColumnName.get(columnIdx);
  }

  @Override
  public int getType(int columnIdx) {
    final IGenericAggregation aggregation = this.aggregations[columnIdx];
    // A column emptied by clearMeasure has a null aggregation and reports TYPE_OBJECT.
    return aggregation != null ? aggregation.getAggregatedDataType() : Types.TYPE_OBJECT;
  }

  @Override
  public List<String> getColumnNames() {
    // An immutable snapshot whose order follows the map's iteration, not necessarily the column
    // order.
    return List.copyOf(this.indexToColumnName.values());
  }

  @Override
  public AColumnStore.ColumnView<?> getColumn(final int columnIndex) {
    return this.columns[columnIndex];
  }

  @Override
  public String[] getColumnInputFieldNames(final int columnIdx) {
    return this.aggregations[columnIdx].getSourceIdentifiers().toArray(new String[0]);
  }

  @Override
  public Set<String> getAvailableMeasures() {
    // Excludes helper columns such as the SUM and COUNT parts of an average; the returned set
    // can't be changed through this view.
    return Collections.unmodifiableSet(this.measureToColumnIndex.keySet());
  }


  @Override
  public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
    // Built from columnIndex, so it includes the count column, and a cleared column maps to a null
    // aggregation.
    final Map<String, IGenericAggregation> result = new HashMap<>(columnIndex.size());
    columnIndex.forEachEntry((name, id) -> {
      result.put(name, this.aggregations[id]);
      return true;
    });
    return result;
  }

  @Override
  public long count(final int row) {
    // Goes through readLong, so the same fencing as any other read applies.
    return readLong(row, this.countColumnIndex);
  }

  @Override
  public int getCountColumnIndex() {
    return this.countColumnIndex;
  }



  @Override
  public IAggregateStore filterByName(final Collection<String> selectedColumns) {
    // A null or empty selection is rejected.
    final int numSelectedMeasures = selectedColumns == null ? 0 : selectedColumns.size();
    if (numSelectedMeasures == 0) {
      throw new IllegalArgumentException("No measures are selected");
    }
    final int numStoreMeasures = getColumnCount();
    final int[] storeToFilterMapping = new int[numStoreMeasures];
    final TIntList filterToStoreMapping = new TIntArrayList(numSelectedMeasures);
    // -1 marks store columns that are not selected yet.
    Arrays.fill(storeToFilterMapping, -1);
    final TObjectIntHashMap<String> filterMeasureToColumnIndex = new QObjectIntMap<>(NON_EXISTING_MEASURE, numSelectedMeasures);

    for (final String measureName : selectedColumns) {
      final int storeColumnIdx = getColumnIndex(measureName);
      if (storeColumnIdx < 0) {
        throw new IllegalArgumentException("Measure " + measureName + " does not belong to this store. Available measures are: " + getAvailableMeasures());
      }
      // A column selected twice is mapped only once. Example: selecting "b" then "a" on [a, b,
      // contributors.COUNT] gives filter order [1, 0], then count is appended as 2.
      if (storeToFilterMapping[storeColumnIdx] == -1) {
        filterToStoreMapping.add(storeColumnIdx);
        storeToFilterMapping[storeColumnIdx] = filterToStoreMapping.size() - 1;
      }
      filterMeasureToColumnIndex.put(measureName, storeToFilterMapping[storeColumnIdx]);
    }

    final int storeCountIdx = getCountColumnIndex();
    //add the count column at the end by default
    if (storeToFilterMapping[storeCountIdx] < 0) {
      filterToStoreMapping.add(storeCountIdx);
      storeToFilterMapping[storeCountIdx] = filterToStoreMapping.size() - 1;
      filterMeasureToColumnIndex.put(getColumnName(storeCountIdx), storeToFilterMapping[storeCountIdx]);
    }


    // The view keeps this store and both index mappings and doesn't copy any data.
    return new FilteredAggregateStoreView(this, filterMeasureToColumnIndex, filterToStoreMapping.toArray(), storeToFilterMapping);

  }

  /**
   * The row index is split into a chunk id and an offset inside that chunk. Example: chunkOrder 10
   * and row 2050 give chunk 2, offset 2. The row is first marked unreachable, then freed in its
   * chunk set; the double-free check runs only with assertions enabled.
   */
  public void freeRow(final int row) {
    final int chunkId = row >>> this.chunkOrder;
    final int chunkAddr = row & this.chunkMask;
    assert !this.unreachableRows[chunkId].get(chunkAddr) :
            "The row " + row + " has been freed twice! (chunkId=" + chunkId + ", "
                    + chunkAddr + "). Unreachable rows are " + this.unreachableRows[chunkId] + " for chunk " + this.chunks[chunkId];
    this.unreachableRows[chunkId].set(chunkAddr);
    this.chunks[chunkId].freeRow(chunkAddr);
  }

  @Override
  protected IntPredicate freeRowPredicate(int chunkId) {
    // The method reference binds to the bitmap stored at this moment, so it doesn't see a later
    // replacement of that slot.
    return this.unreachableRows[chunkId]::get;
  }

  @Override
  protected Runnable onDestroyCallback(int chunkId) {
    // Clears the destroyed chunk's bitmap slot, then compare-and-sets the field to the same array.
    // The loop retries if unreachableRows was replaced in between, e.g. by unsafeSetChunkCount, so
    // the slot is cleared in the array that is current.
    return () -> {
      ChunkedBitmap[] rowArray;
      boolean didUpdate;
      //the compare-and-set on the volatile field acts as a memory barrier, so that the
      //bitmap of the destroyed chunk is released consistently with the chunk itself
      do {
        rowArray = this.unreachableRows;
        rowArray[chunkId] = null;
        didUpdate = (boolean) UNREACHABLE_ROWS_HANDLE.compareAndSet(this, rowArray, rowArray);
      } while(!didUpdate);
    };
  }

  /**
   * This does the same as the normal clear implementation, however the count values are set to zero so that aggregate
   * values remain in the collector but the records are not aggregated.
   */
  @Override
  public void clear() {
    // The superclass clear runs first, then each chunk's count column is filled with 0, so every
    // loop that checks count != 0 skips those rows.
    super.clear();
    final int countColumnIdx = this.countColumnIndex;
    for(ChunkSet chunk: this.chunks) {
      final IChunkLong countChunk = (IChunkLong) chunk.getColumn(countColumnIdx);
      countChunk.fill(0L);
    }
  }

  @Override
  public IAggregationBinding bindSource(final IPositionalReader source, final int column) {
    // Casts to IAggregation; an aggregation that only implements the generic interface fails here.
    return ((IAggregation) this.aggregations[column]).bindSource(source, this.columns[column]);
  }


  @Override
  public IAggregateStoreBinding bindSource(final IColumnarTable source) {
    // Local snapshots, so the loop works on one consistent pair of arrays.
    final IGenericAggregation[] currentAggregations = this.aggregations;
    final AColumnStore.ColumnView<?>[] currentColumns = this.columns;

    final int columnCount = currentAggregations.length;
    final int countColumnIdx = this.countColumnIndex;

    IAggregationBinding[] columnBindings = new IAggregationBinding[columnCount];
    for (int c = 0; c < columnCount; ++c) {
      final IGenericAggregation agg = currentAggregations[c];
      // The count column takes no input fields, so it is bound with a null source.
      if(c == countColumnIdx) {
        if(!(agg instanceof IAggregation)) {
          throw new IxdaRoRuntimeException("The count aggregation should be an IAggregation implementation." +
              "Instead, it is :" + agg.getClass().getSimpleName());
        }
        columnBindings[c] = ((IAggregation)agg).bindSource(null, currentColumns[c]);
      } else {
        final List<String> fieldNames = agg.getSourceIdentifiers();
        IArray[] columnArray = new IArray[fieldNames.size()];
        for(int i = 0; i < fieldNames.size(); ++i) {
          // Each of the aggregation's source identifiers is looked up by name in the source table.
          final int sourceColumnsIndex = source.getColumnIndex(fieldNames.get(i));
          assert sourceColumnsIndex != -1;
          columnArray[i] = source.getColumn(sourceColumnsIndex);
          // A missing source column is reported with its field name instead of failing later
          // during aggregation.
          if (columnArray[i] == null) {
            throw new IllegalArgumentException("Cannot bind the aggregate store to its source. " +
                "A column is missing on the source side: " + fieldNames.get(i));
          }
        }
        columnBindings[c] = agg.bindSources(columnArray, this.getColumn(c));
      }
    }

    // The compiler turns the per-column bindings into one binding for the whole store.
    return AggregateStoreBindingCompiler.getBinding(this, columnBindings);
  }

  /**
   * Matches columns by name in the source table. The count column is skipped when bindCount is
   * false, and names missing from the source are skipped or rejected. Bindings are packed and the
   * array trimmed. Example: 4 columns with count excluded and one missing give 2 bindings.
   */
  protected IAggregateStoreBinding bindAggregates(final IColumnarTable aggregateStore, final boolean bindCount, final boolean throwOnMissingMeasure) {
    final IGenericAggregation[] currentAggregations = this.aggregations;
    final AColumnStore.ColumnView<?>[] currentColumns = this.columns;

    final int columnCount = currentAggregations.length;
    final int countColumnIdx = this.countColumnIndex;

    IAggregationBinding[] columnBindings = new IAggregationBinding[columnCount];
    int numBindings = 0;
    for (int c = 0; c < columnCount; ++c) {
      if (bindCount || c != countColumnIdx) {
        final IGenericAggregation agg = currentAggregations[c];
        final int inputIdx = aggregateStore.getColumnIndex(this.indexToColumnName.get(c));
        if (inputIdx >= 0) {
          columnBindings[numBindings++] = agg.bindAggregates(aggregateStore.getColumn(inputIdx), currentColumns[c]);
        } else if (throwOnMissingMeasure) {
          throw new IllegalArgumentException("Cannot bind aggregate stores. " + "A column is missing on the source side: " + getColumnName(c));
        }
      }
    }
    if (numBindings < columnBindings.length) {
      columnBindings = Arrays.copyOf(columnBindings, numBindings);
    }

    return AggregateStoreBindingCompiler.getBinding(this, columnBindings);
  }
  @Override
  public IAggregationBinding bindAggregates(final IPositionalReader aggregateSource, final int column) {
    // Binds a single column: the column's aggregation reads aggregates from the reader into this
    // store's column view.
    return this.aggregations[column].bindAggregates(aggregateSource, this.columns[column]);
  }

  @Override
  public IAggregateStoreBinding bindAggregates(final IColumnarTable aggregateStore) {
    // Strict form: the count column is included and any missing column throws.
    return bindAggregates(aggregateStore, true, true);
  }

  @Override
  public IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore, boolean bindCount) {
    // Tolerant form: missing columns are skipped and binding the count column is the caller's
    // choice.
    return bindAggregates(aggregateStore, bindCount, false);
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // Write order: superclass data, count index, names, number of aggregations, each aggregation,
    // then the measure map. readExternal reads in the same order.
    super.writeExternal(out);
    out.writeInt(this.countColumnIndex);

    out.writeObject(this.indexToColumnName);

    final IGenericAggregation[] currentAggregations = this.aggregations;
    final int numColumns = currentAggregations.length;
    out.writeInt(numColumns);
    for (IGenericAggregation aggregation : currentAggregations) {
      out.writeObject(aggregation);
    }
    out.writeObject(this.measureToColumnIndex);
  }

  /**
   * Writes only the selected columns; the caller supplies the count index and name maps already
   * renumbered to match selectedColumns.
   */
  public void writeExternal(ObjectOutput out, int[] selectedColumns,
                            int countColumnIndex, // may be different after export
                            Map<Integer, String> indexToColumnName,
                            TObjectIntMap<String> measureToColumnIndex
  ) throws IOException {
    super.writeExternal(out, selectedColumns);
    out.writeInt(countColumnIndex);

    out.writeObject(indexToColumnName);

    final IGenericAggregation[] currentAggregations = this.aggregations;
    final int numColumns = selectedColumns.length;
    out.writeInt(numColumns);
    for (int selectedColumn : selectedColumns) {
      out.writeObject(currentAggregations[selectedColumn]);
    }
    out.writeObject(measureToColumnIndex);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // A deserialised store is always marked transient, whatever the written store was.
    super.readExternal(in);
    this.isTransient = true;
    this.countColumnIndex = in.readInt();
    this.indexToColumnName = (Map<Integer, String>) in.readObject();

    final int numColumns = in.readInt();
    this.aggregations = new IGenericAggregation[numColumns];
    this.columnIndex = new QObjectIntMap<>(NON_EXISTING_MEASURE, numColumns);

    for (int c = 0; c < numColumns; ++c) {
      aggregations[c] = (IGenericAggregation) in.readObject();
      // columnIndex is rebuilt from the name read at each position, not serialised on its own.
      this.columnIndex.put(this.indexToColumnName.get(c), c);
    }
    this.measureToColumnIndex = (TObjectIntHashMap<String>) in.readObject();
    // Column views are created last, once the aggregations array is filled.
    this.columns = createColumns(numColumns);
  }





  /**
   * Returns a copy of this {@link AggregateStore} whose chunks are all owned.
   */
  @Override
  public AggregateStore deepCopy() {
    // The cast holds because spawn on this class returns an AggregateStore.
    return (AggregateStore) deepCopyAggregateStore(this);
  }

  /**
   * Spawns an empty transient store with the same chunk size and layout, grows it to the source
   * capacity, binds every column, then copies each row with a positive count to the same row
   * index. An empty or column-less source yields the empty spawned store.
   */
  public static IAggregateStore deepCopyAggregateStore(IAggregateStore toClone) {
    final int sourceCapacity = toClone.capacity();
    final IAggregateStore newStore = toClone.spawn(toClone.getChunkSize(),true);
    if(sourceCapacity > 0 && toClone.getColumnCount() > 0) {
      newStore.ensureCapacity(sourceCapacity);
      final IAggregateStoreBinding binding = newStore.bindAggregates(toClone);
      for(int r = 0; r < sourceCapacity; ++r) {
        if(toClone.count(r) > 0) {
          binding.copy(r, r);
        }
      }
    }
    return newStore;
  }






  // ====================================================== READ METHODS =====================================================

  @Override
  public boolean isNull(final int row, final int column) {
    // The fencing call gets true only for non-transient stores; it runs before the column read, as
    // in each read method below.
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].isNull(row);
  }

  @Override
  public Object read(final int row, final int column) {
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].read(row);
  }


  @Override
  public boolean readBoolean(final int row, final int column) {
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].readBoolean(row);
  }


  @Override
  public int readInt(final int row, final int column) {
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].readInt(row);
  }

  @Override
  public long readLong(final int row, final int column) {
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].readLong(row);
  }

  @Override
  public double readDouble(final int row, final int column) {
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].readDouble(row);
  }

  @Override
  public float readFloat(final int row, final int column) {
    ActiveCollector.needsFencing(!isTransient);
    return this.columns[column].readFloat(row);
  }








  // ======================================================= WRITE METHODS ============================================================0

  @Override
  public void write(final int row, final int column, final Object value) {
    // Writes go straight to the column view without the fencing call that reads make.
    this.columns[column].write(row, value);
  }

  @Override
  public void writeBoolean(int row, int column, boolean value) {
    this.columns[column].writeBoolean(row, value);
  }

  @Override
  public void writeInt(final int row, final int column, final int value) {
    this.columns[column].writeInt(row, value);
  }

  @Override
  public void writeLong(final int row, final int column, final long value) {
    this.columns[column].writeLong(row, value);
  }

  @Override
  public void writeDouble(final int row, final int column, final double value) {
    this.columns[column].writeDouble(row, value);
  }

  @Override
  public void writeFloat(final int row, final int column, final float value) {
    this.columns[column].writeFloat(row, value);
  }







}
