package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;

import java.util.List;

/**
 * Class that holds the buffers in which the query results are downloaded
 *
 * @param <S> type of selection fields
 */
record ResultBatchBuffers<S extends IResolvedSelectionField>(
    List<S> selectionFields,
    ChunkSetRecordBlock selectionFieldsResult,
    AggregateStoreWithBinding aggregatesResultWithBinding) {

  /**
   * Whether the result that is contributed in the result has selection fields that need to be
   * dictionarized and used for the {@link PointAggregateStore}
   *
   * @return boolean value
   */
  public boolean hasSelectionFields() {
    // Follows the field list. When it is empty the selection buffer is null and must not be
    // accessed.
    return !this.selectionFields.isEmpty();
  }
}
