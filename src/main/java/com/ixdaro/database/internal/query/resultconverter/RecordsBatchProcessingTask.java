package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.ModelUtil;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSetRecordView;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.pool.LazyAllocatingResourcePool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Task that takes a record batch as argument to run the following steps:
 *
 * <ul>
 *   <li>dictionarize the selection field records
 *   <li>get the partition mapper for this partition model
 *   <li>get the partition for this partition mapper
 *   <li>reserve an ID in the point to aggregate mapping structure
 *   <li>contributes computed aggregate values to the point to aggregate mapping
 * </ul>
 *
 * @param <S> type of selection fields
 * @param <A> type of aggregated fields
 */
public class RecordsBatchProcessingTask<
        S extends IResolvedSelectionField, A extends IResolvedAggregatedElement>
    extends CancellableCountedCompleter<Void> {

  /** Selection fields of the query result. */
  private final List<S> selectionFields;

  /** Batch of raw non-dictionarize records to process. */
  private final ResultBatch<S> rawResults;

  /** Partition mapper for this partition model. */
  private final IPartitionMapper resultPartitionMapper;

  /** Target result of the query execution. The record will contribute to one of its partition. */
  private final TransientResult<S, A> transientResult;

  /** Buffer used for writing dictionarized record batches. */
  private final ChunkSetRecordBlock dictionarizedSelectionFieldResultBuffer;

  /** the stats object to collect the execution stats of the query. */
  private final AggregateQueryResultStats stats;

  /** The resource pool of buffers used for reading the result of a query. */
  private final LazyAllocatingResourcePool<ChunkSetRecordBlock> selectionFieldResultBufferPool;

  /** The resource pool of buffers used for reading the measures of a query. */
  private final LazyAllocatingResourcePool<AggregateStoreWithBinding>
      aggregateResultResultBufferPool;

  /** @see AResultToAggregateQueryResultConverterTask#contributionLock */
  private final Object contributionLock;

  /**
   * Creates a new record batch processing task.
   *
   * @param parent Result converter task at the basis of this processing task.
   * @param selectionFields List of selection fields whose records are contained in the rawResults
   *     param.
   * @param rawResults Batch of raw non-dictionarize records to process.
   * @param resultPartitionMapper Result partition mapper.
   * @param transientResult Target result of the query execution. The record will contribute to one
   *     of its partition.
   * @param stats the stats object to collect the execution stats of the query.
   * @param selectionFieldResultBufferPool The resource pool of buffers used for converting raw
   *     records.
   * @param aggregateResultResultBufferPool The resource pool of buffers used for converting raw
   *     measures.
   * @param blockSize The size of the buffers to be allocated.
   * @param contributionLock Object used to ensure that the contributions to the {@link
   *     TransientResult target result } are done one at a time globally.
   */
  RecordsBatchProcessingTask(
      final CancellableCountedCompleter<?> parent,
      final List<S> selectionFields,
      final ResultBatch<S> rawResults,
      final IPartitionMapper resultPartitionMapper,
      final TransientResult<S, A> transientResult,
      final AggregateQueryResultStats stats,
      final LazyAllocatingResourcePool<ChunkSetRecordBlock> selectionFieldResultBufferPool,
      final LazyAllocatingResourcePool<AggregateStoreWithBinding> aggregateResultResultBufferPool,
      final int blockSize,
      final Object contributionLock) {
    super(parent);
    this.selectionFields = selectionFields;
    this.rawResults = rawResults;
    this.resultPartitionMapper = resultPartitionMapper;
    this.transientResult = transientResult;
    this.stats = stats;
    this.selectionFieldResultBufferPool = selectionFieldResultBufferPool;
    this.aggregateResultResultBufferPool = aggregateResultResultBufferPool;
    this.contributionLock = contributionLock;
    // Each processing task allocates its own dictionarized buffer and does not take one from the
    // pool, so it is never shared between tasks.
    this.dictionarizedSelectionFieldResultBuffer =
        this.selectionFields.isEmpty()
            ? null
            : new ChunkSetRecordBlock(
                ModelUtil.convertToDictionarizedRecordFormat(selectionFields), blockSize);
  }

  /**
   * Whether the result that is contributed in the result has selection fields that need to be
   * dictionarized and used for the {@link PointAggregateStore}
   *
   * @return boolean value
   */
  private boolean hasSelectionFields() {
    return this.dictionarizedSelectionFieldResultBuffer != null;
  }

  @Override
  public void computeSafely() {
    this.processRecords(this.rawResults);
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // The buffers are returned before completion is passed on to the parent, so the download loop
    // can borrow them again.
    final InterruptedException interruptedException = this.returnBuffersToPool();

    if (interruptedException != null) {
      throw new IxdaRoRuntimeException(
          "Interrupted while returning buffers to the pool", interruptedException);
    }

    // Only reached after the buffers were returned without an interruption.
    super.onRegularCompletion(caller);
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    final InterruptedException interruptedException = this.returnBuffersToPool();

    // An interruption here is recorded as suppressed and does not replace the original failure.
    this.onSuppressedException(interruptedException);

    return true;
  }

  /**
   * Returns the buffers borrowed when starting this task to their object pool so they can be
   * reused.
   *
   * @return the potential {@link InterruptedException} so we can handle exception handling (prevent
   *     code duplication since both {@link #onRegularCompletion onRegularCompletion} and {@link
   *     #onExceptionalCompletion onExceptionalCompletion} have to return the buffers and both have
   *     not same signature for exception handling).
   */
  private InterruptedException returnBuffersToPool() {
    try {
      // With no selection fields this hands null back to the pool.
      this.selectionFieldResultBufferPool.returnObject(this.rawResults.selectionFieldsResult());
      this.aggregateResultResultBufferPool.returnObject(
          this.rawResults.aggregatesResultWithBinding());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return e;
    }

    return null;
  }

  /**
   * @param rawResults ResultBatch to process
   */
  private void processRecords(final ResultBatch<S> rawResults) {
    // Dictionarize the selection fields.
    final ResultBatch<S> processedResult;
    if (this.hasSelectionFields()) {
      final long startDictionarizeTime = System.nanoTime();
      this.dictionarizeBatchIntoBuffer(
          rawResults.selectionFieldsResult(),
          this.dictionarizedSelectionFieldResultBuffer,
          rawResults.recordsToProcessInBatch());

      // A new batch is built because the dictionarized buffer replaces the raw selection buffer.
      // The raw batch is still kept for returning buffers to the pools.
      processedResult =
          new ResultBatch<>(
              this.selectionFields,
              this.dictionarizedSelectionFieldResultBuffer,
              rawResults.aggregatesResultWithBinding(),
              rawResults.recordsToProcessInBatch(),
              rawResults.resultSetExhausted());

      this.stats.addDictionarizeCpuTime(System.nanoTime() - startDictionarizeTime);
    } else {
      processedResult = rawResults;
    }

    this.contributeRecordBlock(processedResult);
  }

  /**
   * <ul>
   *   <li>get the partition using the partitionMapper
   *   <li>reserve an id using the point list
   *   <li>write contributions
   *       <ul>
   *         <li>for each point of the row, index it in the point list
   *         <li>contribute each measure in the buffers
   */
  @SuppressWarnings("java:S3776")
  private void contributeRecordBlock(final ResultBatch<S> dictionarizedResultBatch) {

    // The coordinates array is reused across rows until the point list keeps a reference to it.
    int[] coordinates = new int[dictionarizedResultBatch.selectionFields().size()];
    // Bindings are cached per partition for this batch only, since every partition has its own
    // aggregate store.
    final Map<Integer, IAggregateStoreBinding> bindingsByPartition = new HashMap<>();
    // The whole batch is contributed under the shared lock because the point lists and aggregate
    // stores are modified in place.
    synchronized (this.contributionLock) {
      // for each record, find the correct partition to contribute to and gets its partitionIds id
      for (int row = 0; row < dictionarizedResultBatch.recordsToProcessInBatch(); row++) {
        final ChunkSetRecordView selectionFieldsView =
            new ChunkSetRecordView(row, dictionarizedResultBatch.selectionFieldsResult());
        final int partition = this.resultPartitionMapper.getPartitionId(selectionFieldsView);
        final PointAggregateStore pointAggregateStore =
            this.transientResult.getPointAggregateStore(partition);
        final IAggregateStore aggregateStore = pointAggregateStore.getAggregates();
        final IFixedLengthIntegerArrayDictionary pointList = pointAggregateStore.getPoints();
        final IAggregateStoreBinding binding =
            bindingsByPartition.computeIfAbsent(
                partition,
                p ->
                    ReadersUtils.bindReaders(
                        aggregateStore,
                        dictionarizedResultBatch.aggregatesResultWithBinding().aggregateStore()));

        // Room is made for a possible new point before mapping it, so writing to a new row
        // position cannot go past the end.
        aggregateStore.ensureCapacity(pointList.size() + 1);

        // get the TransientPartition, reserve the next outputRowIndex, index the points, and
        // contribute the aggregations
        final long startPointListContributionTime = System.nanoTime();
        transferToBufferDictionarizedSelectionFields(coordinates, selectionFieldsView);
        final long posWithFlags = pointList.mapWithFlags(coordinates);
        // When this flag is clear, the point list now holds the coordinates array itself, so a
        // fresh array is needed before the next row overwrites it.
        if (!Bits.isSet(posWithFlags, 17179869184L)) {
          // Remember to create a new buffer as the new point was pushed in the point list and we
          // don't want the point transplanted
          coordinates = new int[dictionarizedResultBatch.selectionFields().size()];
        }
        this.stats.addPointListContributingCpuTime(System.nanoTime() - startPointListContributionTime);

        final long startAggregateStoreContributionTime = System.nanoTime();
        final int rowPosition = Bits.unpack2(posWithFlags);
        // A flagged position is written for the first time, so the values are copied
        if (Bits.isSet(posWithFlags, 8589934592L)) {
          // binding.copy and binding.aggregate both read from the batch row and write to the
          // point's row in the store.
          binding.copy(row, rowPosition);
        } else {
          binding.aggregate(row, rowPosition);
        }
        this.stats.addAggregateContributingCpuTime(System.nanoTime() - startAggregateStoreContributionTime);
      }
    }
  }

  /**
   * Dictionarizes a row container of records in place, in a buffer.
   *
   * @param source the buffer containing the records to dictionarize
   * @param target the target for the dictionarized records. Can be the source
   * @param recordsToProcessInBuffer number of records to process from buffer
   */
  private void dictionarizeBatchIntoBuffer(
      final ChunkSetRecordBlock source,
      final ChunkSetRecordBlock target,
      final int recordsToProcessInBuffer) {

    // Columns are written one at a time, so every row of a column is mapped through that field's
    // dictionary before moving on.
    target.writeStarted(0);

    for (int col = 0; col < this.selectionFields.size(); col++) {

      final IWritableDictionary<Object> dictionary = selectionFields.get(col).getDictionary();

      for (int row = 0; row < recordsToProcessInBuffer; row++) {
        final Object value = source.read(row, col);
        final int mappedValue = dictionary.map(value);
        target.write(row, col, mappedValue);
      }
    }
    // As with the download, an empty batch ends with index -1.
    target.writeComplete(recordsToProcessInBuffer - 1);
  }

  /**
   * Writes the values of a record view by wrapping an integer array.
   *
   * @param buffer the buffer to write the values to
   * @param recordView the records view from which the values will be extracted
   */
  private static void transferToBufferDictionarizedSelectionFields(
      int[] buffer, final ChunkSetRecordView recordView) {
    // The buffer length sets how many ints are read, so it must match the number of selection
    // fields in the view.
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = recordView.readInt(i);
    }
  }
}
