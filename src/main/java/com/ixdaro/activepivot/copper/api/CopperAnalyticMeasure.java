package com.ixdaro.activepivot.copper.api;

/**
 * A measure computed over a {@link Window}.
 */
public interface CopperAnalyticMeasure extends CopperMeasure {

  /**
   * Where the filters of the query apply. Without one, they restrict the result only, and the
   * window is computed over every location of the traversed hierarchy.
   */
  enum AnalyticFilter {

    /** The query filters also restrict the locations the window is computed from. */
    PREFETCH_AND_RESULT
  }

  /**
   * Sets where the filters of the query apply.
   *
   * @param filter the filter mode
   * @return the new measure
   */
  CopperAnalyticMeasure withFilter(AnalyticFilter filter);
}
