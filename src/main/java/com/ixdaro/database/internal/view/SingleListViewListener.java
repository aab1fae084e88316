/*
 * Adapts one synchronous list-view listener to the asynchronous composite listener contract for
 * exactly one stream. The constructor binds the listener and stream id and caches whether the
 * listener is shadow aware. Transaction and failure callbacks pass straight through.
 * getListListener resolves only the bound id, to this object, and each async event method then
 * calls the matching synchronous method of the wrapped listener on the calling thread.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

import lombok.Getter;

/**
 * This is a decorator class that can be used by any {@link IListViewListener} as a
 * {@link IAsyncCompositeListViewListener}.
 *
 * <p>It (1) accepts events from only one stream and (2) delegates these events to the given listener.
 */
public class SingleListViewListener implements IAsyncCompositeListViewListener {

  /** The listener to decorate. */
  private final IListViewListener listener;

  /** The stream the listener listens to. */
  private final StreamingViewId streamId;

  /**
   * Computed once at construction, so later changes to the wrapped listener's answer are not seen.
   */
  @Getter private final boolean isShadowAware;

  public SingleListViewListener(IListViewListener listener, StreamingViewId streamId) {
    this.listener = listener;
    this.streamId = streamId;
    // The pattern match yields false when the listener is not an IShadowAwareViewListener, so
    // plain listeners are never treated as shadow aware.
    this.isShadowAware = this.listener instanceof IShadowAwareViewListener l && l.isShadowAware();
  }

  // ############
  // TRANSACTION
  // ############

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation txInfo) {
    this.listener.transactionStarted(epoch, txInfo);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    this.listener.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    this.listener.transactionRolledBack();
  }

  @Override
  public @Nullable Exception onSelfFailure(Throwable exception) {
    return this.listener.onSelfFailure(exception);
  }

  // ###########
  // RESOLUTION
  // ###########

  @Override
  public IAsyncCompositeViewListener.IAsyncListViewListener getListListener(StreamingViewId id) {
    // A null id fails here with a NullPointerException rather than reaching the error message
    // below.
    if (id.equals(this.streamId)) {
      return this;
    } else {
      throw new IllegalStateException(
          "Notification from an unknown fact stream: "
              + id
              + ". This only listens to the stream "
              + this.streamId
              + ".");
    }
  }

  // ########
  // EVENTS
  // ########

  @Override
  public void recordsAddedAsync(
      StreamingViewId factStreamId,
      int streamId,
      IRecordBlock<? extends IRecordReader> recordsBlock,
      CountedCompleter<?> finalizer) {
    // This check runs only when assertions are enabled; otherwise an event from another stream
    // still reaches the listener.
    assert factStreamId.equals(this.streamId);
    // The int streamId is forwarded unchanged; it is separate from the StreamingViewId checked
    // above.
    this.listener.recordsAdded(streamId, recordsBlock);
  }

  @Override
  public void recordsDeletedAsync(
      StreamingViewId factStreamId,
      int streamId,
      IRecordBlock<? extends IRecordReader> recordsBlock,
      CountedCompleter<?> finalizer) {
    assert factStreamId.equals(this.streamId);
    this.listener.recordsDeleted(streamId, recordsBlock);
  }

  @Override
  public void partitionDroppedAsync(
      StreamingViewId factStreamId,
      int streamId,
      List<int[]> keys,
      IRecordBlock<? extends IRecordReader> recordsDropped,
      CountedCompleter<?> finalizer) {
    assert factStreamId.equals(this.streamId);
    // The partition keys and dropped records are handed over as received.
    this.listener.partitionDropped(streamId, keys, recordsDropped);
  }

  @Override
  public void recordsUpdatedAsync(
      StreamingViewId factStreamId,
      int streamId,
      IRecordBlock<? extends IRecordReader> previousRecordsBlock,
      IRecordBlock<? extends IRecordReader> newRecordsBlock,
      CountedCompleter<?> finalizer) {
    assert factStreamId.equals(this.streamId);
    // The previous and new blocks keep their order.
    this.listener.recordsUpdated(streamId, previousRecordsBlock, newRecordsBlock);
  }

  @Override
  public void removeWhereAsync(
      StreamingViewId factStreamId,
      int streamId,
      ICondition condition,
      CountedCompleter<?> finalizer) {
    assert factStreamId.equals(this.streamId);
    // Only the always-true condition is accepted, because the wrapped listener offers only a full
    // truncate and no filtered delete.
    if (BaseConditions.isTrueCondition(condition)) {
      this.listener.truncate();
    } else {
      throw new IxdaRoRuntimeException(
          "Remove where is only supported with true condition (truncate) by stream: "
              + this.streamId
              + ".");
    }
  }

  @Override
  public void truncateAsync(StreamingViewId streamingViewId, CountedCompleter<?> countedCompleter) {
    assert streamingViewId.equals(this.streamId);
    this.listener.truncate();
  }

  @Override
  public @Nullable Set<StreamingViewId> getStreamingViewIdsListenedTo() {
    // Set.of returns an immutable one-element set and would throw if streamId were null.
    return Set.of(this.streamId);
  }
}
