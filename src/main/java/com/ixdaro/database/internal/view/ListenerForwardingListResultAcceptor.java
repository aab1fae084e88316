package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.concurrency.internal.impl.ICompleterChain;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.concurrent.CountedCompleter;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * An {@link IPartitionedResultAcceptor} forwarding query results as batches received from
 * several partitions to an {@link IAsyncCompositeViewListener} using a {@link CountedCompleter}.
 */
@FieldDefaults(
    level = AccessLevel.PRIVATE,
    makeFinal = true
)
public class ListenerForwardingListResultAcceptor implements IPartitionedResultAcceptor {

  /** The id of this stream. */
  StreamingViewId streamId;

  /**
   * The intermediate {@link #parentTask} between the completion of the query
   * and the transaction.
   */
  CancellableCountedCompleterWithChildren<?> parentTask;

  /** The listener that will perform the update. */
  IAsyncCompositeViewListener listener;

  /** The chunk size of the received results. */
  int chunkSize;

  /**
   * Creates a fact result acceptor forwarding the result to a listener.
   *
   * @param streamId The id of this stream.
   * @param listener The listener that will perform the update.
   * @param chunkSize The chunk size of received results.
   * @param parentTask An intermediate completer that can be associated with the transaction.
   */
  public ListenerForwardingListResultAcceptor(
      final StreamingViewId streamId,
      final IAsyncCompositeViewListener listener,
      final int chunkSize,
      final CancellableCountedCompleterWithChildren<?> parentTask
  ) {
    this.streamId = streamId;
    this.listener = listener;
    this.chunkSize = chunkSize;
    this.parentTask = parentTask;
  }

  @Override
  public boolean acceptBatchResults() {
    return true;
  }

  @Override
  public void onResult(final int partId, final ICursor result) {
    // An empty cursor adds no pending count and no chain, so the parent is not held for this
    // partition.
    if (hasSomethingToRead(result)) {
      final CountedCompleter<?> chain = CompleterChain.from(this.parentTask)
          .doWhile(new ICompleterChain.ICompleterWhileLoop() {

            // Buffer kept across iterations so a mutable block can be reused instead of
            // reallocated.
            private IWritableRecordBlock<IRecordReader> recordsBuffer;

            @Override
            public boolean runIteration(
                final CancellableCountedCompleterWithChildren<?> completer) {
              // A buffer the listener made immutable cannot be cleared and refilled, so a new
              // block is created.
              this.recordsBuffer = reuseOrCreateRecordBuffer(result, this.recordsBuffer);
              final int readRecords = transfer(result, this.recordsBuffer);
              // Zero records ends the loop; otherwise another iteration runs after the listener
              // handles this batch. Example: 2500 rows with chunk size 1000 give batches of 1000,
              // 1000 and 500, then a final empty read.
              if (readRecords > 0) {
                ListenerForwardingListResultAcceptor.this.listener
                    .getListListener(ListenerForwardingListResultAcceptor.this.streamId)
                    .recordsAddedAsync(
                        ListenerForwardingListResultAcceptor.this.streamId,
                        partId,
                        this.recordsBuffer,
                        completer
                    );
                return true;
              } else {
                return false;
              }
            }
          }).buildChain();
      // Counts the chain against the parent before it runs, so the parent cannot complete while
      // this partition is still being forwarded.
      this.parentTask.addToPendingCount(1);
      chain.compute();
    }
  }

  @Override
  public void complete() {
    // NO_OP
  }

  @Override
  public void completeExceptionally(final Throwable ex) {
    this.parentTask.cancel(ex);
  }

  private static boolean hasSomethingToRead(final ICursor cursor) {
    return cursor.hasNext();
  }

  private IWritableRecordBlock<IRecordReader> reuseOrCreateRecordBuffer(
      final ICursor cursor,
      final IWritableRecordBlock<IRecordReader> bufferRef) {
    // Null on the first iteration; a new block holds at most chunkSize records.
    if (bufferRef == null || bufferRef.isImmutable()) {
      return new ChunkSetRecordBlock(cursor.getRecordFormat(), this.chunkSize);

    } else {
      bufferRef.clear();
      return bufferRef;
    }
  }

  /**
   * Transfers query result data from the cursor into the buffer.
   *
   * @param cursor The cursor from which the query results are read.
   * @param into The buffer temporarily holding query results.
   * @return The number of records actually transferred
   */
  private static int transfer(final ICursor cursor,
      final IWritableRecordBlock<? extends IRecordReader> into) {
    int readRecordsNumber = 0;
    if (hasSomethingToRead(cursor)) {
      readRecordsNumber = doTransfer(cursor, into);
    }
    return readRecordsNumber;
  }

  private static int doTransfer(
      final ICursor cursor,
      final IWritableRecordBlock<? extends IRecordReader> into) {
    final WritableRecordBlockRowWriter rowWriter = createRowWriter(into);
    int row = 0;
    // Reading stops at capacity so one batch never exceeds the block; leftover rows go to the next
    // iteration.
    final int end = into.getCapacity();

    // Capacity is checked before next() so no record is consumed from the cursor and then dropped.
    while (row < end && cursor.next()) {
      rowWriter.moveToRow(row);
      Records.transfer(cursor.getRecord(), rowWriter);
      row += 1;
    }

    return row;
  }

  private static WritableRecordBlockRowWriter createRowWriter(
      final IWritableRecordBlock<? extends IRecordReader> userBlock) {
    return new WritableRecordBlockRowWriter(userBlock);
  }

  @RequiredArgsConstructor
  private static class WritableRecordBlockRowWriter implements IRecordAcceptor {

    private final IWritableRecordBlock<? extends IRecordReader> block;
    @Getter
    private int row = 0;

    /**
     * Must be called before each record transfer, since all writes target the current row.
     */
    public void moveToRow(final int row) {
      this.row = row;
    }

    @Override
    public void transferStarted(final int recordLength) {
      final int expectedSize = this.block.getRecordFormat().getFieldCount();
      // Rejects a record whose field count differs from the block format, before any field is
      // written.
      if (recordLength != expectedSize) {
        throw new IllegalStateException(
            String.format(
                "Transferring a record with incompatible size: %d (actual) != %d (expected).",
                recordLength,
                expectedSize));
      }
    }

    @Override
    public void transferComplete() {
      // Marks the current row as written once all of its fields are in.
      this.block.writeComplete(this.row);
    }

    @Override
    public void write(final int position, final Object value) {
      this.block.write(this.row, position, value);
    }

    @Override
    public void writeBoolean(final int position, final boolean value) {
      this.block.writeBoolean(this.row, position, value);

    }

    @Override
    public void writeInt(final int position, final int value) {
      this.block.writeInt(this.row, position, value);
    }

    @Override
    public void writeLong(final int position, final long value) {
      this.block.writeLong(this.row, position, value);
    }

    @Override
    public void writeFloat(final int position, final float value) {
      this.block.writeFloat(this.row, position, value);
    }

    @Override
    public void writeDouble(final int position, final double value) {
      this.block.writeDouble(this.row, position, value);
    }

  }
}
