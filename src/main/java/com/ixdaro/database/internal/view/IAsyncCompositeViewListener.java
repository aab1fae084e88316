package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Interface for a view listener.
 *
 * <p>
 *   These listener are notified at different moments during the stream processing.
 *   They all are notified when a transaction starts, is committed or rolled back.
 *   There is two kind of streamed data : aggregates and facts.
 *   For each of these kind of data there is a dedicated listener that is notified during a streamed
 *   data contribution.
 *    This data contribution can be of different kind and depends of the type of streamed view.
 *   Each method describe a contribution event and is called during the data contribution stream
 *   process thus they should take a minimum time to execute.
 * </p>
 */
public interface IAsyncCompositeViewListener extends ITransactionalViewListener {

  /**
   * Get the listener properly handling list updates.
   *
   * @param streamId the id of the view that will generate the events
   * @return the listener
   */
  IAsyncCompositeViewListener.IAsyncListViewListener getListListener(
      final StreamingViewId streamId);

  /**
   * Get the listener properly handling aggregate updates.
   *
   * @param streamId the id of the view that will generate the events
   * @return the listener
   */
  IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(
      final StreamingViewId streamId);

  /**
   * Called when the context is reset so the listener should renew itself.
   *
   * <p>
   *   This should discard all previous listened-to streamed views so the listener can be
   *   reused.
   * </p>
   */
  default void reset() {
    // Does nothing by default.
  }

  /**
   * Checks whether {@link IAsyncListViewListener#removeWhereAsync} is implemented and thus if the
   * listener supports conditional removal events on the stream.
   *
   * @param streamId the id of the stream to check
   * @return {@code true} if {@link IAsyncListViewListener#removeWhereAsync} is implemented,
   *         {@code false} otherwise
   */
  boolean supportsConditionalRemoveWhere(final StreamingViewId streamId);

  /**
   * Checks whether the listener should only be notified of data change events on the stream.
   *
   * @param streamId the id of the stream to check
   * @return {@code true} if the only the data change event should be sent, {@code false} otherwise.
   */
  boolean sendOnlyDataChangeEvent(final StreamingViewId streamId);

  /**
   * Get the {@link StreamingViewId}s of the {@link IStreamedView}s that
   * this listener listens to.
   *
   * @return {@link Set} of {@link StreamingViewId} listened to, or {@code null} if the listener
   *         listens to all views
   */
  @Nullable
  default Set<StreamingViewId> getStreamingViewIdsListenedTo() {
    // Null, not an empty set, means every view; an empty set would mean no view at all.
    return null;
  }

  /**
   * Checks whether the listener is listening to the view.
   *
   * @param viewId the id of the view to check
   * @return whether the listener is listening to the view
   */
  default boolean isListening(final StreamingViewId viewId) {
    final Set<StreamingViewId> viewIds = getStreamingViewIdsListenedTo();
    // Example: a listener returning Set.of(a) answers true for a and false for b, while one
    // returning null answers true for both.
    return viewIds == null || viewIds.contains(viewId);
  }

  /**
   * Listener for a non-aggregate view, called when the data are modified.
   * An instance of this listener will be notified on the current thread by the stream processing
   * caller.
   *
   * <p>
   *   These listener are supposed to transfer the data and return as fast as possible to let the
   *   stream processor continue working.
   * </p>
   */
  interface IAsyncListViewListener {
    /**
     * Called by the system when new entities have been added to the view.
     *
     * @param viewId the ID of the view that received the new entities
     * @param partitionId the ID of the sub view that the entities were added in
     * @param added the newly added entities as a {@link IRecordBlock}
     * @param parent finish this task to complete the stream process
     */
    default void recordsAddedAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final IRecordBlock<? extends IRecordReader> added,
        final CountedCompleter<?> parent) {
      // Each event throws unless overridden, so a listener must override every event its view can
      // send. Any override must finish or hand on the parent completer, or the stream process
      // never completes.
      throw unsupportedEventException();
    }

    /**
     * Called by the system when some entities have been deleted from the view.
     *
     * @param viewId the ID of the view that the entities were removed from
     * @param partitionId the ID of the sub view that the entities were removed from
     * @param deleted the entities being removed from the view as a {@link IRecordBlock}
     * @param parent finish this task to complete the stream process
     */
    default void recordsDeletedAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final IRecordBlock<? extends IRecordReader> deleted,
        final CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Called by the system when some entities have been updated in the view.
     *
     * @param viewId the ID of the view whose entities have been updated
     * @param partitionId the ID of the sub view whose entities were updated
     * @param oldValue entities being replaced, as a {@link IRecordBlock}
     * @param newValue the new entities that have replaced the old ones, as a {@link IRecordBlock}
     * @param parent finish this task to complete the stream process
     */
    default void recordsUpdatedAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final IRecordBlock<? extends IRecordReader> oldValue,
        final IRecordBlock<? extends IRecordReader> newValue,
        final CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Called by the system when a partition of the view is dropped.
     *
     * @param viewId the ID of the view that dropped a partition
     * @param partitionId the ID of the sub view that was dropped
     * @param dropConditionFields the fields of the condition which matches the records to drop
     * @param droppedEntities the entities being dropped from the view, as a {@link IRecordBlock}
     * @param parent finish this task to complete the stream process
     */
    default void partitionDroppedAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final List<int[]> dropConditionFields,
        final IRecordBlock<? extends IRecordReader> droppedEntities,
        final CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Remove all entities matching the given condition from the data contribution.
     *
     * @param viewId the ID of the view that contains the entities to remove
     * @param partitionId the ID of the sub view that the entities are removed from
     * @param condition the condition for removal
     * @param parent finish this task to complete the stream process
     */
    default void removeWhereAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final ICondition condition,
        final CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Called by the system when the view has been truncated.
     *
     * @param viewId the ID of the view that has been truncated
     * @param parent finish this task to complete the stream process
     */
    default void truncateAsync(
        final StreamingViewId viewId,
        final CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    /**
     * Called by the system when the data of the view has changed.
     *
     * @param viewId the ID of the view that has been updated
     * @param parent finish this task to complete the stream process
     */
    default void dataChangedAsync(
            final StreamingViewId viewId,
            final CountedCompleter<?> parent) {
      // Sent instead of the detailed events when sendOnlyDataChangeEvent returns true for the
      // stream.
      throw unsupportedEventException();
    }

    /**
     * The message includes this listener's toString to identify which listener lacks the event.
     */
    private UnsupportedOperationException unsupportedEventException() {
      return new UnsupportedOperationException(
          "This listener does not support this event : " + this + ".");
    }
  }

  /**
   * Listener for an aggregate view, called when the data are modified.
   * An instance of this listener will be notified on the current thread by the stream processing
   *  caller.
   *
   * <p>
   *   These listener are supposed to transfer the data and return as fast as possible to let the
   *   stream processor continue working.
   * </p>
   */
  interface IAsyncAggregateViewListener {
    /**
     * Called by the system when some new aggregates have been added to the view.
     *
     * @param viewId the ID of the view that received the new aggregates
     * @param partitionId the ID of the sub view that the aggregates were added in
     * @param result the newly added aggregates as an {@link IAggregateQueryResult}
     * @param parent finish this task to complete the stream process
     */
    default void aggregatesAddedAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final IAggregateQueryResult result,
        final CountedCompleter<?> parent) {
      // Must be overridden for any aggregate stream; the parent completer should be completed once
      // the work is done.
      throw unsupportedEventException();
    }

    /**
     * Remove all entities matching the given condition from the data contribution.
     *
     * @param viewId the ID of the view that contains the entities to remove
     * @param partitionId the ID of the sub view that the entities are removed from
     * @param condition the condition for removal
     * @param parent finish this task to complete the stream process
     */
    default void removeWhereAsync(
        final StreamingViewId viewId,
        final int partitionId,
        final ICondition condition,
        final CountedCompleter<?> parent) {
      throw unsupportedEventException();
    }

    private UnsupportedOperationException unsupportedEventException() {
      return new UnsupportedOperationException(
          "This listener does not support this event : " + this + ".");
    }
  }

}
