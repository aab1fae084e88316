package com.ixdaro.database.internal.view;

/**
 * A view listener that can be characterized as "shadow-aware" or not.
 *
 * <p>
 * A view listener is considered "shadow-aware" if it is directly impacted by shadow-only operations,
 * i.e. it receives update notifications for such operations directly.
 * </p>
 */
public interface IShadowAwareViewListener {

  /**
   * Whether the view listener is aware of shadow-only operations.
   *
   * @return {@code true} if this view listener is shadow-aware, {@code false} otherwise.
   */
  boolean isShadowAware();
}
