/*
 * Adapts one blocking IAggregateViewListener to the asynchronous composite listener interface for
 * a single aggregate stream. Transaction and failure calls pass straight through. Aggregate
 * routing checks the stream id and returns this object, whose async methods then call the blocking
 * listener directly and leave the parent completer alone. Requests for a list listener always
 * fail. The listened-to set holds only the one stream, so the default isListening answers true for
 * that id alone.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.CountedCompleter;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * An aggregate listener for {@link IAggregateViewListener}, for a
 * {@link IQueryBasedStreamedView.IAggregateQueryBasedStreamedView}.
 *
 * @see IAggregateViewListener
 */
@FieldDefaults(
    level = AccessLevel.PRIVATE,
    makeFinal = true
)
public class SingleAggViewListener implements
    IAsyncCompositeViewListener,
    IAsyncCompositeViewListener.IAsyncAggregateViewListener,
    IShadowAwareViewListener {

  /** The listener listening to the update of the {@link #streamId}. */
  IAggregateViewListener listener;

  /** The streamId of the aggregate data contribution notified to the {@link #listener}. */
  StreamingViewId streamId;

  @Getter
  boolean isShadowAware;

  public SingleAggViewListener(
      final IAggregateViewListener listener,
      final StreamingViewId streamId) {
    this.listener = listener;
    this.streamId = streamId;
    // Computed once from the wrapped listener: false unless it implements IShadowAwareViewListener
    // and reports true.
    this.isShadowAware = this.listener instanceof IShadowAwareViewListener shadowAwareListener
        && shadowAwareListener.isShadowAware();
  }

  @Override
  public void transactionStarted(
          final IEpoch epoch,
          final ITransactionInformation transactionInfo
  ) {
    this.listener.transactionStarted(epoch, transactionInfo);
  }

  @Override
  public void transactionCommitted(final IEpoch epoch) {
    this.listener.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    this.listener.transactionRolledBack();
  }

  @Nullable
  @Override
  public Exception onSelfFailure(final Throwable t) {
    return this.listener.onSelfFailure(t);
  }

  @Override
  public IAsyncListViewListener getListListener(final StreamingViewId streamId) {
    // Thrown for any id, including the listened stream, since this wrapper never handles fact
    // events.
    throw new IllegalStateException(
        "Notification from a fact stream: " + streamId
            + ". This only listens to the aggregate stream "
            + this.streamId + ".");
  }

  @Override
  public IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
    validateStreamId(streamId);
    return this;
  }

  @Override
  public boolean supportsConditionalRemoveWhere(final StreamingViewId streamId) {
    validateStreamId(streamId);
    // The answer comes from the wrapped listener, whose interface default is false.
    return this.listener.supportConditionalRemoveWhere();
  }

  @Override
  public boolean sendOnlyDataChangeEvent(final StreamingViewId streamId) {
    // Always false whatever the id, and unlike the other per-stream methods the id is not
    // validated here.
    return false;
  }

  private void validateStreamId(final StreamingViewId streamId) {
    // A null id throws NullPointerException here instead of the IllegalStateException below.
    if (streamId.equals(this.streamId)) {
      // It's all good
    } else {
      throwInvalidStreamId(streamId);
    }
  }

  private void throwInvalidStreamId(final StreamingViewId streamId) {
    throw new IllegalStateException(
        "Notification from an unknown aggregate stream: " + streamId
            + ". This only listens to the stream "
            + this.streamId + ".");
  }

  @Override
  public void aggregatesAddedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IAggregateQueryResult result,
      final CountedCompleter<?> parent) {
    // Checked only when assertions are enabled; otherwise a mismatched id reaches the wrapped
    // listener unchanged.
    assert viewId.equals(this.streamId);
    // parent not used because listener is blocking
    this.listener.aggregatesAdded(viewId, partitionId, result);
  }

  @Override
  public void removeWhereAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final ICondition condition,
      final CountedCompleter<?> parent
  ) {
    assert viewId.equals(this.streamId);
    // parent not used because listener is blocking
    this.listener.removeWhere(viewId, partitionId, condition);
  }

  @Nullable
  @Override
  public Set<StreamingViewId> getStreamingViewIdsListenedTo() {
    // A new immutable one-element set on each call; it keeps isListening from matching every view,
    // which a null result would do.
    return Set.of(this.streamId);
  }
}
