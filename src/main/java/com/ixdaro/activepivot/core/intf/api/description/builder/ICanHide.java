package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Builders of components that can be configured to be used by the business users or not.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHide<BuilderT> {

  /**
   * Sets the configuration of the component being built on specifying whether it should be used
   * as such by the business users or not.
   *
   * @param visible indicates whether the component being built should be used by the business users or not
   * @return the original builder with visibility set
   */
  BuilderT isVisible(boolean visible);

  /**
   * Sets the component being built on hidden, which means it will not be considered by the business users.
   *
   * @return the original builder with component made hidden
   * @see #isVisible(boolean)
   */
  default BuilderT hidden() {
    // hidden() is exactly isVisible(false), so implementations only override isVisible. There is
    // no matching shortcut for making a component visible.
    return isVisible(false);
  }
}
