package com.ixdaro.activepivot.core.intf.api.copper;

/**
 * Interface for {@link Publishable} elements.
 * @param <T> the exposed type of the element
 */
public interface Publishable<T> {
  /**
   * Turns the element into its exposed type T within the given copper context.
   */
  T publish(ICopperContext context);
}
