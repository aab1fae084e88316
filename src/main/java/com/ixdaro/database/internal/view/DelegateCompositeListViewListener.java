/*
 * Wraps an IAsyncCompositeViewListener so it can be used where a list-only composite listener is
 * needed, passing every call on to the wrapped delegate. Transaction, reset, failure, priority and
 * view-selection calls go straight to the delegate. Each record event first asks the delegate for
 * its list listener for that view, then forwards the event with the same arguments.
 * Shadow-awareness is fixed at construction, either copied from the delegate or given explicitly.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

import lombok.Getter;
import lombok.ToString;

/**
 * A {@link IDelegateCompositeListViewListener} that delegates all calls to the provided
 * asynchronous listener {@link #delegate}.
 *
 * @see IDelegateCompositeListViewListener
 */
@ToString
public class DelegateCompositeListViewListener implements IDelegateCompositeListViewListener {

  /**
   * The wrapped listener that receives every forwarded call; it is also exposed through
   * getDelegate.
   */
  @Getter
  protected final IAsyncCompositeViewListener delegate;

  /**
   * Fixed for the life of the wrapper; the delegate is not asked about it again later.
   */
  @Getter
  protected final boolean isShadowAware;

  /**
   * Constructor creating a delegate duplicating the parameter shadow-awareness.
   *
   * @param delegate the delegate to delegate calls to
   */
  public DelegateCompositeListViewListener(final IAsyncCompositeViewListener delegate) {
    this.delegate = delegate;
    // True only when the delegate implements IShadowAwareViewListener and reports itself
    // shadow-aware; any other delegate yields false.
    this.isShadowAware = delegate instanceof IShadowAwareViewListener shadowAwareListener
        && shadowAwareListener.isShadowAware();
  }

  /**
   * Constructor creating a delegate with explicit shadow-awareness.
   *
   * @param delegate the delegate to delegate calls to
   * @param isShadowAware if the delegate is shadow aware
   */
  public DelegateCompositeListViewListener(
          final IAsyncCompositeViewListener delegate,
          final boolean isShadowAware
  ) {
    this.delegate = delegate;
    // The flag is taken as given, even if it differs from what the delegate itself reports.
    this.isShadowAware = isShadowAware;
  }

  @Override
  public void transactionStarted(
      final IEpoch epoch,
      final ITransactionInformation transactionInformation
  ) {
    this.delegate.transactionStarted(epoch, transactionInformation);
  }

  @Override
  public void transactionCommitted(final IEpoch epoch) {
    this.delegate.transactionCommitted(epoch);
  }

  @Override
  public void transactionRolledBack() {
    this.delegate.transactionRolledBack();
  }

  @Override
  public void recordsAddedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    // The list listener is looked up on each event, so a delegate can route different views to
    // different listeners. Any exception it throws for an unknown view reaches the caller. The
    // parent completer is handed on untouched, so completing it stays with the resolved listener.
    this.delegate.getListListener(viewId).recordsAddedAsync(viewId, partitionId, records, parent);
  }

  @Override
  public void recordsDeletedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    this.delegate.getListListener(viewId).recordsDeletedAsync(viewId, partitionId, records, parent);
  }

  @Override
  public void recordsUpdatedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      final CountedCompleter<?> parent
  ) {
    this.delegate
        .getListListener(viewId)
        .recordsUpdatedAsync(viewId, partitionId, oldValues, newValues, parent);
  }

  @Override
  public void partitionDroppedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final List<int[]> dropConditionsFields,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    this.delegate
        .getListListener(viewId)
        .partitionDroppedAsync(viewId, partitionId, dropConditionsFields, records, parent);
  }

  @Override
  public void truncateAsync(final StreamingViewId viewId, final CountedCompleter<?> parent) {
    this.delegate.getListListener(viewId).truncateAsync(viewId, parent);
  }

  @Override
  @Nullable
  public Exception onSelfFailure(final Throwable t) {
    // A null result from the delegate is returned as is, which by the listener contract means the
    // failure is ignored.
    return this.delegate.onSelfFailure(t);
  }

  @Override
  public void reset() {
    this.delegate.reset();
  }

  @Override
  public boolean supportsConditionalRemoveWhere(final StreamingViewId streamId) {
    return this.delegate.supportsConditionalRemoveWhere(streamId);
  }

  @Override
  public boolean sendOnlyDataChangeEvent(final StreamingViewId streamId) {
    return this.delegate.sendOnlyDataChangeEvent(streamId);
  }

  @Nullable
  @Override
  public Set<StreamingViewId> getStreamingViewIdsListenedTo() {
    // Null from the delegate means it listens to all views.
    return this.delegate.getStreamingViewIdsListenedTo();
  }

  @Override
  public boolean isListening(final StreamingViewId streamingViewId) {
    // Delegated rather than left to the interface default, so a delegate that overrides
    // isListening keeps its own answer.
    return this.delegate.isListening(streamingViewId);
  }

  @Override
  public int getPriority() {
    return this.delegate.getPriority();
  }
}
