package com.ixdaro.activepivot.copper.api;

/**
 * An analytic function waiting for the {@link Window} it is computed over.
 */
public interface CopperMeasureOver {

  /**
   * Computes the function over the given window.
   *
   * @param window the window
   * @return the analytic measure
   */
  CopperAnalyticMeasure over(Window window);
}
