package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;

import java.util.List;

/**
 * Class that holds the result of the batch processing between the main thread processing a query
 * and the threads downloading the records and performing partition calculation and contribution.
 *
 * @param selectionFields list of selection fields for the current batch
 * @param selectionFieldsResult raw non-dictionarized selection fields of the records of this batch
 * @param aggregatesResultWithBinding bound raw non-dictionarized aggregate fields of the records
 *     for this batch
 * @param recordsToProcessInBatch number of rows to process in the buffer given to this processing
 *     task
 * @param resultSetExhausted whether the result set was exhausted while downloading this batch
 * @param <S> type of selection fields.
 */
record ResultBatch<S extends IResolvedSelectionField>(
    List<S> selectionFields,
    ChunkSetRecordBlock selectionFieldsResult,
    AggregateStoreWithBinding aggregatesResultWithBinding,
    int recordsToProcessInBatch,
    boolean resultSetExhausted) {

  /**
   * Alternate constructor to build a ResultBatch more easily from a {@link ResultBatchBuffers} and
   * computed query result statistics.
   *
   * @param resultBatchBuffers {@link ResultBatchBuffers} object containing the result of the
   *     downloaded records
   * @param recordsToProcessInBatch number of rows to process in the buffer given to this
   *     processing task
   * @param resultSetExhausted whether the result set was exhausted while downloading this batch
   */
  public ResultBatch(
      ResultBatchBuffers<S> resultBatchBuffers,
      int recordsToProcessInBatch,
      boolean resultSetExhausted) {
    // Keeps the batch's selection fields, buffers and measure binding together exactly as they
    // were downloaded.
    this(
        resultBatchBuffers.selectionFields(),
        resultBatchBuffers.selectionFieldsResult(),
        resultBatchBuffers.aggregatesResultWithBinding(),
        recordsToProcessInBatch,
        resultSetExhausted);
  }

  /**
   * Whether the result that is contributed in the result has selection fields that need to be
   * dictionarized and used for the {@link PointAggregateStore}
   *
   * @return boolean value
   */
  public boolean hasSelectionFields() {
    // Depends on the field list, not on the buffer, which is null when the list is empty.
    return !this.selectionFields.isEmpty();
  }
}
