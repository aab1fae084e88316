package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;

/**
 * Callbacks for a streamed list view. Record changes are reported per partition between
 * transactionStarted and either transactionCommitted or transactionRolledBack, and rollback does
 * not receive the epoch.
 */
public interface IStreamListViewListener {

  /**
   * Transaction started from view creation
   *
   * @param epoch the epoch identifying the transaction
   * @param transactionInformation information about data loaded in the transaction
   */
  void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation);

  /**
   * No error case : data from {@link #transactionStarted(IEpoch, ITransactionInformation)} till this call
   * has been successfully updated in the stream.
   */
  void transactionCommitted(IEpoch epoch);

  /**
   * In case we  have an issue during the push stage of the view this method is called
   */
  void transactionRolledBack();

  /**
   * Called to report an exception raised by another listener attached inside this listener.
   */
  void onSelfFailure(Throwable e);

  /**
   * Records have been added to a given partition.
   *
   * @param partition the partition in which the records have been added.
   * @param printableCallMatrix the {@link IRecordBlock} being updated.
   */
  void recordsAdded(int partition, IRecordBlock<? extends IRecordReader> printableCallMatrix);

  /**
   * Records have been deleted from a given partition.
   *
   * @param partition the partition in which the records have been deleted.
   * @param printableCallMatrix the {@link IRecordBlock} being updated.
   */
  void recordsDeleted(int partition, IRecordBlock<? extends IRecordReader> printableCallMatrix);

  /**
   * Records of a given partition have been updated.
   *
   * @param partition the partition in which the records have been updated.
   * @param oldMatrix the old state of the records.
   * @param newMatrix the updated state of the records.
   */
  void recordsUpdated(
      int partition,
      IRecordBlock<? extends IRecordReader> oldMatrix,
      IRecordBlock<? extends IRecordReader> newMatrix);

  /**
   * The given partition has been dropped.
   *
   * @param partition the partition being dropped.
   * @param previousRowSpecifications the specifications for each maximal ranges of contiguous rows in the
   *    partition before it is dropped.
   * @param droppedMatrix the content of the partition before it is dropped.
   */
  void partitionDropped(
      int partition, List<int[]> previousRowSpecifications, IRecordBlock<? extends IRecordReader> droppedMatrix);

  /**
   * The entire database (or at least the view target) has been truncated.
   */
  void truncate();

}
