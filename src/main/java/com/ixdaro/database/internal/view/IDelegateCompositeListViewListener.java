package com.ixdaro.database.internal.view;

/**
 * A composite list listener delegating the listening to the view to a wrapped listener.
 *
 * @see IAsyncCompositeListViewListener
 */
public interface IDelegateCompositeListViewListener extends IAsyncCompositeListViewListener {

  /**
   * Exposes the wrapped listener so callers can reach it past the wrapper.
   */
  IAsyncCompositeViewListener getDelegate();
}
