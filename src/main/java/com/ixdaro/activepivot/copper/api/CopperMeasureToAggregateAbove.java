package com.ixdaro.activepivot.copper.api;

/**
 * A measure evaluated at leaf levels, waiting for how it is aggregated above them.
 */
public interface CopperMeasureToAggregateAbove {

  /** @return the sum of the leaf values, as shorts */
  CopperMeasure shortSum();

  /** @return the sum of the leaf values, as longs */
  CopperMeasure longSum();

  /** @return the sum of the leaf values */
  CopperMeasure sum();

  /** @return the average of the leaf values */
  CopperMeasure avg();

  /** @return the minimum of the leaf values */
  CopperMeasure min();

  /** @return the maximum of the leaf values */
  CopperMeasure max();

  /**
   * @param pluginKey the key of the aggregation function
   * @return the leaf values aggregated with that function
   */
  CopperMeasure custom(String pluginKey);

  /** @return the measure, null above the leaf levels ({@link AggregationLevels#ANY}) */
  CopperMeasure doNotAggregateAbove();

  /**
   * @param mask which leaf levels a location must be at or below
   * @return the measure, null above the leaf levels
   */
  CopperMeasure doNotAggregateAbove(AggregationLevels mask);

  /** @return the measure, null at or below the leaf levels ({@link AggregationLevels#ANY}) */
  CopperMeasure maskAtOrBelow();

  /**
   * @param mask which leaf levels a location must be at or below
   * @return the measure, null at or below the leaf levels
   */
  CopperMeasure maskAtOrBelow(AggregationLevels mask);
}
