package com.ixdaro.database.internal.view;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Blocking, observable data update listener.
 */
public interface IListViewListener extends ITransactionalViewListener {

  /**
   * Called by the system when some new entities have been added to the view.
   *
   * @param partitionId the ID of the sub view that the entities were added in
   * @param recordBlock the newly added entities as a {@link IRecordBlock}
   */
  void recordsAdded(int partitionId, IRecordBlock<? extends IRecordReader> recordBlock);

  /**
   * Called by the system when some entities have been deleted from the view.
   *
   * @param partitionId the ID of the sub view that the entities were removed from
   * @param deletedRecords the entities being removed from the view as a {@link IRecordBlock}
   */
  void recordsDeleted(
      int partitionId,
      IRecordBlock<? extends IRecordReader> deletedRecords);

  /**
   * Called by the system when some entities have been updated in the view.
   *
   * @param partitionId the ID of the sub view whose entities were updated
   * @param updatedRecords the entities being replaced, as a {@link IRecordBlock}
   * @param updates the new entities, as a {@link IRecordBlock}
   */
  void recordsUpdated(
      int partitionId,
      IRecordBlock<? extends IRecordReader> updatedRecords,
      IRecordBlock<? extends IRecordReader> updates);

  /**
   * Called by the system when a partition of the view is dropped.
   *
   * @param partitionId the ID of the sub view that was dropped
   * @param dropConditionFields the fields of the condition which matches the records to drop
   * @param droppedEntities The dropped entities
   */
  void partitionDropped(
      int partitionId,
      List<int[]> dropConditionFields,
      IRecordBlock<? extends IRecordReader> droppedEntities);

  /**
   * Called by the system when the view has been truncated.
   */
  void truncate();

  /**
   * Failures are ignored by default, since a null return means nothing is rethrown.
   */
  @Nullable
  @Override
  default Exception onSelfFailure(Throwable t) {
    return null;
  }
}
