package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.ConnectorExecutorProvider;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryErrorHandling;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.resolution.ModelUtil;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptionChecker;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.pool.LazyAllocatingResourcePool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;

import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;

/** A task to read the result of a query and turn it into an {@link IPartitionedAggregateQueryResult} */
public abstract class AResultToAggregateQueryResultConverterTask<
        S extends IResolvedSelectionField, A extends IResolvedAggregatedElement, ResultT>
    extends CancellableCountedCompleter<Void> {

  /**
   * This checker is used to detect task interruption while the rows of the result are downloaded.
   *
   * <p>Checking at each row would be too costly hence this periodic interruption checker with mask
   * 4095 so the interruption is checked about every 4K rows.
   */
  private static final IInterruptionChecker INTERRUPTION_CHECKER =
      new PeriodicInterruptionChecker(4095);

  /** Raw result. */
  protected final ResultT rawResult;

  /**
   * Model of the result returned by the query that is being translated to the aggregated result
   * structure.
   */
  @Getter private final IResultModel<S, A> resultModel;

  /** Object used to map the result to a partition. */
  protected final IPartitionMapper resultPartitionMapper;

  /** Acceptor of computed aggregates, taking into account partition information. */
  private final IPartitionedAggregateResultAcceptor acceptor;

  /** Error handler which will be invoked if an error occurs during the download of the records. */
  private final QueryErrorHandling errorHandling;

  /** The stats object to collect the execution stats of the query. */
  private final AggregateQueryResultStats stats;

  /**
   * Internal factory to create new {@link TransientResult} and reset the associated {@link
   * IRetrievalResultTracker}.
   */
  private final TransientResult.TransientResultFactory<S, A> transientResultFactory;

  /**
   * Size of the buffer in number of rows where the result of the query is written. This buffer is
   * then contributed to the {@link TransientResult}.
   */
  private final int blockSize;

  /** Default block size. */
  public static final int DEFAULT_BLOCK_SIZE = 1024;

  /**
   * Frequency at which {@link TransientResultContributionTask} are triggered. Every N number of
   * {@link RecordsBatchProcessingTask} started, a {@link TransientResultContributionTask} is
   * triggered.
   */
  private final int transientResultContributionFrequency;

  /**
   * Default number of processing tasks attached to one contribution task before a new contribution
   * task is started.
   */
  public static final int DEFAULT_TRANSIENT_RESULT_CONTRIBUTION_FREQUENCY = 100;

  /**
   * The contribution to the {@link TransientResult results} made concurrently in different tasks
   * must synchronize on this object to avoid race conditions.
   */
  @SuppressWarnings("java:S1948")
  private final transient Object contributionLock; // NOSONAR non Java serializable

  /**
   * Creates a new result converter task that will handle the result of the passed query.
   *
   * @param parent parent task.
   * @param rawResult raw result to convert.
   * @param resultModel Model of the result returned by the query.
   * @param resultChunkSize size of a chunk of the {@link TransientResult}.
   * @param trackerSupplier Builder to build a {@link IRetrievalResultTracker tracker}.
   * @param acceptor Acceptor of computed aggregates, taking into account partition information.
   * @param errorHandling System used to handle errors.
   * @param stats the stats object to collect the execution stats of the query.
   * @param blockSize number of rows where the result of the query is written at once by the data
   *     retriever
   */
  protected AResultToAggregateQueryResultConverterTask(
      final CancellableCountedCompleter<?> parent,
      final ResultT rawResult,
      final IResultModel<S, A> resultModel,
      final int resultChunkSize,
      final Supplier<? extends IRetrievalResultTracker> trackerSupplier,
      final IPartitionMapper resultPartitionMapper,
      final IPartitionedAggregateResultAcceptor acceptor,
      final QueryErrorHandling errorHandling,
      final AggregateQueryResultStats stats,
      final int blockSize,
      final int transientResultContributionFrequency) {
    // The parent completer is only notified once this task's pending count, raised for each
    // submitted contribution task, drops back to zero.
    super(parent);

    this.rawResult = rawResult;
    this.resultModel = resultModel;
    this.resultPartitionMapper = resultPartitionMapper;
    this.acceptor = acceptor;
    this.errorHandling = errorHandling;
    this.stats = stats;
    // All contribution tasks of this converter share one factory, so every transient result is
    // built with the same model, chunk size and tracker supplier.
    this.transientResultFactory =
        new TransientResult.TransientResultFactory<>(resultModel, resultChunkSize, trackerSupplier);

    this.blockSize = blockSize;
    this.transientResultContributionFrequency = transientResultContributionFrequency;
    // One lock per converter: every processing task of this query gets the same instance, so
    // contributions from any batch are serialized.
    this.contributionLock = new Object();
  }

  @Override
  protected void computeSafely() throws Exception {
    // Any failure while reading the raw result is passed through the error handler, so callers see
    // one wrapped exception type.
    try {
      appendResult();
    } catch (Exception e) {
      throw this.errorHandling.wrap(e);
    }
  }

  /** Iterates the whole result of the query and writes it to a buffer */
  protected abstract void appendResult();

  /**
   * Attempts to advance to the next record in the result.
   *
   * @return <code>false</code> if there are no more rows, or <code>true</code> otherwise
   */
  protected abstract boolean advanceInResult();

  /**
   * The actual downloader function. Requires the raw results to be readable through readers so it
   * can be used as a common logic between different raw result structure.
   *
   * @param pointReaders raw results for the points to be downloaded.
   * @param measureReaders raw results for the measures to be downloaded.
   */
  protected void doAppend(
      final List<IPositionalReader> pointReaders, final List<IPositionalReader> measureReaders) {
    // Read once and shared by every batch; each batch and processing task keeps a reference to
    // this same list.
    final List<S> selectionFields = this.getResultModel().getSelectionFields();

    // At most MAX_PARALLELISM selection buffers exist at once; borrowing blocks when all are held
    // by processing tasks that have not completed yet, which bounds memory and throttles
    // downloading.
    final LazyAllocatingResourcePool<ChunkSetRecordBlock> selectionFieldResultBufferPool =
        new LazyAllocatingResourcePool<>(
            MAX_PARALLELISM, () -> this.allocateSelectionFieldsBuffers(selectionFields));

    // The aggregate buffers are bound to the measure readers when allocated, so each pooled buffer
    // reads straight from those readers.
    final LazyAllocatingResourcePool<AggregateStoreWithBinding> aggregateResultBufferPool =
        new LazyAllocatingResourcePool<>(
            MAX_PARALLELISM,
            () ->
                this.allocateAggregatesBufferWithBinding(
                    this.getResultModel().getAggregatedElements(), measureReaders));

    /*
     * This next lines fork and join computations to read a record set from all information we have.
     *
     * The computations are made this way:
     * - compute selection fields
     * - compute the aggregated elements
     * - execute processing
     *     - dictionarize selection fields
     *     - get the partition
     *     - get the point list attached to the partition
     *     - reserve a row in the partition TransientPartition
     *     - for each selection field, index in the point list
     *     - contribute the aggregated elements
     * - contribute computed rows to the TransientResult
     */
    int processedBatches = 0;
    // The first contribution task is created before the loop so the first batches have a transient
    // result to target.
    TransientResultContributionTask<S, A> transientResultContributionTask =
        new TransientResultContributionTask<>(
            this, this.transientResultFactory, this.acceptor, this.stats);
    ResultBatch<S> resultBatch;
    // A do-while is used so at least one batch is downloaded even if the result is empty; that
    // batch then has zero rows.
    do {
      resultBatch =
          this.downloadOneBatch(
              selectionFields,
              selectionFieldResultBufferPool,
              aggregateResultBufferPool,
              pointReaders,
              this.stats);

      // The counter is incremented before the check, so the first rollover happens on batch
      // frequency - 1. For example, with 100 the first switch is at batch 99, then 199, 299, and
      // so on.
      processedBatches++;
      // Periodically submits the task handling the result computed from the next records
      if (processedBatches % this.transientResultContributionFrequency
          == this.transientResultContributionFrequency - 1) {
        // The finished contribution task is submitted before the new one replaces it. It still
        // waits for its pending processing tasks, so it only runs once they have all completed.
        this.submitTransientResultContributionTask(transientResultContributionTask);
        transientResultContributionTask =
            new TransientResultContributionTask<>(
                this, this.transientResultFactory, this.acceptor, this.stats);
      }

      final RecordsBatchProcessingTask<S, A> processingTask =
          this.createProcessingTask(
              transientResultContributionTask,
              selectionFields,
              resultBatch,
              selectionFieldResultBufferPool,
              aggregateResultBufferPool,
              transientResultContributionTask.getTransientResult(),
              this.stats);
      // The pending count is raised before submission so the contribution task cannot complete
      // before this processing task, which has it as parent, finishes.
      transientResultContributionTask.addToPendingCount(1);
      ConnectorExecutorProvider.INSTANCE.submitTask(processingTask);

    } while (!resultBatch.resultSetExhausted());

    // Submits the last contribution task, which collects the remaining batches. With fewer batches
    // than the frequency, this is the only one.
    this.submitTransientResultContributionTask(transientResultContributionTask);
  }

  /**
   * Downloads the results into reusable buffers . The returned result contains the raw wrapping of
   * the buffers and does not contain any dictionarized record. This step is done asynchronously in
   * processing tasks created with {@link #createProcessingTask} after (pre-)downloading the records
   * in the buffers.
   *
   * @param selectionFields list of selection fields for the current batch
   * @param selectionFieldResultBufferPool the pool of selection fields result buffers
   * @param aggregateResultResultBufferPool the pool of aggregated elements result buffers
   * @param pointReaders readers to be used to read the selection fields result of the query
   * @param stats the stats object to collect the execution stats of the query
   * @return an instance of {@link ResultBatch}
   */
  private ResultBatch<S> downloadOneBatch(
      final List<S> selectionFields,
      final LazyAllocatingResourcePool<ChunkSetRecordBlock> selectionFieldResultBufferPool,
      final LazyAllocatingResourcePool<AggregateStoreWithBinding> aggregateResultResultBufferPool,
      final List<IPositionalReader> pointReaders,
      final AggregateQueryResultStats stats) {
    try {
      // With no selection fields no selection buffer is borrowed, and the batch carries null in
      // its place.
      final ChunkSetRecordBlock selectionFieldBuffer =
          selectionFields.isEmpty() ? null : selectionFieldResultBufferPool.borrowObject();

      final AggregateStoreWithBinding aggregateBuffer =
          aggregateResultResultBufferPool.borrowObject();

      final ResultBatchBuffers<S> resultBatchBuffers =
          new ResultBatchBuffers<>(selectionFields, selectionFieldBuffer, aggregateBuffer);

      final DownloadBatchInfo downloadBatchInfo =
          this.downloadBatchIntoBuffers(resultBatchBuffers, pointReaders, stats);
      return new ResultBatch<>(
          resultBatchBuffers,
          downloadBatchInfo.downloadedRecords(),
          downloadBatchInfo.resultSetExhausted());
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the exception is turned into an unchecked one, so
      // code further up can still see it.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * Creates an instance of {@link RecordsBatchProcessingTask} that can be used to process one batch
   * of records.
   *
   * @param parentCompleter the parent completer of the created processing task
   * @param selectionFields list of selection fields for the current batch
   * @param batchResult {@link ResultBatch} instance containing non-dictionarized downloaded records
   * @param selectionFieldResultBufferPool the pool of selection fields result buffers
   * @param aggregateResultResultBufferPool the pool of aggregated elements result buffers
   * @param transientResult the transient result which the processing tasks contribute their values
   *     to
   * @param stats the stats object to collect the execution stats of the query
   * @return an instance of {@link RecordsBatchProcessingTask}
   */
  private RecordsBatchProcessingTask<S, A> createProcessingTask(
      final CancellableCountedCompleter<Void> parentCompleter,
      final List<S> selectionFields,
      final ResultBatch<S> batchResult,
      final LazyAllocatingResourcePool<ChunkSetRecordBlock> selectionFieldResultBufferPool,
      final LazyAllocatingResourcePool<AggregateStoreWithBinding> aggregateResultResultBufferPool,
      final TransientResult<S, A> transientResult,
      final AggregateQueryResultStats stats) {

    // Counted per processing task created, which means once per downloaded batch, including a
    // final empty one.
    stats.addTask();

    return new RecordsBatchProcessingTask<>(
        parentCompleter,
        selectionFields,
        batchResult,
        this.resultPartitionMapper,
        transientResult,
        stats,
        selectionFieldResultBufferPool,
        aggregateResultResultBufferPool,
        this.blockSize,
        this.contributionLock);
  }

  /**
   * Allocates the buffer where the selection fields values of the result of one query are
   * downloaded.
   *
   * @param selectionFields the list of selection fields of the query.
   * @return instance of {@link ChunkSetRecordBlock} buffer for the query result.
   */
  private ChunkSetRecordBlock allocateSelectionFieldsBuffers(
      final List<S> selectionFields) {

    // Matches the null buffer used by downloadOneBatch when there are no selection fields.
    if (selectionFields.isEmpty()) {
      return null;
    }
    return new ChunkSetRecordBlock(
        ModelUtil.convertSelectionFieldsToPlainRecordFormat(selectionFields), this.blockSize);
  }

  /**
   * Allocates the buffer where the measures values of the result of one query are downloaded.
   *
   * @param resolvedAggregatedElements the list of aggregate fields of the query.
   * @param measureReaders raw results for the measures to bind the buffer for
   * @return instance of {@link AggregateStoreWithBinding} containing buffer and binding.
   */
  private AggregateStoreWithBinding allocateAggregatesBufferWithBinding(
      final List<A> resolvedAggregatedElements, final List<IPositionalReader> measureReaders) {

    final List<IAggregatedElement> aggregatedElement =
        resolvedAggregatedElements.stream()
            .map(IResolvedAggregatedElement::getAggregatedElement)
            .toList();
    // The buffer is sized to one block so rows 0 to blockSize - 1 can be copied into it without
    // growing it.
    final AggregateStore aggregatesBuffer = new AggregateStore(aggregatedElement, true);
    aggregatesBuffer.ensureCapacity(this.blockSize);

    return new AggregateStoreWithBinding(aggregatesBuffer, measureReaders);
  }

  /**
   * Downloads the records into the buffers that can be then used to dictionarize them and contribute
   * to an {@link IPartitionedAggregateQueryResult} by a separate task.
   *
   * @param buffers the {@link ResultBatchBuffers buffers} where the records will be written
   * @param pointReaders readers to be used to read the selection fields result of the query
   * @return the amount of records actually written in the buffers.
   */
  private DownloadBatchInfo downloadBatchIntoBuffers(
      final ResultBatchBuffers<S> buffers,
      final List<IPositionalReader> pointReaders,
      final AggregateQueryResultStats stats) {

    // The measured time includes the calls to advanceInResult, so it covers fetching rows as well
    // as copying them.
    final long startDownloadTime = System.nanoTime();
    final DownloadBatchInfo downloadBatchInfo =
        this.doDownloadBatchIntoBuffers(buffers, pointReaders);
    stats.addRowReadingCpuTime(System.nanoTime() - startDownloadTime);
    stats.addRows(downloadBatchInfo.downloadedRecords());
    return downloadBatchInfo;
  }

  /**
   * Downloads the records into the buffers that can be then used to dictionarize them and contribute
   * to an {@link IPartitionedAggregateQueryResult} by a separate task.
   *
   * @param buffers the {@link ResultBatchBuffers buffers} where the records will be written
   * @param pointReaders readers to be used to read the selection fields result of the query
   * @return the amount of records actually written in the buffers.
   */
  private DownloadBatchInfo doDownloadBatchIntoBuffers(
      final ResultBatchBuffers<S> buffers, final List<IPositionalReader> pointReaders) {

    // This row counter is both the write position and the number of records returned.
    int row = 0;
    if (buffers.hasSelectionFields()) {
      buffers.selectionFieldsResult().writeStarted(0);
    }
    boolean resultSetExhausted = false;
    // The block size is checked first so that no row is consumed from the result once the buffer
    // is full. The exhausted flag is only set when advancing fails.
    while (row < this.blockSize && !(resultSetExhausted = !this.advanceInResult())) {

      // The interruption checker is static, so its periodic count is shared by all converter
      // tasks.
      INTERRUPTION_CHECKER.checkInterruption();

      for (int i = 0; i < buffers.selectionFields().size(); i++) {
        // Column i is read from reader i at the current row, so the readers must be ordered like
        // the selection fields.
        buffers.selectionFieldsResult().write(row, i, pointReaders.get(i).read(row));
      }
      // Copies the current row from the bound measure readers into the buffer at the same row
      // index.
      buffers.aggregatesResultWithBinding().binding().copy(row, row);
      row++;
    }
    if (buffers.hasSelectionFields()) {
      // With zero rows downloaded this passes -1.
      buffers.selectionFieldsResult().writeComplete(row - 1);
    }

    return new DownloadBatchInfo(row, resultSetExhausted);
  }

  /**
   * Increments the pending count of this task and submits the given contribution task.
   *
   * @param transientResultContributionTask Task to contribute the computed rows to the {@link
   *     TransientResult}.
   */
  private void submitTransientResultContributionTask(
      final TransientResultContributionTask<S, A> transientResultContributionTask) {
    // The pending count is raised before submitting, so this task cannot complete while a
    // contribution task is still running.
    this.addToPendingCount(1);
    ConnectorExecutorProvider.INSTANCE.submitTask(transientResultContributionTask);
  }

  private record DownloadBatchInfo(int downloadedRecords, boolean resultSetExhausted) {}

  /** Maximum number of buffers used for reading a query result. */
  private static final int MAX_PARALLELISM = 4;
}
