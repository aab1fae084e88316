/*
 * Marks a composite listener as handling only list (non-aggregate) events: it serves as its own
 * list listener for any stream and refuses aggregate routing.
 */
package com.ixdaro.database.internal.view;

/**
 * Interface for non-aggregate streamed view listeners.
 *
 * @see IAsyncCompositeViewListener.IAsyncListViewListener
 */
public interface IAsyncCompositeListViewListener
    extends IAsyncCompositeViewListener,
    IShadowAwareViewListener,
    IAsyncCompositeViewListener.IAsyncListViewListener {

  @Override
  default IAsyncCompositeViewListener.IAsyncListViewListener getListListener(
      final StreamingViewId streamId) {
    // The stream id is ignored, so every view is routed to this same instance.
    return this;
  }

  @Override
  default IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(
      final StreamingViewId streamId) {
    throw new UnsupportedOperationException(
        "This listener does not receive aggregated contributions.");
  }

  @Override
  default boolean supportsConditionalRemoveWhere(final StreamingViewId streamId) {
    return false;
  }

  @Override
  default boolean sendOnlyDataChangeEvent(final StreamingViewId streamId) {
    return false;
  }
}
