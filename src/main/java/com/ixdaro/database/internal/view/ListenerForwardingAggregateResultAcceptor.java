package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

/**
 * An {@link IPartitionedAggregateResultAcceptor} transferring aggregate query result batches
 * received from several partitions to an {@link IAsyncCompositeViewListener}
 * using a {@link CancellableCountedCompleter}.
 */
public class ListenerForwardingAggregateResultAcceptor
    implements IPartitionedAggregateResultAcceptor {

  /** the id of this stream */
  private final StreamingViewId streamId;

  /** the intermediate {@link #parentTask} between the completion of the query and the transaction */
  private final CancellableCountedCompleter<?> parentTask;

  /** the listener that will perform the update */
  private final IAsyncCompositeViewListener listener;

  /**
   * Creates an aggregate result acceptor directly streaming the result to a listener.
   *
   * @param streamId the id of this stream
   * @param listener the listener that will perform the update
   * @param parentTask an intermediate completer that can be associated with the transaction
   */
  public ListenerForwardingAggregateResultAcceptor(
      final StreamingViewId streamId,
      final IAsyncCompositeViewListener listener,
      final CancellableCountedCompleter<?> parentTask) {
    this.streamId = streamId;
    this.listener = listener;
    this.parentTask = parentTask;
  }

  @Override
  public boolean acceptBatchResults() {
    return true;
  }

  @Override
  public void onResult(final int partId, final IAggregateQueryResult result) {
    // Each partition batch is forwarded as soon as it arrives, all sharing the one parent task.
    this.listener.getAggregateListener(streamId)
        .aggregatesAddedAsync(this.streamId, partId, result, this.parentTask);
  }

  /**
   * Nothing to do: completion is driven by the parent task, not by this acceptor.
   */
  @Override
  public void complete() {
    // NO_OP
  }

  @Override
  public void completeExceptionally(final Throwable ex) {
    // A query failure cancels the parent, which aborts the whole stream for this transaction.
    this.parentTask.cancel(ex);
  }
}
